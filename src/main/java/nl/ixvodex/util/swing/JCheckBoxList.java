/*
 * A JList whose items are check boxes, toggled by the space key on the selected row or by a mouse
 * press on a row. Both input paths go through selectItem, then notify the registered listeners and
 * repaint. In single-checking mode, selectItem unchecks the previously toggled item before
 * toggling the new one. The query methods scan the model for checked or unchecked JCheckBox
 * elements, and the renderer draws CheckBoxListEntry values as the check boxes themselves.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IntArrayBuilder;
import nl.ixvodex.util.Listener;
import nl.ixvodex.util.Listeners;

/**
 * JCheckBoxList: a list with check boxes items.
 */
public class JCheckBoxList extends JList
{
    ////////////////////////////////////////////////////////////////////
    // listener                                                       //
    ////////////////////////////////////////////////////////////////////
    
    Listeners<JCheckBoxList> checkBoxListeners = new Listeners<JCheckBoxList>();

    ////////////////////////////////////////////////////////////////////
    // checking mode                                                  //
    ////////////////////////////////////////////////////////////////////
    
    public static final int SINGLE_CHECKING = 0;
    public static final int MULTIPLE_CHECKING = 1;

    /**
     * selectItem reads this mode on every toggle; the default lets any number of items stay
     * checked.
     */
    private int checkingMode = MULTIPLE_CHECKING;
    /**
     * Index of the most recently toggled item, or -1 before the first toggle. It is updated in
     * both modes, so switching to single mode later clears only this item on the next toggle.
     */
    private int lastIndex = -1;
 
    /**
     * Constructor.
     */
    public JCheckBoxList() 
    {
        super();
        // The query methods cast the model to DefaultListModel, so any model set later must also
        // be a DefaultListModel or they throw ClassCastException.
        setModel(new DefaultListModel());
        setCellRenderer(new CheckboxCellRenderer());
        this.addKeyListener(new KeyPressedAdapter(this::keyPressedListener));
        this.addMouseListener(new MousePressedAdapter(this::mousePressedListener));
        // Single selection makes getSelectedIndex in the key handler name exactly one row to
        // toggle.
        setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
    }
    
    //////////////////////////////////
    // checking action              //
    //////////////////////////////////
     
    private void keyPressedListener(KeyEvent event) 
    {
        // only the space key is relevant
        if (event.getKeyChar() != KeyEvent.VK_SPACE) return;
        // The item to toggle is the selected row; with nothing selected this is -1 and the key
        // press does nothing.
        int index = getSelectedIndex();

        if (index == -1) return;
        // select item
        selectItem(index);
            
        // update checkbox
        checkBoxListeners.fire(this);
        repaint();
    } 
    
    private void mousePressedListener(MouseEvent event) 
    {
        // locationToIndex returns the nearest row, so a press below the last item toggles that
        // last item; it is -1 only when the list is empty.
        int index = locationToIndex(event.getPoint());

        if (index == -1) return;

        // select item
        selectItem(index);
            
        // update checkbox
        checkBoxListeners.fire(this);
        repaint();
     } 

    /**
     * Toggle the check box of an item in the list.
     * @param index of the item to be toggled.
     */
    private void selectItem(int index)
    {
        // Example: item 2 is checked and item 5 is pressed, so 2 is unchecked, 5 becomes checked
        // and lastIndex is 5; pressing 5 again skips the clearing step and unchecks 5.
        if (checkingMode == SINGLE_CHECKING) {
            if (lastIndex != index)
                if (lastIndex > -1 && lastIndex < getModel().getSize()) {
                    JCheckBox checkBox = getCheckBoxAt(lastIndex);
                    if (checkBox != null)
                        checkBox.setSelected(false);
                }
        }
            
        // A null result means the element is not a JCheckBox, so it is left alone but still
        // recorded in lastIndex.
        JCheckBox checkBox = getCheckBoxAt(index);
        if (checkBox != null)
            checkBox.setSelected(!checkBox.isSelected());

        lastIndex = index;
    }    
    
    /**
     * Set checking mode.
     * @param mode defines the keyChecking behaviour.
     */
    public void setCheckingMode (int mode) 
    {
        // Any value other than the two constants is rejected before the mode changes.
        if (mode != SINGLE_CHECKING && mode != MULTIPLE_CHECKING) 
            throw new IllegalArgumentException("mode != SINGLE_CHECKING  && mode != MULTIPLE_CHECKING");
        this.checkingMode = mode;
    }
    
    //////////////////////////////////////////////
    // add/remove listener                      //
    //////////////////////////////////////////////
  
    /**
     * Add listener to be fired when a check box is toggled.
     * @param listener to be added.
     */
    public void addCheckBoxListener(Listener<JCheckBoxList> listener) 
    {
        checkBoxListeners.add(listener);
    }
    
    /**
     * Remove listener from list of registered listeners.
     * @param listener to be removed.
     */
    public void removeCheckBoxListener(Listener<JCheckBoxList> listener) 
    {
        checkBoxListeners.remove(listener);
    }
    
    //////////////////////////////////////////////////////////
    //          modus operandi                              //
    //////////////////////////////////////////////////////////

    public int[] getCheckedIndexes()
    {
        // Indexes are added in model order, so checked boxes at 0 and 3 yield the array [0, 3].
        IntArrayBuilder builder = Clasz.ints.newArrayBuilder();
        DefaultListModel listModel = (DefaultListModel)getModel();
        for(int i = 0; i < listModel.size(); i++) {
            // Elements that are not JCheckBox instances are skipped here and in the methods below.
            Object item = getModel().getElementAt(i);
            if(item instanceof JCheckBox && ((JCheckBox)item).isSelected())
                builder.add(i);
        }
        return builder.build();
    }
    
    public List getCheckedItems()
    {
        // The returned list holds the check box objects themselves, in model order.
        List list = new ArrayList();
        DefaultListModel listModel = (DefaultListModel)getModel();
        for(int i = 0; i < listModel.size(); i++) {
            Object item = getModel().getElementAt(i);
            if(item instanceof JCheckBox) {
                JCheckBox checkbox = (JCheckBox) item;
                if(checkbox.isSelected()) {
                    list.add(checkbox);
                }
            }
        }
        return list;
    }

    public List getUncheckedItems()
    {
        List list = new ArrayList();
        DefaultListModel listModel = (DefaultListModel)getModel();
        for(int i = 0; i < listModel.size(); i++) {
            Object item = getModel().getElementAt(i);
            if(item instanceof JCheckBox) {
                JCheckBox checkbox = (JCheckBox) item;
                if(!checkbox.isSelected()) {
                    list.add(checkbox);
                }
            }
        }
        return list;
    }

    /**
     * Returns the checked box with the lowest index, or null when none is checked or the model is
     * empty.
     */
    public JCheckBox getFirstCheckedItem() {
        DefaultListModel listModel = (DefaultListModel)getModel();
        for(int i = 0; i < listModel.size(); i++) {
            Object item = getModel().getElementAt(i);
            if(item instanceof JCheckBox) {
                JCheckBox checkbox = (JCheckBox) item;
                if(checkbox.isSelected()) {
                    return checkbox;
                }
            }
        }
        return null;
    }
    
    private JCheckBox getCheckBoxAt(int index)
    {
        
        // The index must be within the model; callers pass either a row index or a bound-checked
        // lastIndex.
        Object item = getModel().getElementAt(index);
        if (!(item instanceof JCheckBox)) return null;
        
        return (JCheckBox)item;
    }
    
    ////////////////////////////////////////////////////////
    // cell renderer                                      //
    ////////////////////////////////////////////////////////
    
    static class CheckboxCellRenderer extends DefaultListCellRenderer 
    {
        protected Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // Only CheckBoxListEntry values are drawn as check boxes; a plain JCheckBox element
            // falls through to the text branch below.
            if(value instanceof CheckBoxListEntry) 
            {
                CheckBoxListEntry checkBox = (CheckBoxListEntry)value;
                // The shared check box object is restyled on each render call, taking the list's
                // selection colours for the selected row; the red flag overrides the foreground
                // colour.
                checkBox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
                if (checkBox.isRed())
                    checkBox.setForeground(Color.red);
                else
                    checkBox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
                checkBox.setEnabled(list.isEnabled());
                checkBox.setFont(list.getFont());
                checkBox.setFocusPainted(false);
                checkBox.setBorderPainted(true);                
                return checkBox;
            }
            
            // Any other value is shown as the text of its class name.
            return super.getListCellRendererComponent(list, value.getClass().getName(), index, isSelected, cellHasFocus);
        }
    }
}
