package nl.ixvodex.util.swing;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;

/**
 * Repaint manager that asserts that Swing components are updated from the Swing Event Dispatch Thread (EDT).
 * Throws an exception when a showing component is updated from another thread.
 */
public final class EnsureEdtRepaintManager extends RepaintManager {

  @Override
  public synchronized void addInvalidComponent(JComponent component) {
    ensureEdt(component);
    super.addInvalidComponent(component);
  }

  @Override
  public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
    ensureEdt(component);
    super.addDirtyRegion(component, x, y, w, h);
  }

  /**
   * The exception is thrown before the super call, so an off-EDT update of a showing component is
   * never registered.
   */
  private static void ensureEdt(JComponent component) {
    // Updates on the EDT or of components that are not showing are allowed
    if (ThreadUtils.isEventDispatchThread()) return;
    if (!component.isShowing()) return;

    // Ignore image fetching threads
    if (TextUtils.equals(Thread.currentThread().getClass().getName(), "sun.awt.image.ImageFetcher")) return;

    // Ignore Tomcat worker threads
    if (TextUtils.equals(Thread.currentThread().getClass().getName(), "org.apache.tomcat.util.threads.TaskThread")) return;

    // Ignore Batik rendering threads
    if (TextUtils.equals(Thread.currentThread().getClass().getName(), "org.apache.batik.util.HaltingThread")) return;

    throw new IllegalStateException("Swing should be updated from the EDT and instead of %s %s".formatted(Thread.currentThread().getName(), Thread.currentThread().getClass().getName()));
  }
}
