/*
 * Estimates how many bytes of heap a BufferedImage occupies. It sums fixed shallow-size constants
 * for the image, its raster, its data buffer and surface-related objects, then adds the pixel
 * array size, derived from the buffer's element width and element count. sizeOf stops as soon as
 * the image, raster or buffer is null, so partly built images get partial totals. MemorySizeUtils
 * does the array sizing.
 */
package nl.ixvodex.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

final class ImageMemorySizeUtils {

    // Estimated shallow sizes in bytes of the objects behind a BufferedImage
    private static final long DATA_BUFFER_INT_MEMORY_SIZE = 48L;
    private static final long BUFFERED_IMAGE_SHALLOW_MEMORY_SIZE = 40L;

    private static final long INTEGER_INTERLEAVED_RASTER_SHALLOW_MEMORY_SIZE = 104L;

    /**
     * Maps each standard DataBuffer subclass to its bytes per element, so a DataBufferUShort gives
     * 2. Any other subclass gives 0, which makes its pixel array count as zero-width elements.
     */
    private static long getElementSize(DataBuffer dataBuffer) {
        if (dataBuffer instanceof DataBufferByte) {
            return 1;
        }
        if (dataBuffer instanceof DataBufferDouble) {
            return 8;
        }
        if (dataBuffer instanceof DataBufferFloat) {
            return 4;
        }
        if (dataBuffer instanceof DataBufferInt) {
            return 4;
        }
        if (dataBuffer instanceof DataBufferShort) {
            return 2;
        }
        if (dataBuffer instanceof DataBufferUShort) {
            return 2;
        }
        return 0;
    }

    private static final long BUF_IMG_SURFACE_DATA_SHALLOW_MEMORY_SIZE = 72L;
    private static final long BUF_IMG_SURFACE_MANAGER_SHALLOW_MEMORY_SIZE = 24L;
    private static final long STATE_TRACKABLE_DELEGATE_SHALLOW_MEMORY_SIZE = 24L;

    //---------------------------------------------------------------------
    // Construction
    //---------------------------------------------------------------------

    private ImageMemorySizeUtils() {
    }

    //---------------------------------------------------------------------
    // Public
    //---------------------------------------------------------------------

    /**
     * Get the size of the object implemented as a BufferedImage.
     *
     * @param image the buffered image
     * @return the size of the bufferedImage
     */
    static long sizeOf(BufferedImage image) {
        // A null image counts as 0 bytes rather than throwing.
        if (image == null) {
            return 0;
        }
        long result = BUFFERED_IMAGE_SHALLOW_MEMORY_SIZE;
        WritableRaster raster = image.getRaster();
        if (raster == null) {
            return result;
        }
        // The raster constant is added only once a raster is known to exist, so an image without
        // one totals just the 40-byte shallow size.
        result += INTEGER_INTERLEAVED_RASTER_SHALLOW_MEMORY_SIZE;
        DataBuffer dataBufferInt = raster.getDataBuffer();
        if (dataBufferInt == null) {
            return result;
        }
        result += DATA_BUFFER_INT_MEMORY_SIZE;
        result += BUF_IMG_SURFACE_DATA_SHALLOW_MEMORY_SIZE;
        result += BUF_IMG_SURFACE_MANAGER_SHALLOW_MEMORY_SIZE;
        result += STATE_TRACKABLE_DELEGATE_SHALLOW_MEMORY_SIZE;
        result += 12;
        // The data buffer reports its size in elements, not bytes. For example, a 100x100
        // DataBufferInt image has 10000 elements, which gives getSizeOfPrimitiveArray(4, 10000).
        result += MemorySizeUtils.getSizeOfPrimitiveArray(getElementSize(dataBufferInt), dataBufferInt.getSize());
        result += MemorySizeUtils.getShallowSizeOfObjectArray(1);
        result += MemorySizeUtils.getSizeOfPrimitiveArray(4, 1);
        return result;
    }
}
