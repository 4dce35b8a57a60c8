package nl.ixvodex.fews.system.data.dac.util;

import java.util.ArrayList;

/**
 * Text helpers for the DAC bootstrap classes, which must not depend on the rest of the library.
 */
public class TextUtils
{

    private TextUtils()
    {
    }

    /**
     * Splits at every separator; empty parts are kept, so "a;;b" gives "a", "", "b".
     */
    public static String[] split(String text, char separator)
    {
        ArrayList<String> res = new ArrayList<String>();
        int start = 0;
        for(int i = text.indexOf(separator); i != -1; i = text.indexOf(separator, start))
        {
            res.add(text.substring(start, i));
            start = i + 1;
        }
        res.add(text.substring(start));
        return res.toArray(new String[res.size()]);
    }

    public static boolean endsWithIgnoreCase(String text, String suffix)
    {
        return text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static String join(Object[] items, char separator)
    {
        StringBuilder res = new StringBuilder();
        for(int i = 0; i < items.length; i++)
        {
            if(i > 0) res.append(separator);
            res.append(items[i]);
        }
        return res.toString();
    }
}
