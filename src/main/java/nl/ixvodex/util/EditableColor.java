package nl.ixvodex.util;

import java.awt.Color;

/**
 * <code>EditableColor</code> is a {@link Color} whose color value can be changed.
 */
public class EditableColor extends Color {

    /**
     * Color's own value is fixed by super(). This class keeps the live value in argb and overrides
     * every getter, so Color's internal value stays the initial one.
     */
    private final int initialARgb;
    private int argb;

    /**
     * Creates a RGB <code>EditableColor</code>.
     *
     * @param rgb the RGB value of the color
     */
    public EditableColor(final int rgb) {
        super(rgb);
        // Alpha is forced opaque, e.g. 0x123456 becomes 0xff123456.
        this.argb = 0xff000000 | rgb;
        this.initialARgb = argb;
    }

    public EditableColor(Color color) {
        this(color.getRGB(), true);
    }

    /**
     * Creates a RGB <code>EditableColor</code>.
     *
     * @param argb the RGB value of the color
     * @param hasalpha <code>true</code> if <code>alpha</code> bits are set
     * in <code>argb</code>; <code>false</code> otherwise
     *
     * @see java.awt.image.ColorModel#getRGBdefault
     **/
    public EditableColor(final int argb, final boolean hasalpha) {
        super(argb);
        // Without hasalpha the alpha byte is forced to 0xff. super(argb) treats the value as
        // opaque either way.
        this.argb = hasalpha ? argb : 0xff000000 | argb;
        this.initialARgb = this.argb;
    }

    public final int getInitialRGB() {
        return initialARgb;
    }

    public final Color getInitialColor() {
        return new Color(initialARgb, true);
    }

    @Override
    public final int getRGB() {
        return argb;
    }

    public void setRGB(int argb) {
        this.argb = argb;
    }

    @Override
    public final int getRed() {
        return (argb >> 16) & 0xFF;
    }

    @Override
    public final int getGreen() {
        return (argb >> 8) & 0xFF;
    }

    @Override
    public final int getBlue() {
        return (argb) & 0xFF;
    }

    @Override
    public final int getAlpha() {
        // Unsigned shift, so an alpha byte of 0xff gives 255 rather than -1.
        return argb >>> 24;
    }

    public final void setAlpha(int alpha) {
        // Only alpha values 0 to 255 survive; higher bits are shifted out of the int.
        argb = (argb & 0x00ffffff) | (alpha << 24);
    }

    @Override
    public final int hashCode() {
        // Hash and equality follow the current argb. After setRGB or setAlpha, an instance stored
        // in a hash set or map can no longer be found.
        return argb;
    }

    @Override
    public final boolean equals(final Object obj) {
        // Equal to any Color, not only an EditableColor, with the same ARGB value.
        return obj instanceof Color && ((Color)obj).getRGB() == argb;
    }

    @Override
    public final String toString() {
        return "{" + super.toString() + " a=" + getAlpha() + "}";
    }
}
