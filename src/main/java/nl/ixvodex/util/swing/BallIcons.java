/*
 * Holds five coloured ball icons as constants. Each is loaded once, when the class initializes, by
 * passing this class, the folder name "icons" and the gif file name to IconUtils.getIcon.
 */
package nl.ixvodex.util.swing;

import nl.ixvodex.util.BufferedImageIcon;
import nl.ixvodex.util.IconUtils;

public final class BallIcons {
  public static final BufferedImageIcon CYAN = IconUtils.getIcon(BallIcons.class, "icons", "cyan_ball.gif");
  public static final BufferedImageIcon GREEN = IconUtils.getIcon(BallIcons.class, "icons", "green_ball.gif");
  public static final BufferedImageIcon MAGENTA = IconUtils.getIcon(BallIcons.class, "icons", "magenta_ball.gif");
  public static final BufferedImageIcon RED = IconUtils.getIcon(BallIcons.class, "icons", "red_ball.gif");
  public static final BufferedImageIcon YELLOW = IconUtils.getIcon(BallIcons.class, "icons", "yellow_ball.gif");

  /**
   * Private, so the class cannot be instantiated from outside and serves only as a holder of
   * constants.
   */
  private BallIcons() {}
}
