/*
 * Static helpers for packed ARGB integers and java.awt.Color values: gradients, alpha blending,
 * interpolation, inversion, hex conversion and summaries over color arrays. Each method splits a
 * 32-bit value into alpha, red, green and blue bytes with shifts of 24, 16, 8 and 0, works on each
 * channel, then repacks them in the same order. The methods share no mutable state.
 */
package nl.ixvodex.util;

import java.awt.Color;
import java.awt.Transparency;

/**
 * Utility class for {@link java.awt.Color}s.
 */
public final class ColorUtils {

  /**
   * The private constructor keeps the class from being instantiated.
   */
  private ColorUtils() {
  }

  //---------------------------------------------------------------------------
  //  Constants
  //---------------------------------------------------------------------------
  /**
   * Color that is completely transparent.
   * This is an immutable object.
   */
  public static final Color TRANSPARENT_COLOR = new Color(0, true);

  /**
   * A second completely transparent color, a separate instance from {@link #TRANSPARENT_COLOR}.
   */
  public static final Color VARIABLE_TRANSPARENT_COLOR = new Color(0, true);

  /**
   * Returns <code>steps</code> colors linearly interpolated (including alpha) from <code>start</code> to <code>end</code>.
   */
  public static Color[] getGradientColors(final Color start, final Color end, final int steps) {
    // Start channels are kept as they are, while end channels become differences from start, so
    // step i adds f times each difference; e.g. alpha 0 to 255 over 3 steps gives 0, 127, 255.
    final int ca1 = start.getRGB();
    final int ca2 = end.getRGB();
    final int a1a = (ca1 >> 24) & 0xff;
    final int a1r = (ca1 >> 16) & 0xff;
    final int a1g = (ca1 >> 8) & 0xff;
    final int a1b = ca1 & 0xff;
    final int a2a = ((ca2 >> 24) & 0xff) - a1a;
    final int a2r = ((ca2 >> 16) & 0xff) - a1r;
    final int a2g = ((ca2 >> 8) & 0xff) - a1g;
    final int a2b = (ca2 & 0xff) - a1b;

    final Color[] colors = new Color[steps];
    for (int i = 0; i < steps; i++) {
      // f runs from 0 at the first step to 1 at the last, so both endpoint colors appear in the
      // result.
      final float f = (float) i / (steps - 1);
      final int a = (int) (a1a + a2a * f) << 24;
      final int r = (int) (a1r + a2r * f) << 16;
      final int g = (int) (a1g + a2g * f) << 8;
      final int b = (int) (a1b + a2b * f);
      colors[i] = new Color(a | r | g | b, true);
    }
    return colors;
  }

  //---------------------------------------------------------------------------
  //  Public Methods
  //---------------------------------------------------------------------------

  public static int blendColor(int af, int arg, int ab) {
    int ba = (ab >> 24) & 0xff;
    // A fully transparent background contributes nothing, so the foreground RGB is returned with
    // alpha af.
    if (ba == 0)
      return (af << 24) + (arg & 0xffffff);
    int rf = (arg >> 16) & 0xff; // rf = red from
    int gf = (arg >> 8) & 0xff;// gf = green from
    int bf = arg & 0xff; // bf = blue from
    // afc weights the background, and each channel becomes (fg*af + bg*afc)/255; e.g. af 128 with
    // foreground red 255 over background red 0 gives 128.
    int afc = 255 - af;
    // An opaque background stays opaque; otherwise alpha is mixed the same way, with 255 weighted
    // by af.
    int ab2 = ba == 255 ? 255 : (255 * af + ba * afc) / 255;
    int rb2 = (rf * af + ((ab >> 16) & 0xff) * afc) / 255;
    int gb2 = (gf * af + ((ab >> 8) & 0xff) * afc) / 255;
    int bb2 = (bf * af + (ab & 0xff) * afc) / 255;
    return (ab2 << 24) | (rb2 << 16) | (gb2 << 8) | bb2;

  }

  /**
   * Returns the color linearly interpolated between co1 (at min) and co2 (at max) for val.
   */
  public static int interpolateColor(float val, float min, float max, int co1, int co2) {
    // Equal colors return at once without any arithmetic.
    if (co1 == co2)
      return co1;

    int a1 = (co1 >> 24) & 0xff;
    int r1 = (co1 >> 16) & 0xff;
    int g1 = (co1 >> 8) & 0xff;
    int b1 = co1 & 0xff;
    int a2 = (co2 >> 24) & 0xff;
    int r2 = (co2 >> 16) & 0xff;
    int g2 = (co2 >> 8) & 0xff;
    int b2 = co2 & 0xff;

    // Position of val within [min, max] scaled to 0..255; e.g. val 5 between 0 and 10 gives 127,
    // weighting both colors about equally.
    int alpha = (int) ((val - min) / (max - min) * 255);
    int alphaComp = 255 - alpha;

    int a = (a1 * alphaComp + alpha * a2) / 255;
    int r = (r1 * alphaComp + alpha * r2) / 255;
    int g = (g1 * alphaComp + alpha * g2) / 255;
    int b = (b1 * alphaComp + alpha * b2) / 255;
    return (a << 24) | (r << 16) | (g << 8) | b;
  }

  public static Color createAlphaColor(Color color, int alpha) {
    // Replaces the alpha byte of color with alpha and keeps its RGB.
    int v = (int) (((long) (alpha << 24)) + (color.getRGB() & 0x00ffffff));
    return new Color(v, true);
  }

  public static int invertColor(int color) {
    // Clearing alpha first makes -1 - color flip every RGB bit and set alpha to 255, e.g.
    // 0x00112233 becomes 0xFFEEDDCC.
    color &= 0x00ffffff;
    return -1 - color;
  }

  public static Color invertColor(final Color value) {
    if (value == null)
      return null;
    // The Color(int) constructor ignores alpha, so the result is opaque.
    return new Color(invertColor(value.getRGB()));
  }

  public static String toHexString(final Color color) {
    // Gives eight uppercase hex digits in AARRGGBB order; padding keeps leading zero digits.
    return TextUtils.padLeft(Integer.toHexString(color.getRGB()), 8, '0').toUpperCase();
  }

  public static String toHexStringWithoutAlpha(final Color color) {

    // Alpha is masked off and the format pads to six digits, giving RRGGBB.
    int rgb = color.getRGB() & 0xffffff;
    return String.format("%1$06x", Integer.valueOf(rgb)).toUpperCase();

  }

  public static Color createAlphaColor(final String value) {
    // Expects exactly eight hex digits as AARRGGBB; any other length returns null.
    if (value.length() != 8)
      return null;
    final int a = Integer.parseInt(value.substring(0, 2), 16);
    final int r = Integer.parseInt(value.substring(2, 4), 16);
    final int g = Integer.parseInt(value.substring(4, 6), 16);
    final int b = Integer.parseInt(value.substring(6, 8), 16);
    return new Color(r, g, b, a);
  }

  public static int toARgb(byte a, byte r, byte g, byte b) {
    // Masking with 0xff treats each signed byte as 0..255 before it is shifted into its channel.
    return ((a & 0xff) << 24) + ((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff);
  }

  public static int getTransparency(Color[] colors) {
    // Keeps the highest Transparency constant found; an empty array returns OPAQUE.
    int result = Transparency.OPAQUE;
    for (Color color : colors) {
      final int t = color.getTransparency();
      if (t >= result)
        result = t;
    }
    return result;
  }

  public static int getMaxAlpha(Color[] colors) {
    // An empty array returns 0.
    int alpha = 0;
    for (Color color : colors) {
      final int c = color.getAlpha();
      if (c >= alpha)
        alpha = c;
    }
    return alpha;
  }
}
