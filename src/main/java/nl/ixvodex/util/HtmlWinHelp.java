/*
 * Opens compiled HTML Help files through the HtmlHelpA function of hhctrl.ocx, called via a
 * NativeFunction wrapper. Each instance holds one help file. showTopic and showTableOfContents
 * turn the owner window into a handle, send a command code through winHelp, and log an error when
 * the call returns 0. getLastErrorCode is static and needs no file.
 */
package nl.ixvodex.util;

import java.awt.Window;
import java.io.File;

import org.apache.log4j.Logger;

public class HtmlWinHelp implements Help {
    private static final Logger log = Logger.getLogger(HtmlWinHelp.class);
    private static final int HH_CLOSE_ALL = 18;
    private static final int HH_GET_WIN_HANDLE = 6;
    private static final int HH_GET_WIN_TYPE = 5;
    private static final int HH_DISPLAY_TEXT_POPUP = 14;
    private static final int HH_SET_WIN_TYPE = 4;
    private static final int HH_DISPLAY_TOPIC = 0x0000;
    private static final int HH_HELP_CONTEXT = 15; /* Display mapped numeric value in dwData */
    private static final int HH_TP_HELP_CONTEXTMENU = 0x0010;
    private static final int HH_TP_HELP_WM_HELP = 0x0011;
    private static final int HH_ALINK_LOOKUP = 19;
    private static final int HH_KEYWORD_LOOKUP = 13;
    private static final int HH_DISPLAY_INDEX = 2;
    private static final int HH_DISPLAY_SEARCH = 3;
    private static final int HH_DISPLAY_TOC = 1;
    private static final int HH_GET_LAST_ERROR = 20;
    private static final int HH_SYNC = 9;
    private static final int HH_INITIALIZE = 28;
    private static final int HH_PRETRANSLATEMESSAGE = 253;
    private static final int HH_UNINITIALIZE = 29;
    /**
     * Bound once for the class, so every instance shares this one native handle.
     */
    private static final NativeFunction dll_htmlHelp = new NativeFunction("hhctrl.ocx", "HtmlHelpA");

    /**
     * Boxes the handle and command as Integer to pass them as native arguments. dwData goes
     * through unchanged, and callers treat a result of 0 as failure.
     */
    private static int winHelp(int hWnd, String lpHelpFile, int wCommand, Object dwData) {
        return dll_htmlHelp.invokeInt(new Integer(hWnd), lpHelpFile, new Integer(wCommand), dwData);
    }

    private final File file;

    public HtmlWinHelp(String path) {
        this(new File(path));
    }

    public HtmlWinHelp(File file) {
        this.file = file;
    }

    @Override
    public void showTopic(Window window, int topicIntId, String topicStringId) {
		// A null window passes handle 0 instead of asking WindowUtils for one.
		int hWnd = window == null ? 0 : WindowUtils.getHWnd(window);
        // HH_HELP_CONTEXT looks up the topic by its numeric id, so topicStringId is ignored here.
        int res = winHelp(hWnd, file.getPath(), HH_HELP_CONTEXT, new Integer(topicIntId));
        if (res == 0) log.error("HtmlWinHelp.Error: Can not display topic " + topicIntId + " in " + file);
    }
    
    public static int getLastErrorCode() {
		// three ints, the first one holding the structure size in bytes
		int[] dwData = new int[3];
		dwData[0] = 12;
    	// The call's return value is dropped. The method then reads dwData[1], so it relies on the
    	// call writing the error code into the array.
    	winHelp(0, null, HH_GET_LAST_ERROR, dwData);
    	return dwData[1];
    }

    @Override
    public void showTableOfContents(Window window) {
		int hWnd = window == null ? 0 : WindowUtils.getHWnd(window);
        // Showing the contents needs no extra data, so dwData is null.
        int res = winHelp(hWnd, file.getPath(), HH_DISPLAY_TOC, null);
        if (res == 0) log.error("HtmlWinHelp.Error: Can not display table of contents of " + file);
    }
}
