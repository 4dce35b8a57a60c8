/*
 * Extends the HTML editor kit so that img elements become image views that load their pictures
 * synchronously, finishing loading before layout rather than in the background. All other elements
 * go to the standard HTML factory.
 */
package nl.ixvodex.util.swing;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

public class HtmlEditorToolKitPlus extends HTMLEditorKit
{

  public ViewFactory getViewFactory()
  {
    return defaultFactory;
  }

  /**
   * One static factory is shared by every instance of the kit.
   */
  private static final ViewFactory defaultFactory = new HTMLFactory() {

    public View create(Element elem)
    {
      Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
      if (o instanceof HTML.Tag)
      {
        HTML.Tag kind = (HTML.Tag)o;
        if (kind == HTML.Tag.IMG)
        {
          ImageView iv = new ImageView(elem);
          iv.setLoadsSynchronously(true);
          return iv;
        }
      }
      return super.create(elem);
    }
  };

}
