/*
 * Turns plain text into simple line-preserving HTML and back, and lays template markup over plain
 * text. getMultiLineHtmlText escapes the text and wraps each line. toPlain strips the wrapper, the
 * entities and a fixed set of tags. mergeHtml walks a template in step with plain text.
 */
package nl.ixvodex.util;

public final class HtmlUtils {
    private HtmlUtils() {
    }

    /**
     * Escapes the text and puts each line in NOBR so it does not wrap. Lines are joined with BR,
     * e.g. "a<b\nc" gives <html><NOBR>a&lt;b</NOBR><BR><NOBR>c</NOBR></html>.
     */
    public static String getMultiLineHtmlText(String value) {
        if (value.isEmpty()) return "<html></html>";

        // HTML chars need to be put in HTML-entities
        value = TextUtils.replaceAll(value, "&", "&amp;");
        // The & replacement runs first, because otherwise the & in &lt; and &gt; would be escaped
        // a second time.
        value = TextUtils.replaceAll(value, "<", "&lt;");
        value = TextUtils.replaceAll(value, ">", "&gt;");

        final String[] lines = TextUtils.split(value, '\n');
        final StringBuilder htmlBuilder = new StringBuilder(
                value.length() + lines.length * "<BR>".length() + "<html></html>".length());

        htmlBuilder.append("<html>");
        for (int i = 0; i < lines.length - 1; i++) {
            htmlBuilder.append("<NOBR>");
            htmlBuilder.append(lines[i]);
            htmlBuilder.append("</NOBR>");
            htmlBuilder.append("<BR>");
        }
        // The last line gets no trailing BR, so n lines give n-1 BR tags.
        htmlBuilder.append("<NOBR>" + lines[lines.length - 1] + "</NOBR>");
        htmlBuilder.append("</html>");

        return htmlBuilder.toString();
    }

    public static String toPlain(String html) {
        if (!html.startsWith("<html>")) throw new IllegalArgumentException("!html.startsWith(\"<html\")");
        if (!html.endsWith("</html>")) throw new IllegalArgumentException("!html.endsWith(\"</html>\")");
        html = html.substring("<html>".length(), html.length() - "</html>".length());

        html = TextUtils.replaceAll(html, "&amp;", "&");
        html = TextUtils.replaceAll(html, "&lt;", "<");
        html = TextUtils.replaceAll(html, "&gt;", ">");

        // BR is removed without adding a newline, so <NOBR>a</NOBR><BR><NOBR>c</NOBR> comes back
        // as "ac".
        html = TextUtils.replaceAll(html, "<NOBR>", "");
        html = TextUtils.replaceAll(html, "</NOBR>", "");
        html = TextUtils.replaceAll(html, "<BR>", "");
        html = TextUtils.replaceAll(html, "<font color=\"blue\">", "");
        html = TextUtils.replaceAll(html, "</font>", "");
        html = TextUtils.replaceAll(html, "<b>", "");
        html = TextUtils.replaceAll(html, "</b>", "");

        return html;
    }

    /**
     * Only template characters are copied; plain only marks where newlines go. Tag text uses up no
     * plain character, while each other character or entity uses up one. When the plain character
     * at that position is a newline, BR is added first. With plain "a\nb" and template
     * "<b>ab</b>", the result is "<b>a<BR>b</b>". If plain is shorter than this walk, it throws
     * StringIndexOutOfBoundsException.
     */
    public static String mergeHtml(String plain, String htmlTemplate) {
        boolean intag = false;
        int i = 0;
        int pi = 0;
        final StringBuilder buf = new StringBuilder(htmlTemplate.length());
        final int length = htmlTemplate.length();
        while (i < length) {
            final char c = htmlTemplate.charAt(i);

            if (c == '<') {
                intag = true;
                buf.append('<');
                i++;
            } else if (c == '>') {
                intag = false;
                buf.append('>');
                i++;
            } else if (intag) {
                buf.append(c);
                i++;
            } else if (c == '&') {
                if (plain.charAt(pi) == '\n') {
                    buf.append("<BR>");
                    pi++;
                }
                // An entity such as &lt; is copied up to and including its semicolon, or to the
                // end if none follows, and counts as one plain character.
                int end = htmlTemplate.indexOf(';', i);
                end = end < 0 ? length : end + 1;
                buf.append(htmlTemplate, i, end);
                i = end;
                pi++;
            } else {
                if (plain.charAt(pi) == '\n') {
                    buf.append("<BR>");
                    pi++;
                }
                buf.append(c);
                i++;
                pi++;
            }
        }

        return buf.toString();
    }
}
