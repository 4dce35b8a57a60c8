package nl.ixvodex.util;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/* Example Pattern: "MM/dd/yyyy HH:mm:ss:SSS z" */
public class FastDateFormat extends SimpleDateFormat implements Duplicable<FastDateFormat>, MemorySizeProvider {
  public static final Clasz<FastDateFormat> clasz = Clasz.get(FastDateFormat.class);

  private static final DateFormatSymbols UNMODIFIABLE_US_DATE_FORMAT_SYMBOLS = new DateFormatSymbols(Locale.US) {
    public DateFormatSymbols clone() { return this; }
    public void setEras(String[] newEras) { throw new UnsupportedOperationException(); }
    public void setMonths(String[] newMonths) { throw new UnsupportedOperationException(); }
    public void setShortMonths(String[] newShortMonths) { throw new UnsupportedOperationException(); }
    public void setWeekdays(String[] newWeekdays) { throw new UnsupportedOperationException(); }
    public void setShortWeekdays(String[] newShortWeekdays) { throw new UnsupportedOperationException(); }
    public void setAmPmStrings(String[] newAmpms) { throw new UnsupportedOperationException(); }
    public void setZoneStrings(String[][] newZoneStrings) { throw new UnsupportedOperationException(); }
    public void setLocalPatternChars(String newLocalPatternChars) { throw new UnsupportedOperationException(); }
  };

  private String pattern;
  private String datePattern;
  private final Locale locale;
  private String timePattern;
  private String literalsConvertedToNullCharPattern;
  private int[] questionMarkPositions = null;
  private String lowerCaseLiteralsPattern = null;

  private boolean containsDayPart = false;
  private boolean containsKPart = false;
  private boolean containsHoursPart = false;
  private boolean containsMinutePart = false;
  private boolean containsSecondsPart = false;
  private boolean containsMillisPart = false;

  private int yearPos = -1;
  private int monthPos = -1;
  private int dayPos = -1;
  private int hourPos = -1;
  private int minutePos = -1;
  private int secondPos = -1;
  private int millisPos = -1;

  private int[] patternFastFieldTypes = null;
  private int[] unrecognizedRegions = null;

  private char[] newText = null;
  private char[] previousText = null;
  private long previousCalendarTime = Long.MIN_VALUE;
  private final boolean[] changedCharFieldTypes = new boolean[Calendar.FIELD_COUNT];
  private final int[] previousFields = new int[Calendar.FIELD_COUNT];
  private int[] slowFields;
  private boolean dynamicLengthPattern = false;
  private boolean ignoreCaseLiterals = false;
  private boolean wasParseFast = false;

  private String[] dayPartNames = null;

  private final StringBuffer stringBuffer = new StringBuffer(16);
  private final FieldPosition fieldPosition = new FieldPosition(0);
  private final Date date = new Date(0L);

  public static FastDateFormat getInstance(final String datePattern, final String timePattern, TimeZone timeZone,
                                           final Locale locale, FastDateFormat instanceToBeChanged) {
    if (instanceToBeChanged != null && instanceToBeChanged.locale == locale) {
      instanceToBeChanged.setTimeZone(timeZone);
      instanceToBeChanged.applyPattern(datePattern, timePattern);
      return instanceToBeChanged;
    }
    return locale == Locale.US ? new FastDateFormat(datePattern, timePattern, timeZone) :
        new FastDateFormat(datePattern, timePattern, timeZone, locale);
  }

  public static FastDateFormat getInstance(final String pattern, TimeZone timeZone,
                                           final Locale locale, FastDateFormat instanceToBeChanged) {
    if (instanceToBeChanged != null && instanceToBeChanged.locale == locale) {
      instanceToBeChanged.setTimeZone(timeZone);
      instanceToBeChanged.applyPattern(pattern);
      return instanceToBeChanged;
    }
    return locale == Locale.US ? new FastDateFormat(pattern, timeZone) :
        new FastDateFormat(pattern, timeZone, locale);
  }

  protected FastDateFormat(final String pattern, TimeZone timeZone, final Locale locale) {
    super(quoteSpecialPatternChars(pattern), locale);
    this.pattern = pattern;
    this.locale = locale;
    datePattern = null;
    timePattern = null;
    removeDotsInShortNames();
    initPattern();
    initCalendar(timeZone, locale);
  }

  protected FastDateFormat(final String pattern, TimeZone timeZone) {
    super(quoteSpecialPatternChars(pattern), UNMODIFIABLE_US_DATE_FORMAT_SYMBOLS);
    this.pattern = pattern;
    locale = Locale.US;
    datePattern = null;
    timePattern = null;
    removeDotsInShortNames();
    initPattern();
    initCalendar(timeZone, locale);
  }

  private FastDateFormat(final String datePattern, final String timePattern, TimeZone timeZone, final Locale locale) {
    super(quoteSpecialPatternChars(datePattern + " " + timePattern), locale);
    Arguments.require.notNull(datePattern).notNull(timePattern);
    this.pattern = datePattern + " " + timePattern;
    this.datePattern = datePattern;
    this.timePattern = timePattern;
    this.locale = locale;
    removeDotsInShortNames();
    initPattern();
    initCalendar(timeZone, locale);
  }

  private FastDateFormat(final String datePattern, final String timePattern, TimeZone timeZone) {
    super(quoteSpecialPatternChars(datePattern + " " + timePattern), UNMODIFIABLE_US_DATE_FORMAT_SYMBOLS);
    Arguments.require.notNull(datePattern).notNull(timePattern);
    this.pattern = datePattern + " " + timePattern;
    this.datePattern = datePattern;
    this.timePattern = timePattern;
    locale = Locale.US;
    removeDotsInShortNames();
    initPattern();
    initCalendar(timeZone, locale);
  }

  private void removeDotsInShortNames() {
    if (!locale.getLanguage().equals("de") && !locale.getLanguage().equals("nl") && !locale.getLanguage().equals("es"))
      return;
    DateFormatSymbols dateFormatSymbols = getDateFormatSymbols();

    String[] shortMonths = dateFormatSymbols.getShortMonths();
    removeDotsInShortNames(shortMonths);
    dateFormatSymbols.setShortMonths(shortMonths);

    String[] shortWeekdays = dateFormatSymbols.getShortWeekdays();
    removeDotsInShortNames(shortWeekdays);
    dateFormatSymbols.setShortWeekdays(shortWeekdays);

    setDateFormatSymbols(dateFormatSymbols);
  }

  private static void removeDotsInShortNames(String[] shortMonths) {
    for (int i = 0; i < shortMonths.length; i++) {
      String s = shortMonths[i];
      if (!s.isEmpty() && (s.charAt(s.length()-1) == '.' || s.length() > 3))
        shortMonths[i] = s.substring(0, Math.min(s.length() - 1, 3));
    }
  }

  private void initCalendar(TimeZone timeZone, Locale locale) {
    FastGregorianCalendar calendar = new FastGregorianCalendar(timeZone, locale);
    calendar.clear();
    calendar.setMaximumHourOfDay(containsKPart ? 23 : 24);
    this.calendar = calendar;
  }

  public final void applyPattern(final String pattern) {
    Arguments.require.notNullAndNotEmpty(pattern);
    if (TextUtils.equals(this.pattern, pattern))
      return;
    this.pattern = pattern;
    datePattern = null;
    timePattern = null;
    previousCalendarTime = Long.MIN_VALUE;
    initPattern();
    super.applyPattern(getSuperPattern());
  }

  public final void applyPattern(final String datePattern, final String timePattern) {
    Arguments.require.notNull(datePattern).notNull(timePattern);
    if (TextUtils.equals(this.datePattern, datePattern) && TextUtils.equals(this.timePattern, timePattern))
      return;
    this.datePattern = datePattern;
    this.timePattern = timePattern;
    this.pattern = datePattern + " " + timePattern;
    previousCalendarTime = Long.MIN_VALUE;
    initPattern();
    super.applyPattern(getSuperPattern());
  }

  public final void setTimeZone(TimeZone timeZone) {
    if (ObjectUtils.equals(getTimeZone(), timeZone))
      return;
    IntArrayUtils.clear(previousFields);
    previousCalendarTime = Long.MIN_VALUE;
    CharArrayUtils.fill(previousText, 0, previousText.length, '\u0000');
    super.setTimeZone(timeZone);
  }

  /**
   * we replace pppp with 'pppp' since in SimpleDateFormat it isn't a valid
   * output and SimpleDateFormat.format only leaves literals unformatted
   */
  private static String quoteSpecialPatternChars(final String pattern) {
    return TextUtils.replaceAll(pattern, "pppp", "'pppp'");
  }

  private String getSuperPattern() {
    String superPattern = ignoreCaseLiterals ? lowerCaseLiteralsPattern : pattern;
    return containsDayPart ? quoteSpecialPatternChars(superPattern) : superPattern;
  }

  public final String toPattern() {
    return pattern;
  }

  public final Locale getLocale() {
    return locale;
  }

  public final boolean isIgnoreCaseLiterals() {
    return ignoreCaseLiterals;
  }

  public final void setIgnoreCaseLiterals(boolean ignoreCaseLiterals) {
    if (this.ignoreCaseLiterals == ignoreCaseLiterals)
      return;
    this.ignoreCaseLiterals = ignoreCaseLiterals;
    previousCalendarTime = Long.MIN_VALUE;
    initPattern();
    super.applyPattern(getSuperPattern());
  }

  public String format(long timeMillis) {
    if (timeMillis == Long.MIN_VALUE && SystemUtils.isUnitTestRunning()) {
      SimpleDateFormat sdf = new SimpleDateFormat(pattern, getCalendar().getLocale());
      sdf.setTimeZone(getTimeZone());
      return sdf.format(new Date(Long.MIN_VALUE));
    }
    Arguments.require.notEquals(Long.MIN_VALUE, timeMillis);
    calendar.setTimeInMillis(timeMillis);
    if (containsKPart && DateUtils.isMidnight(calendar)) {
      calendar.add(Calendar.DAY_OF_MONTH, -1);
      timeMillis = calendar.getTimeInMillis();
    }

    if (dynamicLengthPattern) {
      String formatted = superFormat(timeMillis);
      return containsDayPart ? TextUtils.replaceAll(formatted, "pppp", getDayPartName()) : formatted;
    }
    if (previousCalendarTime == Long.MIN_VALUE)
      return formatSlow(timeMillis);

    calendar.setTimeInMillis(timeMillis);
    if (isSlowFieldChanged())
      return formatSlow(timeMillis);

    return formatFast();
  }

  public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
    pos.setBeginIndex(0);
    pos.setEndIndex(0);
    toAppendTo.append(format(date.getTime()));
    return toAppendTo;
  }

  private String getDayPartName() {
    if (dayPartNames == null)
      initDayPartNames();
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int dayPart = hour / 6;
    return dayPartNames[dayPart];
  }

  private String formatSlow(long timeMillis) {
    String formatted = superFormat(timeMillis);
    if (formatted.length() == previousText.length) {
      formatted.getChars(0, formatted.length(), previousText, 0);
      copyFieldsToPreviousFields();
      previousCalendarTime = timeMillis;
    } else {
      previousCalendarTime = Long.MIN_VALUE;
    }

    if (containsDayPart)
      return TextUtils.replaceAll(formatted, "pppp", getDayPartName());
    if (containsKPart) {
      formatUnsignedIntFast(previousText, hourPos, 2, getField(Calendar.HOUR_OF_DAY));
      return new String(previousText);
    }
    return formatted;
  }

  private String superFormat(long timeMillis) {
    fieldPosition.setBeginIndex(0);
    fieldPosition.setEndIndex(0);
    stringBuffer.setLength(0);
    if (containsKPart) {
      calendar.setTimeInMillis(timeMillis);
      if (!DateUtils.isMidnight(calendar)) {
        FastGregorianCalendar calendar = ((FastGregorianCalendar)this.calendar);
        calendar.setMaximumHourOfDay(-1);
        try {
          date.setTime(timeMillis);
          return super.format(date, stringBuffer, fieldPosition).toString();
        } finally {
          calendar.setMaximumHourOfDay(23);
        }
      }
    }
    date.setTime(timeMillis);
    return super.format(date, stringBuffer, fieldPosition).toString();
  }

  private String formatFast() {
    formatFieldFast(Calendar.YEAR, yearPos, 4);
    formatFieldFast(Calendar.MONTH, monthPos, 2);
    formatFieldFast(Calendar.DATE, dayPos, 2);
    formatFieldFast(Calendar.MINUTE, minutePos, 2);
    formatFieldFast(Calendar.HOUR_OF_DAY, hourPos, 2);
    formatFieldFast(Calendar.SECOND, secondPos, 2);
    formatFieldFast(Calendar.MILLISECOND, millisPos, 3);
    previousCalendarTime = calendar.getTimeInMillis();
    String formatted = new String(previousText);
    return containsDayPart ? TextUtils.replaceAll(formatted, "pppp", getDayPartName()) : formatted;
  }

  private void formatFieldFast(int calendarField, int pos, int numDigits) {
    if (pos == -1)
      return;
    int value = getField(calendarField);
    if (previousFields[calendarField] == value)
      return;
    previousFields[calendarField] = value;
    formatUnsignedIntFast(previousText, pos, numDigits, value);
  }

  private int getField(int field) {
    Calendar calendar = this.calendar;
    int value = calendar.get(field);
    if (field == Calendar.MONTH)
      return value + 1;
    if (field == Calendar.HOUR_OF_DAY && containsKPart) {
      if (DateUtils.isMidnight(calendar))
        return 24;
      if (isStartOfSummerTime())
        return value - 1;
      if (isStartOfWinterTime())
        return value + 1;
    }
    return value;
  }

  private boolean isStartOfWinterTime() {
    TimeZone timeZone = calendar.getTimeZone();
    if (!timeZone.useDaylightTime())
      return false; // Never go to winter time
    if (!DateUtils.isOnTheHour(calendar))
      return false;
    long timeMillis = calendar.getTimeInMillis();
    date.setTime(timeMillis);
    if (timeZone.inDaylightTime(date))
      return false; // We are still in daylight time
    date.setTime(timeMillis - TimeUnit.HOUR_MILLIS);
    return timeZone.inDaylightTime(date);
  }

  private boolean isStartOfSummerTime() {
    TimeZone timeZone = calendar.getTimeZone();
    if (!timeZone.useDaylightTime())
      return false; // Never go to summer time
    if (!DateUtils.isOnTheHour(calendar))
      return false;
    long timeMillis = calendar.getTimeInMillis();
    date.setTime(timeMillis);
    if (!timeZone.inDaylightTime(date))
      return false; // We are not in daylight time
    date.setTime(timeMillis - TimeUnit.HOUR_MILLIS);
    return !timeZone.inDaylightTime(date);
  }

  public final Object parseObject(String text, ParsePosition pos) {
    try {
      Date date = parse(text);
      pos.setIndex(text.length());
      return date;
    } catch (ParseException e) {
      pos.setErrorIndex(0);
      return null;
    }
  }

  public final Date parse(String text) throws ParseException {
    long millis = parseToMillis(text);
    return new Date(millis);
  }

  public final long parseToMillis(String inputString) throws ParseException {
    if (!dynamicLengthPattern && inputString.length() == literalsConvertedToNullCharPattern.length()) {
      inputString.getChars(0, inputString.length(), newText, 0);
      long result = parse();
      if (is2400()) { // use the hour 24 trick and jump 1 day
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
      }
      return result;
    }
    String fixedText = insertQuestionMarks(ignoreCaseLiterals ? inputString.toLowerCase() : inputString);
    try {
      resetTimeFields();
      previousCalendarTime = Long.MIN_VALUE;
      return super.parse(fixedText).getTime();
    } catch (ParseException e) {
      throw new ParseException(" Unparsable date: \"" + inputString + "\" using pattern \"" + pattern + "\"", e.getErrorOffset());
    }
  }

  private boolean is2400() {
    if (!containsKPart)
      return false;
    if (!DateUtils.isMidnight(calendar))
      return false;
    if (newText[hourPos] != '2')
      return false;
    return newText[hourPos + 1] == '4';
  }

  public final long parseToMillis(byte[] bytes, int offset, int length) throws ParseException {
    if (!dynamicLengthPattern && length == literalsConvertedToNullCharPattern.length()) {
      // Note: no implicit calls in here
      int b = offset;
      int n = 0;
      char[] dst = newText;
      while (n < length)
        dst[n++] = (char)bytes[b++];
      return parse();
    }
    String inputString = new String(bytes, offset, length);
    String fixedText = insertQuestionMarks(ignoreCaseLiterals ? inputString.toLowerCase() : inputString);
    try {
      resetTimeFields();
      previousCalendarTime = Long.MIN_VALUE;
      return super.parse(fixedText).getTime();
    } catch (ParseException e) {
      throw new ParseException(" Unparsable date: \"" + inputString + "\" using pattern \"" + pattern + "\"", e.getErrorOffset());
    }
  }

  private String insertQuestionMarks(String text) {
    if (questionMarkPositions.length == 0)
      return text;
    char[] chars = text.toCharArray();
    for (int index : questionMarkPositions) {
      if (index >= chars.length)
        break;
      chars[index] = '?';
    }
    return new String(chars);
  }

  public final long parseToMillis(String datePart, String timePart) throws ParseException {
    if (!dynamicLengthPattern && datePart.length()+timePart.length()+1 == literalsConvertedToNullCharPattern.length()) {
      datePart.getChars(0, datePart.length(), newText, 0);
      newText[datePart.length()] = ' ';
      timePart.getChars(0, timePart.length(), newText, datePart.length()+1);
      return parse();
    }
    return parseToMillis(datePart + " " + timePart);
  }

  private long parse() throws ParseException {
    assert !dynamicLengthPattern;
    if (isUnrecognizedRegionChanged() || previousCalendarTime == Long.MIN_VALUE)
      return parseSlow();

    try {
      return parseFast();
    } catch (Exception ignored) {
      previousCalendarTime = Long.MIN_VALUE;
      return parseSlow();// makes sure exception gets thrown in parseSlow again
    }
  }

  private long parseSlow() throws ParseException {
    boolean gotMidnightTrick = false;
    if (containsKPart && parseUnsignedIntFast(newText, hourPos, 2) == 0) {
      boolean minutesNonZero = parseUnsignedIntFast(newText, minutePos, 2) != 0;
      if (minutesNonZero || parseUnsignedIntFast(newText, secondPos, 2) != 0) {
        newText[hourPos] = '2';
        newText[hourPos+1] = '4';
        gotMidnightTrick = true;
      }
    }
    String inputString = new String(newText);
    String fixedText = insertQuestionMarks(ignoreCaseLiterals ? inputString.toLowerCase() : inputString);
    long result;
    try {
      resetTimeFields();
      result = super.parse(fixedText).getTime();
      previousCalendarTime = result;
    } catch (ParseException e) {
      throw new ParseException(" Unparsable date: \"" + inputString + "\" using pattern \"" + pattern + "\"", e.getErrorOffset());
    }
    if (gotMidnightTrick) {
      newText[hourPos] = '0';
      newText[hourPos+1] = '0';
    }
    copyFieldsToPreviousFields();
    copyToPreviousText(0, newText.length);
    return result;
  }

  private long parseFast() throws ParseException {
    wasParseFast = false;
    calendar.setTimeInMillis(previousCalendarTime);
    resetTimeFields();
    detectChanges();
    if (changedCharFieldTypes[Calendar.YEAR])
      parseFieldFast(Calendar.YEAR, yearPos, 4);
    if (changedCharFieldTypes[Calendar.MONTH])
      parseFieldFast(Calendar.MONTH, monthPos, 2);
    if (changedCharFieldTypes[Calendar.DATE])
      parseFieldFast(Calendar.DATE, dayPos, 2);
    if (changedCharFieldTypes[Calendar.MINUTE])
      parseFieldFast(Calendar.MINUTE, minutePos, 2);
    if (changedCharFieldTypes[Calendar.HOUR_OF_DAY])
      parseFieldFast(Calendar.HOUR_OF_DAY, hourPos, 2);
    if (changedCharFieldTypes[Calendar.SECOND])
      parseFieldFast(Calendar.SECOND, secondPos, 2);
    if (changedCharFieldTypes[Calendar.MILLISECOND])
      parseFieldFast(Calendar.MILLISECOND, millisPos, 3);
    previousCalendarTime = calendar.getTimeInMillis();
    wasParseFast = true;
    return previousCalendarTime;
  }

  public final boolean wasParseFast() {
    return wasParseFast;
  }

  private void detectChanges() {
    char[] previousText = this.previousText, newText = this.newText;
    int length = patternFastFieldTypes.length;
    for (int i = 0; i < length; i++)
      if (previousText[i] != newText[i]) {
        int fieldType = patternFastFieldTypes[i];
        if (fieldType != -1)
          changedCharFieldTypes[fieldType] = true;
      }
  }

  private void parseFieldFast(int field, final int pos, int length) throws ParseException {
    if (pos == -1)
      return;
    int value = parseUnsignedIntFast(newText, pos, length);
    if ((value == 24 || value == 0) && field == Calendar.HOUR_OF_DAY && containsKPart) {
      calendar.set(field, 0);
      if ((value == 24) != DateUtils.isMidnight(calendar))
        throw new ParseException("", pos);
    } else if (field == Calendar.MONTH)
      calendar.set(field, value - 1);
    else
      calendar.set(field, value);

    previousFields[field] = value;
    copyToPreviousText(pos, length);
    changedCharFieldTypes[field] = false;
  }

  private void copyFieldsToPreviousFields() {
    int[] previousFields = this.previousFields;
    for (int i = 0; i < previousFields.length; i++)
      previousFields[i] = getField(i);
  }

  private void copyToPreviousText(int pos, int length) {
    char[] previousText = this.previousText, newText = this.newText;
    int end = pos + length;
    for (int i = pos; i < end; i++)
      previousText[i] = newText[i];
  }

  private boolean isUnrecognizedRegionChanged() {
    int[] regions = this.unrecognizedRegions;
    char[] previousText = this.previousText, newText = this.newText;
    for (int position : regions)
      if (previousText[position] != newText[position])
        return true;
    return false;
  }

  private boolean isSlowFieldChanged() {
    int[] previousFields = this.previousFields;
    for (int slowField : slowFields)
      if (previousFields[slowField] != getField(slowField))
        return true;
    return false;
  }

  private void initPattern() {
    initQuotelessPatternAndQuestionMarkPositions();
    String pattern = literalsConvertedToNullCharPattern;
    if (pattern.contains("Y"))
      throw new RuntimeException("Config.Error: Date pattern contains 'Y' which is not supported due to " +
          "undesired and unpredictable results. Please replace with lower case 'y'");
    containsDayPart = pattern.contains("pppp");
    initCharFieldTypes();
    previousText = new char[pattern.length()];
    newText = new char[pattern.length()];
    initLowerCaseLiteralsPattern();
    initPatternPos();
    initUnrecognizedPatternChars();
    slowFields = getSlowFields();
    initDynamicPattern();
    containsKPart = pattern.contains("kk");
    containsHoursPart = containsKPart || pattern.indexOf('h') != -1 || pattern.indexOf('H') != -1;
    containsMinutePart = pattern.indexOf('m') != -1;
    containsSecondsPart = pattern.indexOf('s') != -1;
    containsMillisPart = pattern.indexOf('S') != -1;
  }

  private void initPatternPos() {
    yearPos = literalsConvertedToNullCharPattern.indexOf("yyyy");
    monthPos = literalsConvertedToNullCharPattern.contains("MMM") ? -1 : literalsConvertedToNullCharPattern.indexOf("MM");
    dayPos = literalsConvertedToNullCharPattern.indexOf("dd");
    hourPos = literalsConvertedToNullCharPattern.indexOf("HH");
    if (hourPos == -1)
      hourPos = literalsConvertedToNullCharPattern.indexOf("kk");
    minutePos = literalsConvertedToNullCharPattern.indexOf("mm");
    secondPos = literalsConvertedToNullCharPattern.indexOf("ss");
    millisPos = literalsConvertedToNullCharPattern.indexOf("SSS");
  }

  private void initUnrecognizedPatternChars() {
    boolean[] recognized = new boolean[literalsConvertedToNullCharPattern.length()];
    markRecognized(recognized, yearPos, 4);
    markRecognized(recognized, monthPos, 2);
    markRecognized(recognized, dayPos, 2);
    markRecognized(recognized, hourPos, 2);
    markRecognized(recognized, minutePos, 2);
    markRecognized(recognized, secondPos, 2);
    markRecognized(recognized, millisPos, 3);
    int count = 0;
    for (boolean b : recognized)
      if (!b)
        count++;
    int[] unrecognized = new int[count];
    int index = 0;
    for (int i = 0; i < recognized.length; i++)
      if (!recognized[i])
        unrecognized[index++] = i;
    unrecognizedRegions = unrecognized;
  }

  private static void markRecognized(boolean[] recognized, int pos, int length) {
    if (pos == -1)
      return;
    int end = pos + length;
    for (int i = pos; i < end; i++)
      recognized[i] = true;
  }

  private void initQuotelessPatternAndQuestionMarkPositions() {
    int countChar = TextUtils.countChar(pattern, '\'');
    if (countChar == 0) {
      literalsConvertedToNullCharPattern = pattern;
      questionMarkPositions = Clasz.ints.emptyArray();
    } else {
      char[] buffer = new char[pattern.length() - countChar];
      int[] bufferQuestionMarks = new int[pattern.length() - countChar];
      int bufferPos = 0;
      int questionMarkCount = 0;
      boolean inQuotes = false;
      for (int i = 0, n = pattern.length(); i < n; i++) {
        char ch = pattern.charAt(i);
        if (ch == '\'')
          inQuotes = !inQuotes;
        else {
          if (inQuotes && ch == '?')
            bufferQuestionMarks[questionMarkCount++] = bufferPos;
          buffer[bufferPos++] = inQuotes ? '\u0000' : ch;
        }
      }
      literalsConvertedToNullCharPattern = new String(buffer);
      questionMarkPositions = new int[questionMarkCount];
      IntArrayUtils.arraycopy(bufferQuestionMarks, 0, questionMarkPositions, 0, questionMarkCount);
    }
  }

  private void initCharFieldTypes() {
    patternFastFieldTypes = new int[literalsConvertedToNullCharPattern.length()];
    for (int i = 0, n = literalsConvertedToNullCharPattern.length(); i < n; i++)
      patternFastFieldTypes[i] = getCalendarFieldType(literalsConvertedToNullCharPattern.charAt(i));
  }

  private static int getCalendarFieldType(char c) {
    switch (c) {
      case 'y': return Calendar.YEAR;
      case 'M': return Calendar.MONTH;
      case 'd': return Calendar.DATE;
      case 'k': return Calendar.HOUR_OF_DAY;
      case 'H': return Calendar.HOUR_OF_DAY;
      case 'm': return Calendar.MINUTE;
      case 's': return Calendar.SECOND;
      case 'S': return Calendar.MILLISECOND;
    }
    return -1;
  }

  private void initLowerCaseLiteralsPattern() {
    if (!ignoreCaseLiterals) {
      lowerCaseLiteralsPattern = null;
      return;
    }
    if (pattern.length() == literalsConvertedToNullCharPattern.length()) {
      lowerCaseLiteralsPattern = pattern;
      return;
    }
    final char[] buffer = pattern.toCharArray();
    boolean inQuotes = false;
    for (int i = 0, n = pattern.length(); i < n; i++) {
      char ch = pattern.charAt(i);
      if (ch == '\'') {
        inQuotes = !inQuotes;
        continue;
      }
      if (inQuotes)
        buffer[i] = TextUtils.toLowerCase(ch);
    }
    lowerCaseLiteralsPattern = new String(buffer);
  }

  private int[] getSlowFields() {
    IntArrayBuilder slowFields = Clasz.ints.newArrayBuilder();
    if (pattern.indexOf('G') != -1)
      slowFields.add(Calendar.ERA);
    if (yearPos == -1 && pattern.indexOf('y') != -1)
      slowFields.add(Calendar.YEAR);
    if (monthPos == -1 && pattern.indexOf('M') != -1)
      slowFields.add(Calendar.MONTH);
    if (pattern.indexOf('w') != -1)
      slowFields.add(Calendar.WEEK_OF_YEAR);
    if (pattern.indexOf('W') != -1)
      slowFields.add(Calendar.WEEK_OF_MONTH);
    if (dayPos == -1 && pattern.indexOf('d') != -1)
      slowFields.add(Calendar.DATE);
    if (pattern.indexOf('D') != -1)
      slowFields.add(Calendar.DAY_OF_YEAR);
    if (pattern.indexOf('E') != -1)
      slowFields.add(Calendar.DAY_OF_WEEK);
    if (pattern.indexOf('F') != -1)
      slowFields.add(Calendar.DAY_OF_WEEK_IN_MONTH);
    if (pattern.indexOf('a') != -1)
      slowFields.add(Calendar.AM_PM);
    if (hourPos == -1 && (pattern.indexOf('H') != -1 || pattern.indexOf('k') != -1))
      slowFields.add(Calendar.HOUR_OF_DAY);
    if (pattern.indexOf('K') != -1 || pattern.indexOf('h') != -1)
      slowFields.add(Calendar.HOUR);
    if (minutePos == -1 && pattern.indexOf('m') != -1)
      slowFields.add(Calendar.MINUTE);
    if (secondPos == -1 && pattern.indexOf('s') != -1)
      slowFields.add(Calendar.SECOND);
    if (millisPos == -1 && pattern.indexOf('S') != -1)
      slowFields.add(Calendar.MILLISECOND);
    if (pattern.indexOf('Z') != -1 || pattern.indexOf('z') != -1)
      slowFields.add(Calendar.ZONE_OFFSET);
    if (pattern.indexOf('Z') != -1 || pattern.indexOf('z') != -1)
      slowFields.add(Calendar.DST_OFFSET);
    return slowFields.build();
  }

  private void initDynamicPattern() {
    dynamicLengthPattern = false;
    checkDynamicPattern('y', 2, 4);
    checkDynamicPattern('w', 3);
    checkDynamicPattern('W', 1);
    checkDynamicPattern('D', 3);
    checkDynamicPattern('d', 2);
    checkDynamicPattern('F', 1);
    checkDynamicPattern('H', 2);
    checkDynamicPattern('k', 2);
    checkDynamicPattern('K', 2);
    checkDynamicPattern('h', 2);
    checkDynamicPattern('m', 2);
    checkDynamicPattern('s', 2);
    checkDynamicPattern('S', 3);
    checkDynamicPattern('z', -1);
    checkDynamicPattern('Z', 5);
    checkDynamicPattern('X', -1);
    String literalsConvertedPattern = literalsConvertedToNullCharPattern;
    if (!(literalsConvertedPattern.indexOf('G') != -1 || literalsConvertedPattern.indexOf('M') != -1 ||
        literalsConvertedPattern.indexOf('E') != -1 || literalsConvertedPattern.indexOf('a') != -1))
      return;

    DateFormatSymbols dfs = getDateFormatSymbols();
    checkDynamicPattern('G', getSymbolLength(dfs.getEras()));
    checkDynamicPattern('M', 2, getSymbolLength(dfs.getShortMonths()));
    checkDynamicPattern('E', getSymbolLength(dfs.getShortWeekdays()));
    checkDynamicPattern('a', getSymbolLength(dfs.getAmPmStrings()));
  }

  /**
   * Returns the common length of all non-empty symbols, 0 when the lengths differ.
   */
  private static int getSymbolLength(String[] symbols) {
    if (symbols.length == 0)
      return 0;
    int requiredLength = -1;
    for (String symbol : symbols)
      if (symbol != null && !symbol.isEmpty()) {
        if (requiredLength != -1 && requiredLength != symbol.length())
          return 0;
        requiredLength = symbol.length();
      }
    return requiredLength;
  }

  private void checkDynamicPattern(char patternChar, int allowedLength) {
    checkDynamicPattern(patternChar, allowedLength, allowedLength);
  }

  private void checkDynamicPattern(char patternChar, int allowedLength1, int allowedLength2) {
    String pattern = literalsConvertedToNullCharPattern;
    int wcount = 0;
    int idx = pattern.indexOf(patternChar);
    if (idx == -1)
      return;
    for (int i = idx, n = pattern.length(); i < n && pattern.charAt(i) == patternChar; i++)
      wcount++;
    if (allowedLength1 == wcount || allowedLength2 == wcount)
      return; // fine
    dynamicLengthPattern = true;
  }

  private static int parseUnsignedIntFast(char[] text, int startOffset, int length) {
    int radix = 10;
    int result = 0, multiplier = 1;
    for (int i = startOffset+length-1; i >= startOffset; i--, multiplier *= radix) {
      int digit = text[i] - '0';
      if (!(digit >= 0 && digit <= 9))
        throw new NumberFormatException();
      digit = text[i] - '0';
      if (digit == -1)
        throw new NumberFormatException();
      result += digit * multiplier;
    }
    return result;
  }

  private static void formatUnsignedIntFast(char[] destText, int startOffset, int length, int value) {
    int radix = 10;
    int temp = value;
    for (int i = startOffset+length-1; i >= startOffset; i--) {
      int digit = temp % radix;
      destText[i] = (char) ('0' + digit);
      temp /= radix;
    }
  }

  private void initDayPartNames() {
    dayPartNames = new String[4];
    dayPartNames[0] = FastDateFormatMessages.get("FastDateFormat.night", locale);
    dayPartNames[1] = FastDateFormatMessages.get("FastDateFormat.morning", locale);
    dayPartNames[2] = FastDateFormatMessages.get("FastDateFormat.afternoon", locale);
    dayPartNames[3] = FastDateFormatMessages.get("FastDateFormat.evening", locale);
  }

  private void resetTimeFields() {
    if (!containsHoursPart)
      calendar.set(Calendar.HOUR_OF_DAY, 0);
    if (!containsMinutePart)
      calendar.set(Calendar.MINUTE, 0);
    if (!containsSecondsPart)
      calendar.set(Calendar.SECOND, 0);
    if (!containsMillisPart)
      calendar.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Test if strings resulting from this date format will sort chronologically.
   */
  public final boolean isStringComparable() {
    if (dynamicLengthPattern)
      return false;
    int previousPos = yearPos;
    if (previousPos == -1)
      return false;
    if (monthPos != -1) {
      if (monthPos < previousPos)
        return false;
      previousPos = monthPos;
    }
    if (dayPos != -1) {
      if (dayPos < previousPos)
        return false;
      previousPos = dayPos;
    }
    if (hourPos != -1) {
      if (hourPos < previousPos)
        return false;
      previousPos = hourPos;
    }
    if (minutePos != -1) {
      if (minutePos < previousPos)
        return false;
      previousPos = minutePos;
    }
    if (secondPos != -1) {
      if (secondPos < previousPos)
        return false;
      previousPos = secondPos;
    }
    if (millisPos != -1)
      return millisPos >= previousPos;
    return true;
  }

  public final boolean isDynamicLengthPattern() {
    return dynamicLengthPattern;
  }

  public final int getFixedLength() {
    if (dynamicLengthPattern)
      throw new IllegalStateException("isDynamicLengthPattern()");
    return literalsConvertedToNullCharPattern.length();
  }

  public final int[] getQuestionMarkPositions() {
    return Clasz.ints.copyOfArray(questionMarkPositions);
  }

  public final FastGregorianCalendar getCalendar() {
    return (FastGregorianCalendar)super.getCalendar();
  }

  public final void setCalendar(Calendar calendar) {
    Arguments.require.notNull(calendar).isTrue(calendar instanceof FastGregorianCalendar);
    super.setCalendar(calendar);
  }

  public FastDateFormat duplicate() {
    FastDateFormat format =  timePattern == null && datePattern == null ?
        new FastDateFormat(pattern, getTimeZone(), locale) :
        new FastDateFormat(datePattern, timePattern, getTimeZone(), locale);
    format.setCalendar(getCalendar().duplicate());
    return format;
  }

  public FastDateFormat clone() {
    return duplicate();
  }

  public final String toString() {
    return pattern;
  }

  public final boolean isContainsKPart() {
    return containsKPart;
  }

  public final boolean containsDayOfWeek() {
    return literalsConvertedToNullCharPattern.contains("E");
  }

  public final long getMemorySize() {
    if (MemorySizeUtils.isAlreadyCounted(this))
      return 0L;
    return clasz.getShallowMemorySize()
        + MemorySizeUtils.sizeOf(previousFields)
        + MemorySizeUtils.sizeOf(changedCharFieldTypes)
        + MemorySizeUtils.sizeOf(newText)
        + MemorySizeUtils.sizeOf(previousText)
        + MemorySizeUtils.sizeOf(unrecognizedRegions)
        + MemorySizeUtils.sizeOf(patternFastFieldTypes)
        + MemorySizeUtils.sizeOf(questionMarkPositions)
        + MemorySizeUtils.getSizeOfPrimitiveArray(2L, pattern.length())
        + ((FastGregorianCalendar)calendar).getMemorySize();
  }
}
