package nl.ixvodex.util;

import java.awt.Window;

/**
 * A help system that can show a topic and the table of contents, owned by a window (null for no
 * owner).
 */
public interface Help {

    void showTopic(Window window, int topicIntId, String topicStringId);

    void showTableOfContents(Window window);
}
