/*
 * Shows tool tip text as HTML in a read-only text pane inside a scroll pane, so long tips can
 * scroll and links can be clicked. setTipText turns plain text into multi-line HTML and forces a
 * scaled font and the tool tip foreground onto the document. It then sizes the tip to the text's
 * preferred size, capped at a scaled 500 wide and 500 high. Blank text does not clear the tip at
 * once: a single-shot two second timer later clears the stored text and the owning component's
 * tool tip. Activated links open through SwingUtils.browse, and dispose stops the timer through
 * the shared Disposables.
 */
package nl.ixvodex.util.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.ToolTipUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTMLDocument;

import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Disposables;
import nl.ixvodex.util.HtmlUtils;
import nl.ixvodex.util.TextUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class HyperlinkToolTip extends JToolTip implements Disposable {
    private static final Logger log = LogManager.getLogger();
    private final Disposables disposables = new Disposables();
    private final JScrollPane scrollPane;
    private final JTextPane textPane;
    /**
     * Registering the timer with disposables means dispose stops it; the constructor makes it fire
     * only once, 2000 ms after start.
     */
    private final Timer hideToolTipTimer = disposables.add(new Timer(2000, this::hideToolTipActionListener), Timer::stop);
    /**
     * Holds the text last passed to setTipText, which getTipText returns instead of the superclass
     * value.
     */
    private String hyperTipText = null;

    /**
     * The timer callback clears the stored text and, when the tip is attached to a component, that
     * component's tool tip.
     */
    private void hideToolTipActionListener(ActionEvent e) {
        hyperTipText = null;
        final JComponent component = getComponent();
        if (component == null) return;
        component.setToolTipText(null);
    }

    /**
     * Only ACTIVATED events open a link; entered and exited events are ignored, as are links
     * without a URL.
     */
    private void hyperlinkListener(final HyperlinkEvent event) {
        if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
        final URL url = event.getURL();
        if (url == null) return;
        try {
            SwingUtils.browse(url.toURI());
        } catch (URISyntaxException e) {
            log.error("Invalid URI {}, see http://en.wikipedia.org/wiki/File_URI_scheme", url);
        }
    }

    public HyperlinkToolTip() {
        setLayout(new BorderLayout());

        textPane = new JTextPane();
        textPane.setEditorKit(new HtmlEditorToolKitPlus());
        textPane.setContentType("text/html");
        textPane.setEditable(false);

        hideToolTipTimer.setRepeats(false);

        textPane.setFont(UIManager.getFont("ToolTip.font"));
        textPane.setBackground(UIManager.getColor("ToolTip.background"));
        textPane.setForeground(UIManager.getColor("ToolTip.foreground"));
        textPane.addHyperlinkListener(this::hyperlinkListener);
        textPane.setBorder(BorderFactory.createCompoundBorder(textPane.getBorder(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        scrollPane = new JScrollPane(textPane);
        textPane.setBorder(null);
        // The look-and-feel tool tip border goes on the scroll pane, not on the text pane.
        LookAndFeel.installBorder(scrollPane, "ToolTip.border");
        add(scrollPane);
    }

    /**
     * The timer starts only if it is not already counting, so repeated calls keep the first
     * deadline instead of pushing it back.
     */
    public void hideToolTipSoon() {
        if (hideToolTipTimer.isRunning()) return;
        hideToolTipTimer.start();
    }

    @Override
    public void setTipText(final String tipText) {
        hyperTipText = tipText;

        // Blank text such as "  " is still stored, but it schedules hiding instead of being
        // rendered.
        if (tipText == null || tipText.trim().isEmpty()) {
            hideToolTipSoon();
            return;
        }

        // New content cancels any pending hide.
        hideToolTipTimer.stop();

        // Text that starts with <html> in any case is used as is; other text is converted to
        // multi-line HTML.
        String html = TextUtils.startsWithIgnoreCase(tipText, "<html>") ? tipText : HtmlUtils.getMultiLineHtmlText(tipText);
        // Chinese text gets the scaled default font, and other text a scaled 10-point font.
        final Font font = TextUtils.isChinese(tipText) ? SwingUtils.getScaledDefaultFont() : SwingUtils.getScaledFont(10.0F);

        // Each call builds a fresh document whose getFont keeps only the style (bold, italic) from
        // the HTML and takes the family and size from the chosen font.
        HTMLDocument doc = new HTMLDocument() {
            @Override
            public Font getFont(final AttributeSet attrs) {
                Font plainFont = super.getFont(attrs);
                return font.deriveFont(plainFont.getStyle());
            }
        };

        textPane.setDocument(doc);
        textPane.setText(html);
        textPane.setCaretPosition(0);

        // Merges the tool tip foreground over the text, so colours set in the HTML give way to the
        // look-and-feel colour.
        AttributeSet attributes = StyleContext.getDefaultStyleContext().addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, textPane.getForeground());
        doc.setCharacterAttributes(0, html.length(), attributes, false);

        // The pane is detached and set to 1000 by 1000 so its preferred size is worked out for the
        // new text at that width rather than the previous tip's size; it is then put back.
        scrollPane.setViewportView(null);
        textPane.setSize(1000, 1000); // reset size of textpane;
        Dimension size = textPane.getPreferredSize();
        scrollPane.setViewportView(textPane);

        // Keep the preferred calculated size, but limit it to 500 (width scaled)
        setPreferredSize(new Dimension(Math.min(SwingUtils.scale(500), size.width), Math.min(500, size.height)));
    }

    @Override
    public String getTipText() {
        return hyperTipText;
    }

    @Override
    public void updateUI() {
        setUI(null);
    }

    @Override
    public ToolTipUI getUI() {
        return null;
    }

    @Override
    public void dispose() {
        disposables.dispose();
    }

    /**
     * Returns true when the content overflows in either direction or the stored text was given as
     * HTML.
     */
    public boolean isScrollBarVisibleOrContainsHtml() {
        return scrollPane.getVerticalScrollBar().isVisible() || scrollPane.getHorizontalScrollBar().isVisible()
                || hyperTipText != null && TextUtils.startsWithIgnoreCase(hyperTipText, "<html>");
    }
}
