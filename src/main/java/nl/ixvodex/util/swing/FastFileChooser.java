/*
 * A JFileChooser that remembers recently used folders in a history shared by all instances and
 * offers them from a button in the dialog. The no-argument constructor opens at the most recent
 * folder, and each showDialog records the folder the chooser ends in. createDialog sizes the
 * dialog and inserts the history button beside the look and feel's up-folder button. On Windows it
 * also swaps in FastWindowsFileSystemView and turns on shell folders only while the directory is
 * being changed.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileSystemView;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.WindowUtils;

public final class FastFileChooser extends JFileChooser {

  /**
   * Most recent folder first, trimmed to ten entries by addToHistory, and seeded with the user's
   * home folder; it is a concurrent deque shared by every chooser.
   */
  private static final ConcurrentLinkedDeque<File> HISTORY = new ConcurrentLinkedDeque<>(List.of(new File(System.getProperty("user.home"))));

  public static void clearHistory() {
    HISTORY.clear();
  }

  public static File getLastVisitedDir() {
    File next = HISTORY.peekFirst();
    // An empty history, or a folder deleted since it was recorded, falls back to the user's home
    // folder.
    if (next == null || !next.exists()) return new File(System.getProperty("user.home"));
    return next;
  }

  public static void addToHistory(File newDir) {
    Arguments.require.notNull(newDir);
    if (newDir.getClass() != File.class) {
      newDir = new File(newDir.getAbsolutePath());
    }
    if (!newDir.exists()) return;
    // Removing before adding moves a repeated folder to the front instead of storing it twice, so
    // adding A to [B, A] gives [A, B]. The size check then drops the oldest entry once an eleventh
    // is added.
    HISTORY.remove(newDir);
    HISTORY.addFirst(newDir);
    if (HISTORY.size() > 10) HISTORY.removeLast();
  }

  public static File[] getHistory() {
    return Clasz.files.newArrayFrom(HISTORY);
  }

  public FastFileChooser(File currentDirectory) {
    super(currentDirectory);
  }

  public FastFileChooser() {
    super(getLastVisitedDir());
  }

  @Override
  public void setCurrentDirectory(File dir) {
    // Shell folders are enabled only around the superclass call and switched off again after it.
    if (SystemUtils.IS_MS_WINDOWS) {
      putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
    }
    super.setCurrentDirectory(dir);
    if (SystemUtils.IS_MS_WINDOWS) {
      putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
    }
  }

  @Override
  public FileSystemView getFileSystemView() {
    if (SystemUtils.IS_MS_WINDOWS) {
      // A new wrapper around the superclass view is created on every call.
      return new FastWindowsFileSystemView(super.getFileSystemView());
    }
    return super.getFileSystemView();
  }

  @Override
  protected JDialog createDialog(Component parent) throws HeadlessException {
    final JDialog dialog = super.createDialog(parent);
    Rectangle area = WindowUtils.getWorkArea(dialog);
    // The dialog is at most 1000 by 700 scaled pixels, and smaller if the screen's work area is
    // smaller.
    dialog.setSize(new Dimension(Math.min(area.width, SwingUtils.scale(1000)), Math.min(area.height, SwingUtils.scale(700))));
    WindowUtils.centerToOwner(dialog);

    // Place a history button next to the "up folder" button of the look and feel
    final JButton goUpButton = (JButton) SwingUtils.find(this, component -> {
      if (!(component instanceof JButton)) return false;
      Icon icon = ((JButton) component).getIcon();
      if (icon == null) return false;
      return TextUtils.equals(icon.getClass().getSimpleName(), "FlatFileChooserUpFolderIcon");
    });

    if (goUpButton != null) {
      JButton historyButton = new JButton(IconUtils.getIcon(FastFileChooser.class, "icons", "history.svg"));
      // Copies the up button's button type so the two buttons look alike.
      historyButton.putClientProperty("JButton.buttonType", goUpButton.getClientProperty("JButton.buttonType"));
      historyButton.addActionListener(this::showHistory);
      // Index 0 puts the history button first in the up button's container.
      goUpButton.getParent().add(historyButton, 0);
    }
    return dialog;
  }

  private void showHistory(ActionEvent e) {
    final JPopupMenu popupMenu = new JPopupMenu();
    HISTORY.forEach(location -> {
      // Folders deleted since they were recorded are left out of the menu but stay in the history.
      if (!location.exists()) return;
      JMenuItem menuItem = new JMenuItem(location.getAbsolutePath());
      // Choosing an entry only moves the open chooser to that folder; it does not approve a
      // selection.
      menuItem.addActionListener(e1 -> setCurrentDirectory(location));
      popupMenu.add(menuItem);
    });
    final Component component = (Component) e.getSource();
    // Shown directly below the button that fired the action.
    popupMenu.show(component, 0, component.getHeight());
  }

  @Override
  public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
    int returnState = super.showDialog(parent, approveButtonText);
    // Recorded whatever the dialog returns, so cancelling still stores the folder the user browsed
    // to.
    addToHistory(getCurrentDirectory());
    return returnState;
  }
}
