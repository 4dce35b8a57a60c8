/*
 * Describes the column layout of a time-series table and checks it when built: the type of each
 * column plus per-column settings such as names, date and time patterns, location and parameter
 * ids, units, value parser factories and flags. The constructor checks that the per-column arrays
 * line up and that the set of column types is consistent. It then resolves the position of each
 * single-use column type into an index field, and of each repeatable type into an index list.
 * Readers and writers then ask for those indices, fresh parsers and date formats instead of
 * scanning the types themselves. remainNonSkippedColumns builds a second instance without SKIPPED
 * columns, so indices taken from one instance do not apply to the other.
 */
package nl.ixvodex.util.timeseries;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ConfigFile;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.io.Parser;

import static nl.ixvodex.util.ObjectArrayUtils.contains;
import static nl.ixvodex.util.ObjectArrayUtils.containsNonNull;
import static nl.ixvodex.util.ObjectArrayUtils.countReference;
import static nl.ixvodex.util.ObjectArrayUtils.indexOf;
import static nl.ixvodex.util.timeseries.TimeSeriesTableMetadata.ColumnType.*;

/**
 * Immutable once built, apart from the arrays it shares with callers. Every per-column array is
 * indexed by the same column position, from 0 to getColumnCount() - 1.
 */
public final class TimeSeriesTableMetadata {

    private final String[] defaultValues;
    /**
     * Number of FLAG columns. It decides whether flagColumnIndex holds a position (exactly one) or
     * the per-value-column map in valueColumnFlagColumnIndices is filled (more than one).
     */
    private final int flagColumnCount;

    public String getTableName() {
        return tableName;
    }

    private final String tableName;

    private final int columnCount;
    /**
     * Number of SKIPPED columns; remainNonSkippedColumns returns this instance unchanged when it
     * is zero and uses it to size the reduced arrays.
     */
    private final int skippedColumnsCount;
    private final ColumnType[] columnTypes;
    private final String[] columnNames;
    private final String[] columnPatterns;

    private final String[] columnLocationIds;

    private final String[] columnParameterIds;
    /**
     * May be null, in which case getEnsembleMemberIndex answers -1 for every column.
     */
    private final int[] ensembleMemberIndices;
    private final String[] columnUnits;
    private final String[] columnPrefixes;
    private final String[] columnPropertyKeys;
    private final String[] columnAttributeIds;
    private final String[] columnFlagSourceColumnIds;
    private final boolean[] columnIgnoreForEnumerationParameters;
    private final boolean[] columnIgnoreForNumericalParameters;
    private final boolean[] columnRequireEnumerationParameters;
    private final boolean[] columnRequireNumericalParameters;
    /**
     * One optional factory per column; createParsers asks each non-null factory for a parser and
     * leaves null entries where a column has none.
     */
    private final Supplier<Parser<TimeSeriesContentHandler>, Exception>[] columnValueParserFactories;
    private final int[] columnTimes;
    private final int[] columnDayOfMonths;
    /**
     * Each single-type index below holds -1 when the table has no column of that type; the
     * constructor checks and the name getters rely on that value.
     */
    private final int dateTimeColumnIndex;
    private final int dateColumnIndex;
    private final int yearColumnIndex;
    private final int monthColumnIndex;
    private final int dayColumnIndex;
    private final int timeColumnIndex;
    private final int hourColumnIndex;
    private final int minuteColumnIndex;
    private final int secondColumnIndex;
    private final int forecastDateTimeColumnIndex;
    private final int forecastDateColumnIndex;
    private final int forecastTimeColumnIndex;
    private final int startDateTimeColumnIndex;
    private final int endDateTimeColumnIndex;
    private final int locationIdColumnIndex;
    private final int parameterIdColumnIndex;
    private final int ensembleIdColumnIndex;
    private final int ensembleMemberIdColumnIndex;
    private final int commentColumnIndex;
    private final int userColumnIndex;
    private final int flagColumnIndex;
    private final int unitColumnIndex;
    private final int sampleIdColumnIndex;

    /**
     * Largest value in columnTimes and in columnDayOfMonths, worked out once in the constructor.
     */
    private final int columnMaxTime;
    private final int columnMaxDayOfMonth;

    private final int limitSymbolColumnIndex;
    /**
     * These lists hold column positions in ascending order for types that may occur several times,
     * e.g. QUALIFIER columns at positions 1 and 3 give [1, 3].
     */
    private final int[] attributeColumnIndices;
    private final int[] qualifierColumnIndices;
    private final int[] propertyColumnIndices;
    /**
     * Not final because createValueColumnFlagColumnIndexMap assigns it, and Java only lets a
     * constructor assign a final field. It holds one entry per column: the FLAG column linked to a
     * VALUE column, or -1.
     */
    private int[] valueColumnFlagColumnIndices;
    private final int[] flagSourceColumnIndices;

    /**
     * Switches both the allowed column counts in the constructor and the way createDateTimeFormats
     * builds formats.
     */
    private final boolean usedForExporting;
    private final ConfigFile configFile;

    /**
     * The role of a table column. Each constant carries a flag that tells whether the column type
     * may appear more than once.
     */
    public enum ColumnType {
        DATE_TIME(Flags.MULTIPLE_FOR_EXPORT),
        DATE(Flags.MULTIPLE_FOR_EXPORT),
        YEAR(Flags.MULTIPLE_FOR_EXPORT),
        MONTH(Flags.MULTIPLE_FOR_EXPORT),
        DAY(Flags.MULTIPLE_FOR_EXPORT),
        TIME(Flags.MULTIPLE_FOR_EXPORT),
        HOUR(Flags.MULTIPLE_FOR_EXPORT),
        MINUTE(Flags.MULTIPLE_FOR_EXPORT),
        SECOND(Flags.MULTIPLE_FOR_EXPORT),
        FORECAST_DATE_TIME(Flags.MULTIPLE_FOR_EXPORT),
        FORECAST_DATE(Flags.MULTIPLE_FOR_EXPORT),
        FORECAST_TIME(Flags.MULTIPLE_FOR_EXPORT),
        START_DATE_TIME(Flags.MULTIPLE_FOR_EXPORT),
        END_DATE_TIME(Flags.MULTIPLE_FOR_EXPORT),
        PARAMETER(Flags.SINGLE),
        LOCATION(Flags.SINGLE),
        QUALIFIER(Flags.MULTIPLE),
        ENSEMBLE(Flags.SINGLE),
        ENSEMBLEMEMBER(Flags.SINGLE),
        COMMENT(Flags.SINGLE),
        USER(Flags.SINGLE),
        FLAG(Flags.MULTIPLE),
        VALUE(Flags.MULTIPLE),
        UNIT(Flags.SINGLE),
        SKIPPED(Flags.MULTIPLE),
        SAMPLE_ID(Flags.SINGLE),
        PROPERTY(Flags.MULTIPLE),
        ATTRIBUTE(Flags.MULTIPLE),
        FLAG_SOURCE_COLUMN(Flags.MULTIPLE),
        LIMIT_SYMBOL(Flags.SINGLE),
        LINE_NUMBER(Flags.SINGLE),;

        /**
         * Type helper used by the constructor and remainNonSkippedColumns to copy and resize
         * ColumnType arrays.
         */
        public static final Clasz<ColumnType> clasz = Clasz.get(ColumnType.class);

        private final int flags;

        ColumnType(int flags) {
            this.flags = flags;
        }

        /**
         * Tests the constant's flag against a mask that depends on the direction. For example,
         * DATE_TIME has flag 4: when exporting the mask is 2|4 = 6 and 4 & 6 = 4, so it answers
         * true; when importing the mask is 2 and 4 & 2 = 0, so it answers false. PARAMETER (flag
         * 1) is false in both cases, and VALUE (flag 2) is true in both.
         */
        public boolean allowMultiple(boolean usedForExporting) {
            int mask = usedForExporting ? Flags.MULTIPLE_FOR_EXPORT | Flags.MULTIPLE : Flags.MULTIPLE;
            return (flags & mask) != 0;
        }

        /**
         * Bit values for the constant flags. SINGLE is never part of a mask, so it only marks a
         * type as not repeatable.
         */
        private interface Flags {
            int SINGLE = 1;
            int MULTIPLE = 2;
            int MULTIPLE_FOR_EXPORT = 4;
        }
    }

    public TimeSeriesTableMetadata(
            final String tableName,
            final ColumnType[] columnTypes,
            final String[] columnNames,
            final String[] columnDateTimePatterns,
            final String[] columnLocationIds,
            final String[] columnParameterIds,
            final int[] ensembleMemberIndices,
            final String[] columnUnits,
            final Supplier<Parser<TimeSeriesContentHandler>, Exception>[] columnValueParserFactories,
            final int[] columnTimes,
            final int[] columnDaysOfMonth,
            final String[] columnPrefixes,
            final String[] columnPropertyKeys,
            final String[] columnAttributeIds,
            final boolean[] columnIgnoreForEnumerationParameters,
            final boolean[] columnIgnoreForNumericalParameters,
            final boolean[] columnRequireEnumerationParameters,
            final boolean[] columnRequireNumericalParameters,
            final String[] columnFlagSourceColumnIds,
            final String[] defaultValues,
            final boolean usedForExporting,
            final ConfigFile configFile
    ) {
        // Limit for the date and time part types: unbounded when exporting, so several date
        // columns in different formats may be written, but one each when importing. This matches
        // MULTIPLE_FOR_EXPORT in ColumnType.
        final int maxCount = usedForExporting ? Integer.MAX_VALUE : 1;
        // One chain of checks. Every per-column array must be non-null and as long as columnTypes,
        // and each date, time and forecast type may occur at most maxCount times. The not()
        // conditions describe type combinations that do not fit together, such as a TIME column
        // with neither a DATE column nor all of YEAR, MONTH and DAY, or DATE together with
        // DATE_TIME, or SECOND without both HOUR and MINUTE. COMMENT, USER, LOCATION, PARAMETER,
        // UNIT and SAMPLE_ID may occur once, at least one VALUE or COMMENT column must exist, and
        // there may be at most 128 FLAG_SOURCE_COLUMN columns.
        Arguments.require.notNull(columnTypes)
                .notNullAndLengthOf(columnTypes.length, columnTimes)
                .notNullAndLengthOf(columnTypes.length, columnFlagSourceColumnIds)
                .notNullAndLengthOf(columnTypes.length, columnNames)
                .notNullAndLengthOf(columnTypes.length, columnDateTimePatterns)
                .notNullAndLengthOf(columnTypes.length, columnLocationIds)
                .notNullAndLengthOf(columnTypes.length, columnParameterIds)
                .notNullAndLengthOf(columnTypes.length, columnUnits)
                .notNullAndLengthOf(columnTypes.length, columnValueParserFactories)
                .notNullAndLengthOf(columnTypes.length, columnTimes)
                .notNullAndLengthOf(columnTypes.length, columnDaysOfMonth)
                .notNullAndLengthOf(columnTypes.length, columnPrefixes)
                .notNullAndLengthOf(columnTypes.length, columnPropertyKeys)
                .notNullAndLengthOf(columnTypes.length, columnAttributeIds)
                .notNullAndLengthOf(columnTypes.length, columnFlagSourceColumnIds)
                .notNullAndLengthOf(columnTypes.length, columnIgnoreForEnumerationParameters)
                .notNullAndLengthOf(columnTypes.length, columnIgnoreForNumericalParameters)
                .notNullAndLengthOf(columnTypes.length, columnRequireEnumerationParameters)
                .notNullAndLengthOf(columnTypes.length, columnRequireNumericalParameters)
                .max(maxCount, countReference(columnTypes, DATE_TIME))
                .max(maxCount, countReference(columnTypes, DATE))
                .max(maxCount, countReference(columnTypes, YEAR))
                .max(maxCount, countReference(columnTypes, MONTH))
                .max(maxCount, countReference(columnTypes, DAY))
                .max(maxCount, countReference(columnTypes, TIME))
                .max(maxCount, countReference(columnTypes, HOUR))
                .max(maxCount, countReference(columnTypes, MINUTE))
                .max(maxCount, countReference(columnTypes, SECOND))
                .not(countReference(columnTypes, TIME) == 1 &&
                        countReference(columnTypes, DATE) == 0 &&
                        (countReference(columnTypes, YEAR) == 0 ||
                                countReference(columnTypes, MONTH) == 0 ||
                                countReference(columnTypes, DAY) == 0)
                )
                .not(countReference(columnTypes, TIME) == 1 && countReference(columnTypes, DATE_TIME) > 0)
                .not(countReference(columnTypes, DATE) == 1 && countReference(columnTypes, DATE_TIME) > 0)
                .not((countReference(columnTypes, YEAR) == 1 ||
                        countReference(columnTypes, MONTH) == 1 ||
                        countReference(columnTypes, DAY) == 1
                ) && (countReference(columnTypes, YEAR) == 0 ||
                        countReference(columnTypes, MONTH) == 0 ||
                        countReference(columnTypes, DAY) == 0)
                )
                .not(countReference(columnTypes, DATE_TIME) == 1 && countReference(columnTypes, YEAR) > 0)
                .not(countReference(columnTypes, DATE_TIME) == 1 && countReference(columnTypes, MONTH) > 0)
                .not(countReference(columnTypes, DATE_TIME) == 1 && countReference(columnTypes, DAY) > 0)
                .not(countReference(columnTypes, DATE) == 1 && countReference(columnTypes, YEAR) > 0)
                .not(countReference(columnTypes, DATE) == 1 && countReference(columnTypes, MONTH) > 0)
                .not(countReference(columnTypes, DATE) == 1 && countReference(columnTypes, DAY) > 0)
                .not(countReference(columnTypes, SECOND) == 1 &&
                        (countReference(columnTypes, MINUTE) == 0 ||
                                countReference(columnTypes, HOUR) == 0)
                )
                .not(countReference(columnTypes, MINUTE) == 1 && countReference(columnTypes, HOUR) == 0)
                .not(countReference(columnTypes, DATE_TIME) == 1 && countReference(columnTypes, HOUR) > 0)
                .not(countReference(columnTypes, DATE_TIME) == 1 && countReference(columnTypes, MINUTE) > 0)
                .not(countReference(columnTypes, DATE_TIME) == 1 && countReference(columnTypes, SECOND) > 0)
                .not(countReference(columnTypes, TIME) == 1 && countReference(columnTypes, HOUR) > 0)
                .not(countReference(columnTypes, TIME) == 1 && countReference(columnTypes, MINUTE) > 0)
                .not(countReference(columnTypes, TIME) == 1 && countReference(columnTypes, SECOND) > 0)
                .max(maxCount, countReference(columnTypes, FORECAST_DATE_TIME))
                .max(maxCount, countReference(columnTypes, FORECAST_DATE))
                .max(maxCount, countReference(columnTypes, FORECAST_TIME))
                .max(maxCount, countReference(columnTypes, START_DATE_TIME))
                .max(maxCount, countReference(columnTypes, END_DATE_TIME))
                .not(countReference(columnTypes, FORECAST_TIME) == 1
                        && countReference(columnTypes, FORECAST_DATE_TIME) > 0)
                .not(countReference(columnTypes, FORECAST_DATE) == 1
                        && countReference(columnTypes, FORECAST_DATE_TIME) > 0)
                .max(1, countReference(columnTypes, COMMENT))
                .max(1, countReference(columnTypes, USER))
                .max(1, countReference(columnTypes, LOCATION))
                .max(1, countReference(columnTypes, PARAMETER))
                .max(1, countReference(columnTypes, UNIT))
                .max(1, countReference(columnTypes, SAMPLE_ID))
                .not(countReference(columnTypes, VALUE) == 0 &&
                        countReference(columnTypes, COMMENT) == 0)
                .max(128, countReference(columnTypes, FLAG_SOURCE_COLUMN));

        this.tableName = tableName;
        // Taken from columnNames, whose length was checked against columnTypes above.
        this.columnCount = columnNames.length;
        this.skippedColumnsCount = countReference(columnTypes, SKIPPED);

        this.columnTypes = ColumnType.clasz.copyOfArray(columnTypes);
        this.columnNames = Clasz.strings.copyOfArray(columnNames);
        this.columnPatterns = Clasz.strings.copyOfArray(columnDateTimePatterns);
        this.columnLocationIds = Clasz.strings.copyOfArray(columnLocationIds);
        this.ensembleMemberIndices = ensembleMemberIndices == null ? null : Clasz.ints.copyOfArray(ensembleMemberIndices);
        this.columnParameterIds = Clasz.strings.copyOfArray(columnParameterIds);
        this.columnUnits = Clasz.strings.copyOfArray(columnUnits);
        this.columnPrefixes = ObjectUtils.unsafe(columnPrefixes);
        this.columnPropertyKeys = ObjectUtils.unsafe(columnPropertyKeys);
        this.columnAttributeIds = ObjectUtils.unsafe(columnAttributeIds);
        this.columnFlagSourceColumnIds = ObjectUtils.unsafe(columnFlagSourceColumnIds);
        this.columnValueParserFactories = columnValueParserFactories.clone();
        this.columnIgnoreForEnumerationParameters = ObjectUtils.unsafe(columnIgnoreForEnumerationParameters);
        this.columnIgnoreForNumericalParameters = ObjectUtils.unsafe(columnIgnoreForNumericalParameters);
        this.columnRequireEnumerationParameters = ObjectUtils.unsafe(columnRequireEnumerationParameters);
        this.columnRequireNumericalParameters = ObjectUtils.unsafe(columnRequireNumericalParameters);
        // When exporting allows several columns of a type, each of these fields holds only the one
        // position that indexOf returns for it.
        this.dateTimeColumnIndex = indexOf(this.columnTypes, DATE_TIME);
        this.dateColumnIndex = indexOf(this.columnTypes, DATE);
        this.yearColumnIndex = indexOf(this.columnTypes, YEAR);
        this.monthColumnIndex = indexOf(this.columnTypes, MONTH);
        this.dayColumnIndex = indexOf(this.columnTypes, DAY);
        this.timeColumnIndex = indexOf(this.columnTypes, TIME);
        this.hourColumnIndex = indexOf(this.columnTypes, HOUR);
        this.minuteColumnIndex = indexOf(this.columnTypes, MINUTE);
        this.secondColumnIndex = indexOf(this.columnTypes, SECOND);
        this.forecastDateTimeColumnIndex = indexOf(this.columnTypes, FORECAST_DATE_TIME);
        this.forecastDateColumnIndex = indexOf(this.columnTypes, FORECAST_DATE);
        this.forecastTimeColumnIndex = indexOf(this.columnTypes, FORECAST_TIME);
        this.startDateTimeColumnIndex = indexOf(this.columnTypes, START_DATE_TIME);
        this.endDateTimeColumnIndex = indexOf(this.columnTypes, END_DATE_TIME);
        this.locationIdColumnIndex = indexOf(this.columnTypes, LOCATION);
        this.parameterIdColumnIndex = indexOf(this.columnTypes, PARAMETER);
        this.ensembleIdColumnIndex = indexOf(this.columnTypes, ENSEMBLE);
        this.ensembleMemberIdColumnIndex = indexOf(this.columnTypes, ENSEMBLEMEMBER);
        // Counted before the index below so that a table with two or more FLAG columns gets -1
        // here and is served by the value-to-flag map instead.
        this.flagColumnCount = countReference(this.columnTypes, FLAG);
        this.flagColumnIndex = flagColumnCount == 1 ? indexOf(this.columnTypes, FLAG) : -1;
        this.commentColumnIndex = indexOf(this.columnTypes, COMMENT);
        this.userColumnIndex = indexOf(this.columnTypes, USER);
        this.unitColumnIndex = indexOf(this.columnTypes, UNIT);
        this.sampleIdColumnIndex = indexOf(this.columnTypes, SAMPLE_ID);
        this.limitSymbolColumnIndex = indexOf(this.columnTypes, LIMIT_SYMBOL);

        this.columnTimes = Clasz.ints.copyOfArray(columnTimes);
        this.columnDayOfMonths = Clasz.ints.copyOfArray(columnDaysOfMonth);

        // The maxima come from the argument arrays, which hold the same values as the copies just
        // stored.
        this.columnMaxTime = IntArrayUtils.max(columnTimes);
        this.columnMaxDayOfMonth = IntArrayUtils.max(columnDaysOfMonth);
        // May be null; remainNonSkippedColumns keeps it null, and getDefaultValue cannot be used
        // then.
        this.defaultValues = defaultValues;

        // Only the year index is tested here; the chain above already requires MONTH and DAY once
        // YEAR is present. For example, types [TIME, VALUE] fail here because neither DATE nor
        // YEAR exists.
        if (timeColumnIndex != -1 && dateColumnIndex == -1 && yearColumnIndex == -1) throw new IllegalArgumentException("Also specify a date column or a year, month and day column, when time column is specified");
        // When both a date column and a time column exist, their patterns must be both set or both
        // null, because createDateTimeFormats joins them into one pattern on the date column.
        if (timeColumnIndex != -1 && dateColumnIndex != -1 && columnDateTimePatterns[timeColumnIndex] != null && columnDateTimePatterns[dateColumnIndex] == null) throw new IllegalArgumentException("Also specify a date pattern when a time pattern is specified");
        if (timeColumnIndex != -1 && dateColumnIndex != -1 && columnDateTimePatterns[dateColumnIndex] != null && columnDateTimePatterns[timeColumnIndex] == null) throw new IllegalArgumentException("Also specify a time pattern when a date pattern is specified");
        // The same pairing rules for the forecast columns: a forecast time column needs a forecast
        // date column, and their patterns must be given together or not at all.
        if (forecastTimeColumnIndex != -1 && forecastDateColumnIndex == -1) throw new IllegalArgumentException("Also specify a forecast date column when a forecast time column is specified");
        if (forecastTimeColumnIndex != -1 && columnDateTimePatterns[forecastTimeColumnIndex] != null && columnDateTimePatterns[forecastDateColumnIndex] == null) throw new IllegalArgumentException("Also specify a forecast date pattern when a forecast time pattern specified");
        if (forecastTimeColumnIndex != -1 && columnDateTimePatterns[forecastDateColumnIndex] != null && columnDateTimePatterns[forecastTimeColumnIndex] == null) throw new IllegalArgumentException("Also specify a forecast time pattern when a forecast date pattern specified");
        this.configFile = configFile;

        // A unit can come either from the value column's own setting or from a UNIT column, never
        // both. For example, a VALUE column with a unit set plus any UNIT column is rejected.
        for (int i = 0; i < columnTypes.length; i++) {
            if (columnTypes[i] == VALUE && columnUnits[i] != null && unitColumnIndex != -1) throw new IllegalArgumentException("When unit specified for value column, unit column should not be specified");
        }

        // Built from the argument array, which holds the same types as the stored copy.
        this.attributeColumnIndices = getColumnIndices(columnTypes, ATTRIBUTE);
        this.qualifierColumnIndices = getColumnIndices(columnTypes, QUALIFIER);
        this.propertyColumnIndices = getColumnIndices(columnTypes, PROPERTY);
        this.flagSourceColumnIndices = getColumnIndices(columnTypes, FLAG_SOURCE_COLUMN);
        // Fills valueColumnFlagColumnIndices and can throw if a FLAG column matches no VALUE
        // column, so construction fails for such a layout.
        createValueColumnFlagColumnIndexMap(columnTypes, columnParameterIds, columnLocationIds);
        this.usedForExporting = usedForExporting;
    }

    /**
     * Links each FLAG column to a VALUE column with the same parameter id and location id,
     * compared with TextUtils.equals. For example, types [VALUE, FLAG, VALUE, FLAG] with parameter
     * ids [P1, P1, P2, P2] and one location give the map [1, -1, 3, -1]. With zero or one FLAG
     * column every entry stays -1, and callers use getFlagColumnIndex instead.
     */
    private void createValueColumnFlagColumnIndexMap(ColumnType[] columnTypes, String[] columnParameterIds, String[] columnLocationIds) {
        int[] flagColumnIndices = getColumnIndices(columnTypes, FLAG);
        this.valueColumnFlagColumnIndices = new int[columnTypes.length];
        Arrays.fill(this.valueColumnFlagColumnIndices, -1);
        // Matching runs only for two or more flag columns, so a single flag column is never
        // checked against the value columns.
        if (flagColumnIndices.length > 1)
            for (int flagColumnIndex : flagColumnIndices) {
                String flagColumnParameterId = columnParameterIds[flagColumnIndex];
                String flagColumnLocationId = columnLocationIds[flagColumnIndex];
                boolean found = false;
                // The search stops at the first matching VALUE column. If two FLAG columns match
                // the same value column, the later one replaces the earlier entry.
                for (int valueColumnIndex = 0; valueColumnIndex < columnTypes.length; valueColumnIndex++)
                    if (columnTypes[valueColumnIndex] == VALUE) {
                        if (TextUtils.equals(columnParameterIds[valueColumnIndex], flagColumnParameterId) &&
                                TextUtils.equals(columnLocationIds[valueColumnIndex], flagColumnLocationId)) {
                            valueColumnFlagColumnIndices[valueColumnIndex] = flagColumnIndex;
                            found = true;
                            break;
                        }
                    }
                // The message names the location id when the flag column has no parameter id, and
                // the parameter id otherwise.
                if (!found) throw new RuntimeException(String.format("Config.Error: Flag column configured with %s which does not have a value column",
                        flagColumnParameterId == null ? "location id " + flagColumnLocationId :
                                "parameter id " + flagColumnParameterId));
            }
    }

    /**
     * Returns the ascending positions of all columns of one type, sized exactly by the count. For
     * example, [VALUE, QUALIFIER, VALUE, QUALIFIER] with QUALIFIER gives [1, 3]. When there is no
     * such column it returns the shared empty int array.
     */
    private static int[] getColumnIndices(ColumnType[] columns, ColumnType columnType) {
        int count = countReference(columns, columnType);
        int[] indices;
        if (count == 0) {
            indices = Clasz.ints.emptyArray();
        } else {
            indices = new int[count];
            int j = 0;
            for (int i = 0; i < columns.length; i++) {
                if (columns[i] == columnType) indices[j++] = i;
            }
        }
        return indices;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public ColumnType getColumnType(final int columnIndex) {
        return columnTypes[columnIndex];
    }

    public String getColumnName(final int columnIndex) {
        return columnNames[columnIndex];
    }

    /**
     * Gives the caller a copy of the names array; the single-column getters index the stored
     * arrays directly and throw ArrayIndexOutOfBoundsException for positions outside the table.
     */
    public String[] getColumnNames() {
        return Clasz.strings.copyOfArray(columnNames);
    }

    public String getColumnPattern(final int columnIndex) {
        return columnPatterns[columnIndex];
    }

    public String getColumnLocationId(final int columnIndex) {
        return columnLocationIds[columnIndex];
    }

    public String getColumnParameterId(final int columnIndex) {
        return columnParameterIds[columnIndex];
    }

    /**
     * Returns -1 for every column when no ensemble member indices were supplied.
     */
    public int getEnsembleMemberIndex(final int columnIndex) {
        if (ensembleMemberIndices == null) return -1;
        return ensembleMemberIndices[columnIndex];
    }

    public String getColumnPrefix(final int columnIndex) {
        return columnPrefixes[columnIndex];
    }

    public String getColumnPropertyKey(final int columnIndex) {
        return columnPropertyKeys[columnIndex];
    }

    public String getColumnAttributeId(final int columnIndex) {
        return columnAttributeIds[columnIndex];
    }

    public String getFlagSourceColumnId(final int columnIndex) {
        return columnFlagSourceColumnIds[columnIndex];
    }

    public int getColumnTime(final int columnIndex) {
        return columnTimes[columnIndex];
    }

    /**
     * The parameter is a column position like the other getters take, not the value of
     * dayColumnIndex.
     */
    public int getColumnDayOfMonth(final int dayColumnIndex) {
        return columnDayOfMonths[dayColumnIndex];
    }

    public boolean isColumnIgnoreForEnumerationParameters(final int columnIndex) {
        return columnIgnoreForEnumerationParameters[columnIndex];
    }

    public boolean isColumnIgnoreForNumericalParameters(final int columnIndex) {
        return columnIgnoreForNumericalParameters[columnIndex];
    }

    public boolean isColumnRequireEnumerationParameters(final int columnIndex) {
        return columnRequireEnumerationParameters[columnIndex];
    }

    public boolean isColumnRequireNumericalParameters(final int columnIndex) {
        return columnRequireNumericalParameters[columnIndex];
    }

    public int getColumnMaxTime() {
        return columnMaxTime;
    }

    public int getColumnMaxDayOfMonth() {
        return columnMaxDayOfMonth;
    }

    public String getColumnUnit(final int valueColumnIndex) {
        return columnUnits[valueColumnIndex];
    }

    public Supplier<Parser<TimeSeriesContentHandler>, Exception> getColumnValueParserFactory(final int columnIndex) {
        return columnValueParserFactories[columnIndex];
    }

    public int getDateTimeColumnIndex() {
        return dateTimeColumnIndex;
    }

    public int getForecastDateTimeColumnIndex() {
        return forecastDateTimeColumnIndex;
    }

    public int getForecastDateColumnIndex() {
        return forecastDateColumnIndex;
    }

    public int getForecastTimeColumnIndex() {
        return forecastTimeColumnIndex;
    }

    public int getDateColumnIndex() {
        return dateColumnIndex;
    }

    public int getYearColumnIndex() {
        return yearColumnIndex;
    }

    public int getMonthColumnIndex() {
        return monthColumnIndex;
    }

    public int getDayColumnIndex() {
        return dayColumnIndex;
    }

    public int getTimeColumnIndex() {
        return timeColumnIndex;
    }

    public int getHourColumnIndex() {
        return hourColumnIndex;
    }

    public int getMinuteColumnIndex() {
        return minuteColumnIndex;
    }

    public int getSecondColumnIndex() {
        return secondColumnIndex;
    }

    public int getStartDateTimeColumnIndex() {
        return startDateTimeColumnIndex;
    }

    public int getEndDateTimeColumnIndex() {
        return endDateTimeColumnIndex;
    }

    public int getLocationIdColumnIndex() {
        return locationIdColumnIndex;
    }

    public int getParameterIdColumnIndex() {
        return parameterIdColumnIndex;
    }

    public int getEnsembleIdColumnIndex() {
        return ensembleIdColumnIndex;
    }

    public int getEnsembleMemberIdColumnIndex() {
        return ensembleMemberIdColumnIndex;
    }

    public int getCommentColumnIndex() {
        return commentColumnIndex;
    }

    public int getUserColumnIndex() {
        return userColumnIndex;
    }

    /**
     * Returns -1 both when there is no FLAG column and when there are several. hasFlagColumn tells
     * these two cases apart, and getValueColumnFlagColumnIndex serves the second.
     */
    public int getFlagColumnIndex() {
        return flagColumnIndex;
    }

    public boolean hasFlagColumn() {
        return flagColumnCount > 0;
    }

    public int getUnitColumnIndex() {
        return unitColumnIndex;
    }

    public int getSampleIdColumnIndex() {
        return sampleIdColumnIndex;
    }

    /**
     * Each name getter returns null when its column type is absent (index -1), and otherwise the
     * configured name, which may itself be null.
     */
    public String getDateTimeColumnName() {
        int index = dateTimeColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getDateColumnName() {
        int index = dateColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getYearColumnName() {
        int index = yearColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getMonthColumnName() {
        int index = monthColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getDayColumnName() {
        int index = dayColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getTimeColumnName() {
        int index = timeColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getHourColumnName() {
        int index = hourColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getMinuteColumnName() {
        int index = minuteColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getSecondColumnName() {
        int index = secondColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getForecastDateTimeColumnName() {
        int index = forecastDateTimeColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getForecastDateColumnName() {
        int index = forecastDateColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getForecastTimeColumnName() {
        int index = forecastTimeColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getLocationIdColumnName() {
        int index = locationIdColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getParameterIdColumnName() {
        int index = parameterIdColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getCommentColumnName() {
        int index = commentColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    public String getUserColumnName() {
        int index = userColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    /**
     * Also null when several FLAG columns exist, because flagColumnIndex is -1 then.
     */
    public String getFlagColumnName() {
        int index = flagColumnIndex;
        return index == -1 ? null : columnNames[index];
    }

    /**
     * Returns this instance when nothing is skipped; otherwise it builds a new instance whose
     * columns keep their order but shift left. For example, [DATE_TIME, SKIPPED, VALUE] becomes
     * [DATE_TIME, VALUE], so the value column moves from position 2 to 1. The new instance runs
     * all constructor checks again and resolves its own indices.
     */
    public TimeSeriesTableMetadata remainNonSkippedColumns() {
        if (skippedColumnsCount == 0) return this;

        int newLength = columnCount - skippedColumnsCount;
        ColumnType[] columnTypes = new ColumnType[newLength];
        String[] columnNames = new String[newLength];
        String[] columnDateTimePatterns = new String[newLength];
        String[] columnLocationIds = new String[newLength];
        String[] columnParameterIds = new String[newLength];
        String[] columnPrefixes = new String[newLength];
        String[] columnUnits = new String[newLength];
        String[] columnPropertyKeys = new String[newLength];
        String[] columnAttributeIds = new String[newLength];
        String[] columnFlagSourceColumnIds = new String[newLength];
        int[] columnTimes = new int[newLength];
        int[] columnDaysOfMonth = new int[newLength];
        Supplier<Parser<TimeSeriesContentHandler>, Exception>[] columnValueParsers = new Supplier[newLength];
        boolean[] columnIgnoreForEnumerationParameters = new boolean[newLength];
        boolean[] columnIgnoreForNumericalParameters = new boolean[newLength];
        boolean[] columnRequireEnumerationParameters = new boolean[newLength];
        boolean[] columnRequireNumericalParameters = new boolean[newLength];
        // Stays null when this instance has no default values, so the new instance has none
        // either.
        String[] defaultValues = this.defaultValues == null ? null : new String[newLength];

        int n = 0;
        // n counts the columns kept and ends at newLength, since skippedColumnsCount counted
        // exactly the SKIPPED entries.
        for (int i = 0; i < columnCount; i++) {
            if (this.columnTypes[i] == SKIPPED) {
                continue;
            }

            columnTypes[n] = this.columnTypes[i];
            columnNames[n] = this.columnNames[i];
            columnDateTimePatterns[n] = this.columnPatterns[i];
            columnLocationIds[n] = this.columnLocationIds[i];
            columnParameterIds[n] = this.columnParameterIds[i];
            columnUnits[n] = this.columnUnits[i];
            columnValueParsers[n] = this.columnValueParserFactories[i];
            columnTimes[n] = this.columnTimes[i];
            columnDaysOfMonth[n] = this.columnDayOfMonths[i];
            columnPrefixes[n] = this.columnPrefixes[i];
            columnPropertyKeys[n] = this.columnPropertyKeys[i];
            columnAttributeIds[n] = this.columnAttributeIds[i];
            columnFlagSourceColumnIds[n] = this.columnFlagSourceColumnIds[i];
            columnIgnoreForEnumerationParameters[n] = this.columnIgnoreForEnumerationParameters[i];
            columnIgnoreForNumericalParameters[n] = this.columnIgnoreForNumericalParameters[i];
            columnRequireEnumerationParameters[n] = this.columnRequireEnumerationParameters[i];
            columnRequireNumericalParameters[n] = this.columnRequireNumericalParameters[i];
            if (defaultValues != null) defaultValues[n] = this.defaultValues[i];
            n++;
        }

        // n equals newLength here, so these resizes keep every array at the length the new
        // constructor requires.
        columnTypes = ColumnType.clasz.resizeArray(columnTypes, n);
        columnNames = Clasz.strings.resizeArray(columnNames, n);
        columnDateTimePatterns = Clasz.strings.resizeArray(columnDateTimePatterns, n);
        columnLocationIds = Clasz.strings.resizeArray(columnLocationIds, n);
        columnParameterIds = Clasz.strings.resizeArray(columnParameterIds, n);
        columnPrefixes = Clasz.strings.resizeArray(columnPrefixes, n);
        columnValueParsers = Supplier.clasz.resizeArray(columnValueParsers, n);
        columnUnits = Clasz.strings.resizeArray(columnUnits, n);
        columnTimes = Clasz.ints.resizeArray(columnTimes, n);
        columnDaysOfMonth = Clasz.ints.resizeArray(columnDaysOfMonth, n);
        columnPropertyKeys = Clasz.strings.resizeArray(columnPropertyKeys, n);
        columnPrefixes = Clasz.strings.resizeArray(columnPrefixes, n);
        columnAttributeIds = Clasz.strings.resizeArray(columnAttributeIds, n);
        columnFlagSourceColumnIds = Clasz.strings.resizeArray(columnFlagSourceColumnIds, n);
        // Goes through the full constructor instead of copying fields, so the index fields and the
        // flag map are worked out again for the new positions.
        return new TimeSeriesTableMetadata(
                tableName,
                columnTypes,
                columnNames,
                columnDateTimePatterns,
                columnLocationIds,
                columnParameterIds,
                null,
                columnUnits,
                columnValueParsers,
                columnTimes,
                columnDaysOfMonth,
                columnPrefixes,
                columnPropertyKeys,
                columnAttributeIds,
                columnIgnoreForEnumerationParameters,
                columnIgnoreForNumericalParameters,
                columnRequireEnumerationParameters,
                columnRequireNumericalParameters,
                columnFlagSourceColumnIds,
                defaultValues,
                usedForExporting,
                configFile
        );
    }

    /**
     * Asks each column's factory for a parser on every call. Entries stay null where a column has
     * no factory, so callers must check for null before using a column's parser.
     */
    public Parser<TimeSeriesContentHandler>[] createParsers() throws Exception {
        Parser<TimeSeriesContentHandler>[] parsers = new Parser[columnCount];
        for (int i = 0; i < parsers.length; i++) {
            Supplier<Parser<TimeSeriesContentHandler>, Exception> columnValueParserFactory = columnValueParserFactories[i];
            if (columnValueParserFactory != null) parsers[i] = columnValueParserFactory.get();
        }
        return parsers;
    }

    /**
     * Builds one format per column with a pattern, using the given time zone and Locale.US; other
     * entries stay null. When exporting, each column gets a format for its own pattern. When
     * importing, a date or year column gets one combined pattern covering all its date and time
     * parts, and the part columns get no format.
     */
    public FastDateFormat[] createDateTimeFormats(final TimeZone timeZone) {
        final FastDateFormat[] fastDateFormats = new FastDateFormat[columnCount];

        for (int i = 0; i < fastDateFormats.length; i++) {
            String pattern = this.columnPatterns[i];
            if (pattern != null) {
                ColumnType columnType = columnTypes[i];
                if (usedForExporting) {
                    fastDateFormats[i] = FastDateFormat.getInstance(pattern, timeZone, Locale.US, null);
                } else {
                    // These part columns get no format of their own when importing, because their
                    // patterns are appended to the DATE, YEAR or FORECAST_DATE pattern below.
                    if (columnType == TIME ||
                            columnType == FORECAST_TIME ||
                            columnType == MONTH ||
                            columnType == DAY ||
                            columnType == HOUR ||
                            columnType == MINUTE ||
                            columnType == SECOND
                    ) continue;

                    // Appends each present part in a fixed order: month, day, time and hour after
                    // a space, minute and second after a colon. For example, YEAR "yyyy", MONTH
                    // "MM", DAY "dd", HOUR "HH" and MINUTE "mm" give "yyyy MM dd HH:mm". The
                    // combined format then expects the column texts joined with the same
                    // separators.
                    if (columnType == DATE || columnType == YEAR) {
                        int monthIndex = indexOf(columnTypes, MONTH);
                        if (monthIndex != -1)
                            pattern += " " + columnPatterns[monthIndex];
                        int dayIndex = indexOf(columnTypes, DAY);
                        if (dayIndex != -1)
                            pattern += " " + columnPatterns[dayIndex];
                        int timeIndex = indexOf(columnTypes, TIME);
                        if (timeIndex != -1)
                            pattern += " " + columnPatterns[timeIndex];
                        int hourIndex = indexOf(columnTypes, HOUR);
                        if (hourIndex != -1)
                            pattern += " " + columnPatterns[hourIndex];
                        int minuteIndex = indexOf(columnTypes, MINUTE);
                        if (minuteIndex != -1)
                            pattern += ":" + columnPatterns[minuteIndex];
                        int secondIndex = indexOf(columnTypes, SECOND);
                        if (secondIndex != -1)
                            pattern += ":" + columnPatterns[secondIndex];
                    }

                    // The forecast time pattern is appended after a space, so "yyyy-MM-dd" and
                    // "HH:mm" become "yyyy-MM-dd HH:mm" on the forecast date column.
                    if (columnType == FORECAST_DATE) {
                        int forecastTimeColumnIndex = indexOf(columnTypes, FORECAST_TIME);
                        if (forecastTimeColumnIndex != -1) {
                            String time = columnPatterns[i];
                            if (time != null)
                                pattern += " " + columnPatterns[forecastTimeColumnIndex];
                        }
                    }
                    fastDateFormats[i] = FastDateFormat.getInstance(pattern, timeZone, Locale.US, null);
                }
            }
        }
        return fastDateFormats;
    }

    public int getQualifierColumnCount() {
        return qualifierColumnIndices.length;
    }

    /**
     * Maps the n-th qualifier, counted from 0 in column order, to its column position. The
     * property, attribute and flag source getters below work the same way over their own lists.
     */
    public int getQualifierColumnIndex(final int qualifierIndex) {
        return qualifierColumnIndices[qualifierIndex];
    }

    public int getPropertyColumnCount() {
        return propertyColumnIndices.length;
    }

    public int getPropertyColumnIndex(final int propertyIndex) {
        return propertyColumnIndices[propertyIndex];
    }

    public int getAttributeColumnCount() {
        return attributeColumnIndices.length;
    }

    public int getAttributeColumnIndex(final int attributeIndex) {
        return attributeColumnIndices[attributeIndex];
    }

    public int getFlagSourceColumnCount() {
        return flagSourceColumnIndices.length;
    }

    public int getFlagSourceColumnIndex(final int index) {
        return flagSourceColumnIndices[index];
    }

    /**
     * Throws NullPointerException when the table was built without default values.
     */
    public String getDefaultValue(final int columnIndex) {
        return defaultValues[columnIndex];
    }

    public boolean containsDefaultValues() {
        return containsNonNull(defaultValues);
    }

    /**
     * Gives -1 unless the table has two or more FLAG columns and one of them matched this VALUE
     * column on parameter and location id.
     */
    public int getValueColumnFlagColumnIndex(int valueColumnIndex) {
        return valueColumnFlagColumnIndices[valueColumnIndex];
    }

    public int getLimitSymbolColumnIndex() {
        return limitSymbolColumnIndex;
    }

    /**
     * These containsNonNull checks tell whether at least one column has a name, parameter id or
     * location id set, as opposed to all entries being null.
     */
    public boolean containsColumnNames() {
        return containsNonNull(columnNames);
    }

    public boolean containsColumnType(ColumnType columnType) {
        return contains(columnTypes, columnType);
    }

    public boolean containsColumnParameterId() {
        return containsNonNull(columnParameterIds);
    }

    public boolean containsColumnLocationId() {
        return containsNonNull(columnLocationIds);
    }

    /**
     * Counts the types on each call instead of using a stored field. Comment and user columns are
     * limited to one by the constructor, so comparing with 1 is the same as checking that one is
     * present.
     */
    public boolean hasValueColumn() {
        return countReference(columnTypes, VALUE) >= 1;
    }

    public boolean hasCommentColumn() {
        return countReference(columnTypes, COMMENT) == 1;
    }

    public boolean hasUserColumn() {
        return countReference(columnTypes, USER) == 1;
    }

    public ConfigFile getConfigFile() {
        return configFile;
    }
}
