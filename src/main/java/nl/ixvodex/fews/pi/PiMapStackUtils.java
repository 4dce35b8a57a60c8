package nl.ixvodex.fews.pi;

import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.util.FastDateFormat;

/**
 * File names of the grids of a map stack. A pattern names the grids through question marks that
 * are replaced by the 1-based grid number, zero padded, skipping other characters: for the third
 * grid "rain????.???" becomes "rain0000.003" and "rain.???" becomes "rain.003". A date time pattern
 * between single quotes, as in "rain'yyyyMMddHH'.asc", is replaced by the grid's time.
 */
public final class PiMapStackUtils {

    private PiMapStackUtils() {
    }

    /**
     * Gives the file name of grid timeIndex of times, resolving a quoted date time pattern with
     * times[timeIndex] in the given time zone and question marks with the grid number.
     */
    public static String replacePattern(String pattern, int timeIndex, long[] times, TimeZone timeZone) {
        int start = pattern.indexOf('\'');
        int end = start == -1 ? -1 : pattern.indexOf('\'', start + 1);
        if (end == -1) return replacePattern(pattern, timeIndex, times.length);
        String datePattern = pattern.substring(start + 1, end);
        FastDateFormat dateFormat = FastDateFormat.getInstance(datePattern, timeZone, Locale.US, null);
        return pattern.substring(0, start) + dateFormat.format(times[timeIndex]) + pattern.substring(end + 1);
    }

    /**
     * Gives the file name of grid timeIndex of timeCount grids. A pattern without question marks is
     * returned as is; there is only one file then.
     */
    public static String replacePattern(String pattern, int timeIndex, int timeCount) {
        if (pattern.indexOf('?') == -1) return pattern;
        char[] chars = pattern.toCharArray();
        int number = timeIndex + 1;
        for (int i = chars.length - 1; i >= 0; i--) {
            if (chars[i] != '?') continue;
            chars[i] = (char) ('0' + number % 10);
            number /= 10;
        }
        if (number != 0) throw new IllegalArgumentException("Grid number " + (timeIndex + 1) + " of " + timeCount + " does not fit in pattern " + pattern);
        return new String(chars);
    }
}
