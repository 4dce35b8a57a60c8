/*
 * Static helpers for AWT and Swing windows. They center a window on its owner or on the usable
 * part of its screen, walk the ownership tree from Frame.getFrames to find the focused window or
 * list every window, and make Windows-only JNA calls for the native handle, the display scale and
 * taskbar settings. The centering methods share getWorkArea and centerToArea, and getWindows feeds
 * isMessageDialogShowing. The static initializer sets up console logging when LogUtils reports it
 * uninitialized, so the logger is obtained only afterwards.
 */
package nl.ixvodex.util;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class WindowUtils {
    private static final Logger log;

    static {
        if (!LogUtils.isInitialized()) LogUtils.initConsole();
        log = LogManager.getLogger();
    }

    private WindowUtils() {
    }

    public static int getHWnd(final Component component) {
        // Native.getComponentPointer needs a native peer, so a component that is not yet
        // displayable gets one through addNotify first.
        if (!component.isDisplayable()) component.addNotify();
        return (int)Pointer.nativeValue(Native.getComponentPointer(component));
    }

    public static void centerToOwner(final Window window) {

        Arguments.require.notNull(window);

        // Determine screen area and owner bounds
        final Window owner = window.getOwner();
        final Rectangle workArea = getWorkArea(window);

        // If the window has no owner, center to the work area of its screen
        if (owner == null) {
            centerToArea(window, workArea);
            return;
        }

        // Center the window to the owner window if possible, otherwise to the screen
        final Rectangle ownerBounds = owner.getBounds().intersection(workArea);
        if (ownerBounds.width >= window.getWidth() && ownerBounds.height >= window.getHeight())
            centerToArea(window, ownerBounds);
        else
            centerToArea(window, workArea);
    }

    public static void centerToScreen(Window window) {
        Arguments.require.notNull(window);
        centerToArea(window, getWorkArea(window));
    }

    /**
     * A window wider or taller than the area is aligned to the area's left or top edge instead of
     * being shifted past it. A 1200-pixel-wide window in a 1000-pixel area gets x = area.x.
     */
    private static void centerToArea(final Window window, final Rectangle area) {
        window.setLocation(
            area.x + Math.max(0, area.width - window.getWidth()) / 2,
            area.y + Math.max(0, area.height - window.getHeight()) / 2);
    }

    /**
     * Screen bounds of the window's graphics configuration, minus the toolkit's insets for that
     * configuration.
     */
    public static Rectangle getWorkArea(final Window window) {
        Rectangle bounds = window.getGraphicsConfiguration().getBounds();

        Dimension screenSize = window.getToolkit().getScreenSize();
        Insets insets = window.getToolkit().getScreenInsets(window.getGraphicsConfiguration());
        // For a 3840x1080 screen, 3840 >= 3780, so the check below passes and a 3840-wide bounds
        // becomes 1920.
        if (SystemUtils.isX11() && SystemUtils.isWsl() && screenSize.width >= 3.5 * screenSize.height) {
            // Patch screen size. Halve the right insets and the width if the screen width is at least
            // 3.5 times the screen height.
            insets.right /= 2;
            bounds.width /= 2;
        }

        return new Rectangle(
            bounds.x + insets.left,
            bounds.y + insets.top,
            bounds.width - insets.left - insets.right,
            bounds.height - insets.top - insets.bottom);
    }

    /**
     * Searches each frame's owned windows depth-first for a visible window with a focus owner. A
     * frame that holds focus itself is returned only after its owned windows have been searched.
     * If no frame yields a match, falls back to App.getMainWindow().
     */
    public static Window findTopWindow() {
        for (final Frame frame : Frame.getFrames()) {
            final Window topWindow = findTopWindow(frame);
            if (topWindow != null) return topWindow;
            if (frame.getFocusOwner() != null) return frame;
        }
        return App.getMainWindow();
    }

    /**
     * Recurses into every owned child, visible or not, so a focused window owned by a hidden one
     * can still be found. Returns null when none qualifies.
     */
    public static Window findTopWindow(final Window window) {
        for (final Window child : window.getOwnedWindows()) {
            if (child.isVisible() && child.getFocusOwner() != null) return child;
            final Window topWindow = findTopWindow(child);
            if (topWindow != null) return topWindow;
        }
        return null;
    }

    /**
     * Lists frames and all their owned windows in depth-first pre-order, each frame followed by
     * its descendants. Only windows reachable from a frame are included.
     */
    public static Window[] getWindows() {
        final ArrayBuilder<Window> windows = Clasz.windows.newArrayBuilder();
        for (Frame frame : Frame.getFrames()) {
            windows.add(frame);
            windows.addAll(Arrays.asList(getDeepOwnedWindows(frame)));
        }
        return windows.build();
    }

    private static Window[] getDeepOwnedWindows(Window window) {
        Window[] ownedWindows = window.getOwnedWindows();
        ArrayBuilder<Window> windows = Clasz.windows.newArrayBuilder();
        for (Window owned : ownedWindows) {
            windows.add(owned);
            windows.addAll(Arrays.asList(getDeepOwnedWindows(owned)));
        }
        return windows.build();
    }

    /**
     * Checks ancestors only, nearest first, and returns null when none is a JFrame.
     */
    public static JFrame getParentFrame(final JComponent component) {
        Container parent = component;
        while ((parent = parent.getParent()) != null)
            if (parent instanceof JFrame) {
                return (JFrame)parent;
            }
        return null;
    }

    /**
     * Unlike getParentFrame, this includes the component itself and accepts any Window. A null
     * component, or one with no window ancestor, gives null.
     */
    public static Window getContainingWindow(Component component) {
        while (component != null && !(component instanceof Window))
            component = component.getParent();
        return (Window)component;
    }

    public static String getTitle(Window window) {
        if (window instanceof Dialog) return ((Dialog)window).getTitle();
        if (window instanceof Frame) return ((Frame)window).getTitle();
        // Plain windows have no title, so they give an empty string.
        return "";
    }

    /**
     * A message dialog is recognized as a JDialog whose content pane holds exactly one component,
     * a JOptionPane.
     */
    public static boolean isMessageDialogShowing() {
        for (Window window : getWindows()) {
            if (!(window instanceof JDialog)) continue;
            JDialog dialog = (JDialog)window;
            Container dialogPane = dialog.getContentPane();
            if (dialogPane.getComponentCount() != 1) continue;
            if (dialogPane.getComponent(0) instanceof JOptionPane) return true;
        }
        return false;
    }

    public static int getDisplayScalePercentage(Window window) {
        // Returns the baseline 100 when the dpi_awareness property is "false", off Windows, and on
        // the listed older Windows versions, which are matched as substrings of OS_NAME.
        if (TextUtils.equals(SystemUtils.getProperty("dpi_awareness"), "false")) return 100;
        if (!SystemUtils.IS_MS_WINDOWS) return 100;
        if (SystemUtils.OS_NAME.contains("Windows Server 2008")) return 100;
        if (SystemUtils.OS_NAME.contains("Windows Server 2012")) return 100;
        if (SystemUtils.OS_NAME.contains("Windows 7")) return 100;
        if (SystemUtils.OS_NAME.contains("Windows 8")) return 100;

        final int dpi;
        try {
            dpi = User32Library.GetDpiForWindow(getHWnd(window));
        } catch (ThreadDeath | Interruption er) {
            throw er;
        } catch (Throwable e) {
            log.error(e);
            return 100;
        }

        // 96 DPI is the Windows 100 percent baseline, so 144 DPI gives round(150.0) = 150. Results
        // are clamped to 100 through 300, so 72 DPI still gives 100.
        int displayScalePercentage = MathUtils.round(100.0 * dpi / 96.0);
        if (displayScalePercentage < 100) displayScalePercentage = 100;
        if (displayScalePercentage > 300) displayScalePercentage = 300;
        return displayScalePercentage;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void setWindowTaskBarGroupNameAndRelaunchCommand(
        final Window window, final String groupName, final String relaunchCommand)
    {
        // Does nothing off Windows; failures are logged rather than thrown.
        if (!SystemUtils.IS_MS_WINDOWS) return;
        try {
            Shell32Library.setWindowTaskBarGroupNameAndRelaunchCommand(window, groupName, relaunchCommand);
        } catch (Exception e) {
            log.error(e);
        }
    }
}
