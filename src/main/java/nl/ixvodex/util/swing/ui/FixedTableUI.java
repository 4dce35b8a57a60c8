package nl.ixvodex.util.swing.ui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableUI;

import nl.ixvodex.util.swing.SwingUtils;

/**
 * Table UI that sets the row height according to the UI scaling.
 */
public final class FixedTableUI extends BasicTableUI {
    public static ComponentUI createUI(JComponent c) {
        return new FixedTableUI();
    }

    protected void installDefaults() {
        // The row height is set before the base defaults are installed. It is 16 pixels, scaled by
        // the UI scaling.
        table.setRowHeight(SwingUtils.scale(16));
        super.installDefaults();
    }
}
