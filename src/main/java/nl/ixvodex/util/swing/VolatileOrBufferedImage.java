package nl.ixvodex.util.swing;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.VolatileImage;
import java.lang.ref.SoftReference;
import java.util.WeakHashMap;

import nl.ixvodex.util.SystemUtils;

/**
 * A wrapper for {@link VolatileImage} that provides a fallback for systems that cannot properly
 * handle VolatileImage.
 * <h3>Usage</h3>
 * <code>
 * <blockquote><pre>
 * private final VolatileOrBufferedImage myVolatileImageWrapper = new VolatileOrBufferedImage();
 * protected void paintComponent(Graphics graphics)	{
 *    Image image;
 *	  do {
 *        boolean valid = myVolatileImageWrapper.validate(width, height, getGraphicsConfiguration());
 *        Graphics imageGraphics = myVolatileImageWrapper.getGraphics();
 *        // draw on imageGraphics
 *
 *        // DO NOT DISPOSE imageGraphics
 *        if (valid) break;
 *    } while (!myVolatileImageWrapper.contentsLost());
 *	  image = myVolatileImageWrapper.getImage();
 *
 *	  g.drawImage(image, 0, 0, width, height, 0, 0, width, height, null);
 * }
 * </blockquote></pre>
 * </code>
 * <p><b>Remarks:<br></b></p>
 * <ol>
 * <li>Do not call dispose on the Graphics2D returned from {@link #getGraphics()}, it will be
 * disposed when image will be disposed.</li>
 * <li>For all functionality that's does not use the Graphics2D like flush, getWidth, getHeight if
 * current image is BufferedImage method delegates to image. If current image is VolatileImage
 * then the method you will get is from most recent image.</li>
 * <li>Method callers must synchronize.</li>
 * </ol>
 */
public class VolatileOrBufferedImage extends Image
{
    public static final VolatileOrBufferedImage[] EMPTY_ARRAY = new VolatileOrBufferedImage[0];

    /**
     * Weak keys let clearSoftMemoryCache reach every live instance without keeping any of them
     * alive. The values are always null, so the map only serves as a set. It is not thread-safe,
     * so every access locks on it.
     */
    private static final WeakHashMap<VolatileOrBufferedImage, Object> INSTANCES=new WeakHashMap<VolatileOrBufferedImage, Object>();
    /**
     * The versions are compared as strings. The flag is false only from "1.6.0_10" up to but not
     * including "1.6.0_14" in that order. When it is false, an instance that needs XOR falls back
     * to a BufferedImage.
     */
    public static final boolean XOR_HARDWARE_SUPPORT = SystemUtils.JAVA_VERSION.compareTo("1.6.0_10")<0 || SystemUtils.JAVA_VERSION.compareTo("1.6.0_14")>=0;

    private Image image = null;
    /**
     * Between validations the image is held only through this soft reference. privateValidate
     * reloads the image from it, so a collected or cleared reference makes the next validate build
     * a new image.
     */
    private SoftReference<Image> softReference = null;
    private Graphics2D graphics = null;

    private final int transparency;
    private boolean xorSupportRequired = false;
    private boolean hardwareAccelerationDisabled = false;
    /**
     * Starts true so the first validate never reports IMAGE_OK. markDirty sets it again to force
     * callers to redraw.
     */
    private boolean dirty = true;

    public VolatileOrBufferedImage()
    {
        synchronized (INSTANCES)
        {
            INSTANCES.put(this, null);
        }
        // Transparency only reaches createCompatibleVolatileImage. The BufferedImage fallback is
        // always TYPE_INT_ARGB.
        transparency = Transparency.TRANSLUCENT;
    }

    /**
     *
     * @param transparency
     * @see VolatileImage
     */
    public VolatileOrBufferedImage(final int transparency)
    {
        synchronized (INSTANCES)
        {
            INSTANCES.put(this, null);
        }
        this.transparency = transparency;
    }

    /**
     * If false returned from this method means all contents are lost and user should call
     * {@link #validate(int, int, GraphicsConfiguration)} again. But in this case it is possible
     * that resulting image will also be lost again. In other words it prevents from endless
     * recursion.
     *
     * @param width
     * @param height
     * @param graphicsConfiguration
     * @return status. Does not apply to {@link BufferedImage}
     */
    public boolean validate(final int width, final int height, final GraphicsConfiguration graphicsConfiguration)
    {
        // The old Graphics is disposed before the image may be replaced, so this wrapper owns at
        // most one live Graphics at a time.
        if (graphics!=null)
        {
            graphics.dispose();
            graphics=null;
        }

        final int res = privateValidate(width, height, graphicsConfiguration);
        // Only IMAGE_INCOMPATIBLE rebuilds the image. IMAGE_RESTORED keeps it, but its contents
        // must be drawn again.
        if (res == VolatileImage.IMAGE_INCOMPATIBLE) createImage(width, height, graphicsConfiguration);
        this.graphics = (Graphics2D)image.getGraphics();
        this.dirty=false;
        // VolatileImage.IMAGE_OK is 0. The result is false for a new, restored or dirty image,
        // which tells the caller the drawing may have to be repeated.
        return res==0;
    }


	public boolean isXorSupportRequired() {
		return xorSupportRequired;
	}

    public void setXorSupportRequired(final boolean xorSupportRequired) {
		this.xorSupportRequired = xorSupportRequired;
	}

	public boolean isHardwareAccelerationDisabled() {
		return hardwareAccelerationDisabled;
	}

	public void setHardwareAccelerationDisabled(final boolean hardwareAccelerationDisabled) {
		this.hardwareAccelerationDisabled = hardwareAccelerationDisabled;
	}

	private void createImage(final int w, final int h, final GraphicsConfiguration graphicsConfiguration)
    {
    	if (image != null) image.flush();

    	// A null configuration, disabled acceleration, or required XOR without hardware XOR
    	// support all lead to a BufferedImage.
    	if (!isAccelerationPossible(graphicsConfiguration)) {
    		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    		softReference = new SoftReference<Image>(image);
    		return;
    	}

        final VolatileImage volatileImage = graphicsConfiguration.createCompatibleVolatileImage(w, h, transparency);
        // A volatile image created from this configuration is expected to be compatible with it;
        // the assert checks that.
        final int res = volatileImage.validate(graphicsConfiguration);
        assert res != VolatileImage.IMAGE_INCOMPATIBLE;
        this.image = volatileImage;
        softReference = new SoftReference<Image>(image);
    }

    /**
     *
     * @param width
     * @param height
     * @param graphicsConfiguration
     * @return {@link BufferedImage} same as {@link VolatileImage#validate(GraphicsConfiguration)}
     */
    private int privateValidate(final int width, final int height, final GraphicsConfiguration graphicsConfiguration)
    {
    	// The image field is re-read from the soft reference. It becomes null if the reference was
    	// collected or cleared, and that is reported as incompatible.
    	image = softReference == null ? null : softReference.get();
        // Also incompatible when acceleration availability changed since the image was made, for
        // example after toggling a flag or passing a null configuration.
        if (!isCurrentImageTypeCorrect(graphicsConfiguration)) return VolatileImage.IMAGE_INCOMPATIBLE;
        if (image.getWidth(null) != width || image.getHeight(null) != height) return VolatileImage.IMAGE_INCOMPATIBLE;
        // A BufferedImage never loses contents, so only the dirty flag decides between restored
        // and OK.
        if (image instanceof BufferedImage)
            return dirty ? VolatileImage.IMAGE_RESTORED: VolatileImage.IMAGE_OK;
        final VolatileImage volatileImage = (VolatileImage) image;
        final int res = volatileImage.validate(graphicsConfiguration);
        // A dirty volatile image that is otherwise OK is reported as restored, so the caller
        // redraws it.
        if (res == VolatileImage.IMAGE_OK && dirty) return VolatileImage.IMAGE_RESTORED;
        return res;
    }

    private boolean isCurrentImageTypeCorrect(final GraphicsConfiguration graphicsConfiguration)
    {
        if(image==null) return false;
        // The current image is correct only when it is volatile exactly when acceleration is
        // possible.
        return (image instanceof VolatileImage) == isAccelerationPossible(graphicsConfiguration);
    }

    private boolean isAccelerationPossible(final GraphicsConfiguration graphicsConfiguration) {
        if (graphicsConfiguration == null) return false;
        if (hardwareAccelerationDisabled) return false;
        if (xorSupportRequired && !XOR_HARDWARE_SUPPORT) return false;
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int getWidth(final ImageObserver observer)
    {
        return image.getWidth(observer);
    }

    /** {@inheritDoc} */
    @Override
    public int getHeight(final ImageObserver observer)
    {
        return image.getHeight(observer);
    }

    /**
     * @return {@code getWidth(null)}
     * @see #getWidth(ImageObserver)
     */
    public int getWidth()
    {
        return image.getWidth(null);
    }

    /**
     * @return {@code getHeight(null)}
     * @see #getHeight(ImageObserver)
     */
    public int getHeight()
    {
        return image.getHeight(null);
    }

    /** {@inheritDoc} */
    @Override
    public ImageProducer getSource()
    {
        return image.getSource();
    }

    /** {@inheritDoc} */
    @Override
    public Graphics2D getGraphics()
    {
        // The same shared Graphics is returned on every call until the next validate, contentsLost
        // or dispose.
        Graphics2D res=graphics;
        if (res==null) throw new IllegalStateException("First call validate");

        return graphics;
    }

    /** {@inheritDoc} */
    @Override
    public Object getProperty(final String name, final ImageObserver observer)
    {
        return image.getProperty(name, observer);
    }

    /** {@inheritDoc} */
    @Override
    public Image getScaledInstance(final int width, final int height, final int hints)
    {
        return image.getScaledInstance(width, height, hints);
    }

    /** {@inheritDoc} */
    @Override
    public void flush()
    {
        image.flush();
    }

    /**
     * Call this method to check if contents is lost (invalid contents). If content is
     * lost you need to call {@link #validate(int, int, GraphicsConfiguration)} method to get 'safe'
     * version of image
     *
     * @return true if content is lost. Always false for current image instance is
     *         BufferedImage
     * @see #validate(int, int, GraphicsConfiguration)
     * @throws IllegalStateException if called without previous call to validate
     */
    public boolean contentsLost()
    {
        // Kept in a local because the field is cleared below. After this call, getImage and
        // getGraphics throw until validate runs again.
        final Image image = this.image;
        if (image == null) throw new IllegalStateException("First call validate");
        this.image = null;
        graphics.dispose(); graphics=null;
        // A dirty image counts as lost whatever its type.
        if (dirty) return true;
        if (image instanceof BufferedImage) return false;
        final VolatileImage volatileImage = (VolatileImage) image;
        return volatileImage.contentsLost();
    }

    /** {@inheritDoc} */
    @Override
    public ImageCapabilities getCapabilities(final GraphicsConfiguration gc)
    {
        final Image image = this.image;
        if (image == null) throw new IllegalStateException("First call validate");
        return image.getCapabilities(gc);
    }

    /** {@inheritDoc} */
    @Override
    public void setAccelerationPriority(final float priority)
    {
        if (image == null) throw new IllegalStateException("First call validate");
        image.setAccelerationPriority(priority);
    }

    /** {@inheritDoc} */
    @Override
    public float getAccelerationPriority()
    {
        if (image == null) throw new IllegalStateException("First call validate");
        return image.getAccelerationPriority();
    }

    /**
     * @return image
     */
    public Image getImage()
    {
        if (image == null) throw new IllegalStateException("First call validate");
        return image;
    }

    /**
     *
     * @see VolatileImage
     */
    public int getTransparency()
    {
        return transparency;
    }

    public void dispose()
    {
        if (graphics!= null)
        {
            graphics.dispose();
            graphics=null;
        }
        // The soft reference is left in place, so a later validate may pick up this flushed image
        // again.
        if (image == null && softReference != null) image = softReference.get();
        if (image != null) image.flush();
        image=null;
    }

    /** Mark that next call to {@link #validate(int, int, GraphicsConfiguration)} will report the image as restored*/
    public void markDirty()
    {
        this.dirty=true;
    }

    public static void clearSoftMemoryCache()
    {
        synchronized (INSTANCES)
        {
            // Only the soft references are dropped, not the current image fields. Each instance
            // rebuilds its image on its next validate.
            for (final VolatileOrBufferedImage instance : INSTANCES.keySet()) instance.softReference=null;
        }
    }
}
