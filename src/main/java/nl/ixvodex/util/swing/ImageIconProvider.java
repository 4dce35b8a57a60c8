/*
 * Supplies an image icon. NONE is a shared placeholder that returns null, reports isNone as true
 * and prints as "NONE".
 */
package nl.ixvodex.util.swing;

import javax.swing.ImageIcon;

import nl.ixvodex.util.NotNone;

public interface ImageIconProvider extends NotNone
{
  static ImageIconProvider NONE = new ImageIconProvider()
  {
    public ImageIcon getImageIcon()
    {
      return null;
    }

    public String toString()
    {
      return "NONE";
    }

    public boolean isNone()
    {
      return true;
    }
  };

  ImageIcon getImageIcon();
}
