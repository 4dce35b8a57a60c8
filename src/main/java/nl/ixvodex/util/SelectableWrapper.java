package nl.ixvodex.util;

/**
 * Gives any object a selected state, so it can be the user object of a check box tree node. The
 * wrapped object supplies the text (toString) and, when it is an IconProvider, the icon.
 */
public class SelectableWrapper<T> implements Selectable {

    private final T object;
    private boolean selected;

    public SelectableWrapper(T object, boolean selected) {
        this.object = object;
        this.selected = selected;
    }

    public T get() {
        return object;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // The object must not be null, or this throws a NullPointerException.
        return object.toString();
    }
}
