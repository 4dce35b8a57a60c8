/*
 * Pairs an object with a fixed icon and shows it as the object's own text.
 */
package nl.ixvodex.util;

import javax.annotation.concurrent.Immutable;
import javax.swing.Icon;

@Immutable
public class IconWrapper<T> implements IconProvider
{

    private final Icon icon;
    private final T object;

    public IconWrapper(T object, Icon icon)
    {
        this.object = object;
        this.icon = icon;
    }

    @Override
    public String toString()
    {
        // Delegates to the wrapped object, so a null object throws NullPointerException here.
        return object.toString();
    }

    @Override
    public Icon getIcon()
    {
        return icon;
    }

}
