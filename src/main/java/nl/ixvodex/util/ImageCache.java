/*
 * Keeps one offscreen image of a given size and transparency and decides on each validate whether
 * it can be reused or must be recreated. Off the event dispatch thread, or without a
 * GraphicsConfiguration, it uses a soft-referenced BufferedImage. On Windows with acceleration
 * declined it uses a second VolatileImage, and otherwise an accelerated VolatileImage; the chosen
 * form becomes the current image. validate returns true only when that image already had the size,
 * survived validation and was not dirty, so false means repaint. createGraphics, getImage and the
 * contentsLost methods need a prior validate.
 */
package nl.ixvodex.util;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.lang.ref.SoftReference;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ImageCache implements MemorySizeProvider {

    public static final Clasz<ImageCache> clasz = Clasz.get(ImageCache.class);

    private static final Logger log = LogManager.getLogger();
    /**
     * Weak keys, locked on every access; the constructors add each cache so that clearAll and the
     * static totals can reach it.
     */
    private static final WeakHashMap<ImageCache, Object> INSTANCES = new WeakHashMap<>();
    private final int transparency;
    private Image image = null;
    private final AtomicLong gcClearCount = new AtomicLong();
    /**
     * Soft reference so that the collector can free the pixel memory; getBufferedImage notices the
     * loss and counts it.
     */
    private SoftReference<BufferedImage> bufferedImage = null;
    private VolatileImage acceleratedVolatileImage = null;
    private VolatileImage nonAcceleratedVolatileImage = null;
    /**
     * One dirty flag per form; validate consumes the flag of the form it checks, so markDirty
     * forces one false result per form.
     */
    private boolean bufferedImageDirty = true;
    private boolean acceleratedVolatileImageDirty = true;
    private boolean nonAcceleratedVolatileImageDirty = true;
    private boolean accelerationSucceeded = false;

    static {
        SystemUtils.load(MemoryManager.class);
    }

    /**
     * Constructs image cache with {@link Transparency#TRANSLUCENT} as default
     */
    public ImageCache() {
        synchronized (INSTANCES) {
            INSTANCES.put(this, null);
        }
        this.transparency = Transparency.TRANSLUCENT;
    }

    public ImageCache(int transparency) {
        synchronized (INSTANCES) {
            INSTANCES.put(this, null);
        }
        this.transparency = transparency;
    }

    public boolean validate(int width, int height, GraphicsConfiguration gc) {
        return validate(width, height, gc, false);
    }

    /**
     * The form is chosen from the thread, the platform and the flag on each call, so switching
     * conditions keep separate images alive side by side. dontUseAcceleration matters only on
     * Windows, on the event dispatch thread, with a GraphicsConfiguration.
     */
    public boolean validate(int width, int height, GraphicsConfiguration gc, boolean dontUseAcceleration) {
        if (gc == null || !ThreadUtils.isEventDispatchThread())
            return validateBufferedImage(width, height);
        else if (SystemUtils.IS_MS_WINDOWS && dontUseAcceleration) {
            return validateNonAcceleratedImage(width, height, gc);
        } else {
            return validateAcceleratedImage(width, height, gc);
        }
    }

    /**
     * A missing or wrongly sized image counts as incompatible and is flushed, replaced and
     * reported with false. Otherwise only IMAGE_OK on a form that was not dirty gives true, so
     * IMAGE_RESTORED also asks for a repaint.
     */
    private boolean validateAcceleratedImage(int width, int height, GraphicsConfiguration gc) {
        VolatileImage existingVolatileImage = acceleratedVolatileImage;
        final boolean prevDirty = acceleratedVolatileImageDirty;
        // Cleared before any outcome, so the dirty mark is consumed even when the image is
        // rebuilt.
        acceleratedVolatileImageDirty = false;
        int lostStatus;
        if (isSizeOk(existingVolatileImage, width, height)) {
            lostStatus = existingVolatileImage.validate(gc);
        } else {
            lostStatus = VolatileImage.IMAGE_INCOMPATIBLE;
        }
        image = existingVolatileImage;

        // IMAGE_OK implies an existing image, so the capability check never sees null; a drop from
        // accelerated to not accelerated clears the flag and logs once.
        if (lostStatus == VolatileImage.IMAGE_OK && accelerationSucceeded && !existingVolatileImage.getCapabilities().isAccelerated()) {
            accelerationSucceeded = false;
            log.debug("Always pass directXorRenderingUsed=true when using graphics.setXORMode() for this image");
        }

        if (lostStatus == VolatileImage.IMAGE_INCOMPATIBLE) {
            // first/new image
            if (existingVolatileImage != null) {
                existingVolatileImage.flush();
            }

            // todo if alloc failes big time, wait for gc to free memory
            try {
                existingVolatileImage = gc.createCompatibleVolatileImage(width, height, transparency);
            } catch (OutOfMemoryError error) {
                throw new Error(String.format(
                        "Out of memory %s while creating memory image of %d x %d pixels, %s",
                        ByteSize.toStringLazy(MemoryManager.HEAP_SIZE),
                        width,
                        height,
                        error.getMessage()));
            }
            // ImageCapabilities can be null
            ImageCapabilities acceleratedCapabilities = existingVolatileImage.getCapabilities();
            accelerationSucceeded = acceleratedCapabilities != null && acceleratedCapabilities.isAccelerated();

            // A new image is validated once before use; its contents are undefined, hence false.
            lostStatus = existingVolatileImage.validate(gc);
            assert lostStatus != VolatileImage.IMAGE_INCOMPATIBLE;
            acceleratedVolatileImage = existingVolatileImage;
            image = existingVolatileImage;
            return false;
        }
        return lostStatus == VolatileImage.IMAGE_OK && !prevDirty;
    }

    /**
     * Same flow as the accelerated form, with its own image and dirty flag and no acceleration
     * tracking; an allocation failure here is not wrapped.
     */
    private boolean validateNonAcceleratedImage(int width, int height, GraphicsConfiguration gc) {
        VolatileImage existingVolatileImage = nonAcceleratedVolatileImage;
        image = existingVolatileImage;
        final boolean prevDirty = nonAcceleratedVolatileImageDirty;
        nonAcceleratedVolatileImageDirty = false;
        int lostStatus;
        if (isSizeOk(existingVolatileImage, width, height)) {
            lostStatus = existingVolatileImage.validate(gc);
        } else {
            lostStatus = VolatileImage.IMAGE_INCOMPATIBLE;
        }
        if (lostStatus == VolatileImage.IMAGE_INCOMPATIBLE) {
            // first/new image
            if (existingVolatileImage != null) {
                existingVolatileImage.flush();
            }

            // todo: if alloc failes big time, wait for gc to free memory
            existingVolatileImage = gc.createCompatibleVolatileImage(width, height, transparency);

            lostStatus = existingVolatileImage.validate(gc);
            assert lostStatus != VolatileImage.IMAGE_INCOMPATIBLE;
            nonAcceleratedVolatileImage = existingVolatileImage;
            image = existingVolatileImage;
            return false;
        }
        return lostStatus == VolatileImage.IMAGE_OK && !prevDirty;
    }

    /**
     * Reuses the buffered image when its size matches, returning true unless it was dirty.
     * Otherwise it flushes the image and creates one whose type follows the transparency.
     */
    private boolean validateBufferedImage(int width, int height) {
        BufferedImage existingImage = getBufferedImage();
        boolean ok = isSizeOk(existingImage, width, height);
        final boolean prevDirty = bufferedImageDirty;
        bufferedImageDirty = false;

        image = existingImage;

        if (ok) return !prevDirty;

        if (existingImage != null) {
            existingImage.flush();
        }
        try {
            existingImage = ImageUtils.createBufferedImage(width, height, getBufferedImageType());
        } catch (OutOfMemoryError error) {
            throw new Error(String.format(
                    "Out of memory %s while creating memory image of %d x %d pixels, %s",
                    ByteSize.toStringLazy(MemoryManager.HEAP_SIZE),
                    width,
                    height,
                    error.getMessage()));
        }

        // Zero acceleration priority hints to Java2D not to cache this image in accelerated
        // memory.
        existingImage.setAccelerationPriority(0.0F);

        bufferedImage = new SoftReference<>(existingImage);
        image = existingImage;
        return false;
    }

    /**
     * After a collector clear, it drops the stale reference so that the loss is counted only once.
     */
    private BufferedImage getBufferedImage() {
        final SoftReference<BufferedImage> ref = bufferedImage;
        if (ref == null) return null;
        final BufferedImage image = ref.get();
        if (image != null) return image;
        bufferedImage = null;
        gcClearCount.incrementAndGet();
        return null;
    }

    private static boolean isSizeOk(Image image, int width, int height) {
        // Null counts as a wrong size, which makes every validate path create its first image.
        return image != null && image.getWidth(null) == width && image.getHeight(null) == height;
    }

    /**
     * @return Graphics2D that is potentially using acceleration
     */
    public Graphics2D createGraphics() {
        // image is null before the first validate and after contentsLost.
        if (image == null)
            throw new IllegalStateException("First call validate");
        return (Graphics2D) image.getGraphics();
    }

    /**
     * Flushes and forgets all three forms, leaving image and the dirty flags as they are; the next
     * validate finds its form missing and recreates it.
     */
    public void clear() {
        if (image != null) image.flush();
        if (acceleratedVolatileImage != null) acceleratedVolatileImage.flush();
        if (nonAcceleratedVolatileImage != null) nonAcceleratedVolatileImage.flush();
        SoftReference<BufferedImage> ref = bufferedImage;
        if (ref != null) {
            final BufferedImage image = ref.get();
            if (image != null) {
                image.flush();
            }
            ref.clear();
        }
        bufferedImage = null;
        acceleratedVolatileImage = null;
        nonAcceleratedVolatileImage = null;
    }

    public boolean contentsLost() {
        final boolean contentsLost = contentsLostWithoutClear();
        // Resetting image makes createGraphics and getImage fail until validate runs again.
        image = null;
        return contentsLost;
    }

    /**
     * A buffered image is judged only by its dirty flag. A volatile image combines the current
     * form's flag with VolatileImage.contentsLost. Since validate already consumed the flag, a
     * true flag means markDirty ran after validate.
     */
    public boolean contentsLostWithoutClear() {
        if (image == null) {
            throw new IllegalStateException("First call validate");
        }
        if (image instanceof BufferedImage) {
            return bufferedImageDirty;
        }
        VolatileImage volatileImage = (VolatileImage) image;
        boolean isDirty = image == acceleratedVolatileImage
                ? acceleratedVolatileImageDirty
                : nonAcceleratedVolatileImageDirty;
        return volatileImage.contentsLost() || isDirty;
    }

    public Image getImage() {
        if (image == null)
            throw new IllegalStateException("First call validate");
        return image;
    }

    /**
     * @return {@link Transparency#BITMASK}, {@link Transparency#OPAQUE}, {@link Transparency#TRANSLUCENT}
     */
    public int getTransparency() {
        return transparency;
    }

    public void markDirty() {
        // Sets all three flags, so whichever form the next validate picks returns false once.
        bufferedImageDirty
                = nonAcceleratedVolatileImageDirty
                = acceleratedVolatileImageDirty = true;
    }

    /**
     * @return the accelerated VolatileImage if it is the current image, else null
     */
    public VolatileImage getAcceleratedImage() {
        // Returns null while the buffered or non-accelerated form is current.
        if (image != acceleratedVolatileImage)
            return null;
        return acceleratedVolatileImage;
    }

    /**
     * Only the soft-referenced buffered image is measured, and the call may record a collector
     * clear through getBufferedImage.
     */
    @Override
    public long getMemorySize() {
        // todo WHILE NOT USING ACCELERATION?
        return MemorySizeUtils.sizeOf(getBufferedImage());
    }

    /**
     * Flushes every registered cache under the registry lock; this does not add to gcClearCount.
     */
    static void clearAll() {
        synchronized (INSTANCES) {
            final Set<ImageCache> keySet = INSTANCES.keySet();
            for (ImageCache cache : keySet) {
                cache.clear();
            }
        }
    }

    /**
     * Counts only buffered images found collected by getBufferedImage, not explicit clears.
     */
    public static long getGcCacheClearCount(){
        long clearCount = 0;
        synchronized (INSTANCES) {
            final Set<ImageCache> keySet = INSTANCES.keySet();
            for (ImageCache cache : keySet) {
                clearCount += cache.gcClearCount.get();
            }
        }
        return clearCount;
    }

    public static long getMemorySizeAll(){
        long memorySize = 0;
        synchronized (INSTANCES) {
            final Set<ImageCache> keySet = INSTANCES.keySet();
            for (ImageCache cache : keySet) {
                memorySize += cache.getMemorySize();
            }
        }
        return memorySize;
    }

    private int getBufferedImageType() {
        // OPAQUE maps to TYPE_INT_RGB, TRANSLUCENT to TYPE_INT_ARGB and BITMASK to
        // TYPE_INT_ARGB_PRE. Any other transparency passes the constructor but throws here, when a
        // buffered image is to be created.
        if (transparency == Transparency.OPAQUE) return BufferedImage.TYPE_INT_RGB;
        else if (transparency == Transparency.TRANSLUCENT) return BufferedImage.TYPE_INT_ARGB;
        else if (transparency == Transparency.BITMASK) return BufferedImage.TYPE_INT_ARGB_PRE;
        else throw new RuntimeException();
    }
}
