/*
 * Exposes the list-building side of ShortArrayOrListBuilder through build; instances come from
 * ShortClasz.newListBuilder.
 */
package nl.ixvodex.util;

public final class ShortListBuilder extends ShortArrayOrListBuilder
{
    ShortListBuilder()
    {
    }

    public ShortUnmodifiableList build()
    {
        return super.buildList();
    }
}
