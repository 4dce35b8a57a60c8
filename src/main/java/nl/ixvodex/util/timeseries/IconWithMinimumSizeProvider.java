package nl.ixvodex.util.timeseries;

import javax.annotation.Nullable;
import javax.swing.Icon;

/**
 * Provides an icon for a requested minimum width and height, or null.
 */
public interface IconWithMinimumSizeProvider {
    /**
     * Callers must handle null.
     */
    @Nullable Icon getIcon(int minimumWidth, int minimumHeight);
}
