package nl.ixvodex.util;

import java.awt.Color;

/**
 * A named colour with a fixed default that a colour scheme can replace at run time.
 */
public interface PredefinedColor {
    String getName();

    Color getColor();

    /**
     * With useCurrent false the default colour is returned, whatever has been set.
     */
    Color getColor(boolean useCurrent);

    void setColor(Color color);

    Color getDefaultColor();

    boolean hasDefaultColor();
}
