/*
 * Supplies an icon; both size-change flags report false unless an implementation overrides them.
 */
package nl.ixvodex.util;

import javax.swing.Icon;

/** Provides an icon backed object. */
public interface IconProvider
{
    Icon getIcon();

    default boolean isIconWidthChanged()
    {
        return false;
    }

    default boolean isIconHeightChanged()
    {
        return false;
    }
}
