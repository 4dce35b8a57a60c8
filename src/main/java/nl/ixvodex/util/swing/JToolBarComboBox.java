package nl.ixvodex.util.swing;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box to be used as toolbar element.
 */
public class JToolBarComboBox<E> extends JComboBox<E> {

    /**
     * Constructer.
     * @param model The combo box model, who's values change is reflected in this component.
     */
    public JToolBarComboBox(ComboBoxModel<E> model) {
        super(model);
    }

    /**
     * Constructer. Does not allow changes after construction to be implemented in this component.
     * @param values Array of objects to insert in the item list.
     */
    public JToolBarComboBox(E[] values) {
        super(values);
    }

    /**
     * Constructer.
     * @param vector Vector of items to insert in the item list.
     */
    public JToolBarComboBox(Vector<E> vector) {
        super(vector);
    }

    public JToolBarComboBox() {
        super();
    }

    /**
     * Determine the preferred height as the height of a normal button.
     * Height of combo box should not be higher because it will not fit in the height of a JToolBar.
     */
    @Override
    public final Dimension getPreferredSize() {
        final Dimension comboSize = super.getPreferredSize();
        // Height is capped at the scaled value of 25 so it fits a JToolBar row. Width stays as
        // computed.
        comboSize.height = Math.min(comboSize.height, SwingUtils.scale(25));
        return comboSize;
    }

    @Override
    public final Dimension getMaximumSize() {
        // Maximum equals preferred so the toolbar's box layout does not stretch the combo box to
        // fill spare space.
        return getPreferredSize();
    }
}
