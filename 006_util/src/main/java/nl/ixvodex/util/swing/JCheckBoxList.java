/*
 * A JList whose rows are check boxes that a mouse press or the space bar toggles, with registered
 * listeners told after each toggle. Both input handlers find a row, call selectItem to flip its
 * box, fire checkBoxListeners and repaint. In single checking mode selectItem also unchecks the
 * row toggled before, tracked in lastIndex. The query methods walk the model, which the
 * constructor sets and the queries cast to a DefaultListModel, and skip any element that is not a
 * JCheckBox.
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
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IntArrayBuilder;
import nl.ixvodex.util.Listener;
import nl.ixvodex.util.Listeners;

/**
 * List allowing check boxes to be part of the list and select and deselect them with the space bar or the mouse
 */
public class JCheckBoxList extends JList {

  /**
   * Values accepted by setCheckingMode; single mode allows at most the last toggled row to stay
   * checked.
   */
  public static final int SINGLE_CHECKING = 0;
  public static final int MULTIPLE_CHECKING = 1;

  Listeners<JCheckBoxList> checkBoxListeners = new Listeners<JCheckBoxList>();

  private int checkingMode = MULTIPLE_CHECKING;
  /**
   * Row toggled most recently, or -1 before the first toggle.
   */
  private int lastIndex = -1;

  /**
   * The space bar toggles the row that holds the list selection, so nothing happens when no row is
   * selected.
   */
  private void keyPressedListener(KeyEvent event) {
    // toggle the selected item when space is pressed
    if (event.getKeyChar() != ' ') return;

    int index = getSelectedIndex();
    if (index == -1) return;

    selectItem(index);
    checkBoxListeners.fire(JCheckBoxList.this);
    repaint();
  }

  private void mousePressedListener(MouseEvent event) {

    // JList returns the nearest row here and -1 only for an empty model, so a press below the last
    // row toggles the last row.
    int index = locationToIndex(event.getPoint());
    if (index == -1) return;

    selectItem(index);
    checkBoxListeners.fire(JCheckBoxList.this);
    repaint();
  }

  public JCheckBoxList() {
    setModel(new DefaultListModel());
    setCellRenderer(new CheckboxCellRenderer());
    addKeyListener(new KeyPressedAdapter(this::keyPressedListener));
    addMouseListener(new MousePressedAdapter(this::mousePressedListener));
    // 0 is also ListSelectionModel.SINGLE_SELECTION, so one row at a time holds the selection
    // highlight.
    setSelectionMode(SINGLE_CHECKING);
  }

  private void selectItem(int index) {
    // uncheck the previous item if single checking is chosen
    if (checkingMode == SINGLE_CHECKING && lastIndex != index && (lastIndex > -1) && (lastIndex < getModel().getSize())) {
      JCheckBox cb = getCheckBoxAt(lastIndex);
      if (cb != null) cb.setSelected(false);
    }

    // toggle the check box
    JCheckBox cb = getCheckBoxAt(index);
    if (cb != null) cb.setSelected(!cb.isSelected());

    // store the last index
    lastIndex = index;
  }

  public void setCheckingMode(int mode) {
    // Only the two mode constants are accepted; any other value throws and leaves the mode
    // unchanged.
    if (mode != SINGLE_CHECKING && mode != MULTIPLE_CHECKING) throw new IllegalArgumentException("mode != SINGLE_CHECKING  && mode != MULTIPLE_CHECKING");
    checkingMode = mode;
  }

  public void addCheckBoxListener(Listener<JCheckBoxList> listener) {
    checkBoxListeners.add(listener);
  }

  public void removeCheckBoxListener(Listener<JCheckBoxList> listener) {
    checkBoxListeners.remove(listener);
  }

  /**
   * Indexes come back in model order, counting rows that are not check boxes, so they match
   * getModel positions.
   */
  public int[] getCheckedIndexes() {
    IntArrayBuilder indexBuilder = Clasz.ints.newArrayBuilder();
    DefaultListModel m = (DefaultListModel) getModel();
    for (int i = 0; i < m.size(); i++) {
      Object o = getModel().getElementAt(i);
      if (o instanceof JCheckBox && ((JCheckBox) o).isSelected()) indexBuilder.add(i);
    }
    return indexBuilder.build();
  }

  public List getCheckedItems() {
    List items = new ArrayList();
    DefaultListModel m = (DefaultListModel) getModel();
    for (int i = 0; i < m.size(); i++) {
      Object o = getModel().getElementAt(i);
      if (!(o instanceof JCheckBox)) continue;
      JCheckBox checkBox = (JCheckBox) o;
      if (checkBox.isSelected()) items.add(checkBox);
    }
    return items;
  }

  /**
   * Together with getCheckedItems this splits every check box in the model; other elements appear
   * in neither list.
   */
  public List getUncheckedItems() {
    List items = new ArrayList();
    DefaultListModel m = (DefaultListModel) getModel();
    for (int i = 0; i < m.size(); i++) {
      Object o = getModel().getElementAt(i);
      if (!(o instanceof JCheckBox)) continue;
      JCheckBox checkBox = (JCheckBox) o;
      if (!checkBox.isSelected()) {
        items.add(checkBox);
      }

    }
    return items;
  }

  /**
   * Returns the checked box nearest the top, or null when none is checked.
   */
  public JCheckBox getFirstCheckedItem() {
    DefaultListModel m = (DefaultListModel) getModel();
    for (int i = 0; i < m.size(); i++) {
      Object o = getModel().getElementAt(i);
      if (!(o instanceof JCheckBox)) continue;
      JCheckBox checkBox = (JCheckBox) o;
      if (checkBox.isSelected()) return checkBox;

    }
    return null;
  }

  /**
   * Null for elements that are not check boxes, which selectItem then leaves alone.
   */
  private JCheckBox getCheckBoxAt(int index) {
    Object obj = getModel().getElementAt(index);
    if (!(obj instanceof JCheckBox)) return null;
    return (JCheckBox) obj;
  }

  class CheckboxCellRenderer extends DefaultListCellRenderer {

    protected Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    public CheckboxCellRenderer() {
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // The entry itself is the rendered component, recoloured on each call from the list's
      // colours, with red foreground overriding the selection colour.
      if (value instanceof CheckBoxListEntry) {
        CheckBoxListEntry entry = (CheckBoxListEntry) value;
        entry.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        if (entry.isRed()) entry.setForeground(Color.red);
        else entry.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        entry.setEnabled(list.isEnabled());
        entry.setFont(list.getFont());
        entry.setFocusPainted(false);
        entry.setBorderPainted(true);
        return entry;
      } else
        return super.getListCellRendererComponent(list, value.getClass().getName(), index, isSelected, cellHasFocus);

    }
  }
}
