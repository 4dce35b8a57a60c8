package nl.ixvodex.util;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

public final class ClipboardUtils {

    private ClipboardUtils() {
    }

    /**
     * Puts the text on the system clipboard, replacing what was there. Throws HeadlessException
     * when there is no display.
     */
    public static void setText(String text) {
        StringSelection selection = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }
}
