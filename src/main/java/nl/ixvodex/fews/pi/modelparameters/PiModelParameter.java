/*
 * Holds one typed model parameter read from or written to the PI Castor structure, keeping an
 * original value beside a current one. createFromCastor picks the value type from whichever choice
 * element is present and calls the matching typed constructor. That constructor chains to the base
 * constructor for the identity fields, then copies the originals into the current fields through
 * initWithOriginals. Typed getters answer only for the parameter's own Type, and getCastorObject
 * converts the current values back to Castor. restoreOriginals and createCopyNewGroup both start
 * again from the originals, and each parameter is keyed by its id together with the id of its
 * owning group.
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.GlobalTableComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterComplexTypeChoice;
import nl.ixvodex.fews.pi.PiCastorUtils;
import nl.ixvodex.fews.pi.PiTable;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.UnmodifiableDate;

/**
 * Parameter of PiModelParameters
 */
public class PiModelParameter {

    public static final Clasz<PiModelParameter> clasz = Clasz.get(PiModelParameter.class);

    /**
     * Decides which pair of value fields is meaningful; the typed getters throw
     * IllegalStateException for any other type, and getCastorObject writes only the element for
     * this type.
     */
    public static enum Type {
        DOUBLE,
        INTEGER,
        BOOLEAN,
        STRING,
        DATETIME,
        TABLE
    }

    private final String id;
    private final String name;
    private final Type valueType;

    private final PiModelParameterGroup parameterGroup;
    /**
     * Pair of parameter id and group id, built once in the base constructor;
     * PiModelParameterGroups.getFirstOccurrence builds the same pair to find a parameter, so id p1
     * in group g1 is found under (p1, g1).
     */
    private final CompoundKey<String, String> key;

    /**
     * descriptionOrig is what restoreOriginals returns to, while the current modified flag is
     * reset to false rather than to modifiedOrig.
     */
    private final String descriptionOrig;
    private final boolean modifiedOrig;

    /**
     * Original values; only the one matching valueType is filled, and the others keep these
     * defaults, such as NaN for the double or Integer.MIN_VALUE for the int.
     */
    private double dblValueOrig = Double.NaN;
    private int intValueOrig = Integer.MIN_VALUE; 
    private boolean boolValueOrig = false;
    private UnmodifiableDate dateTimeValueOrig = null;
    private String stringValueOrig = null;
    private GlobalTableComplexType tableOrig = null;
    private String description = "";
    private boolean modified = false;
    private double dblValue = Double.NaN;
    private int intValue = Integer.MIN_VALUE;
    private boolean boolValue = false;
    private String stringValue = null;
    private UnmodifiableDate dateTimeValue = null;
    /**
     * Built lazily from tableOrig by getTable and cleared by initWithOriginals, so the next
     * getTable rebuilds it from the original Castor table.
     */
    private PiTable table = null; 

    /**
     * The group must be passed in because the new parameter's key uses its id. A malformed number
     * surfaces as NumberFormatException, for example an intValue of "1.5".
     */
    public static PiModelParameter createFromCastor(ModelParameterComplexType modelParameterCastor, 
            TimeZone displayTimeZone, PiModelParameterGroup g) throws IOException
    { 
        Arguments.require.notNull(modelParameterCastor).notNull(displayTimeZone).notNull(g);

        String id = modelParameterCastor.getId();
        String name = modelParameterCastor.getName();
        // A missing or whitespace-only name falls back to the id, so id "alpha" with name "  "
        // gives name "alpha".
        if (name == null || name.trim().length() == 0)
            name = id;
        boolean modified = false;
        
        String descr = modelParameterCastor.getDescription();
        if (descr == null)
            descr = "";

        // Elements are tested in the order double, integer, boolean, string, date-time, table, and
        // the first non-null one wins. Boolean.parseBoolean yields true only for "true" in any
        // letter case, so "yes" becomes false. The date-time is combined from separate date and
        // time parts in the display time zone.
        ModelParameterComplexTypeChoice choice = modelParameterCastor.getModelParameterComplexTypeChoice();
        if (choice.getDblValue() != null)
            return new PiModelParameter(id, name, modified, descr, g, Type.DOUBLE,
                    Double.parseDouble(choice.getDblValue()));
        else if (choice.getIntValue() != null)
            return new PiModelParameter(id, name, modified, descr, g, Type.INTEGER,
                    Integer.parseInt(choice.getIntValue()));
        else if (choice.getBoolValue() != null)
            return new PiModelParameter(id, name, modified, descr, g, Type.BOOLEAN,
                    Boolean.parseBoolean(choice.getBoolValue()));
        else if (choice.getStringValue() != null)
            return new PiModelParameter(id, name, modified, descr, g, Type.STRING,
                    choice.getStringValue());
        else if (choice.getDateTimeValue() != null)
            return new PiModelParameter(id, name, modified, descr, g, Type.DATETIME,
                    new UnmodifiableDate(PiCastorUtils.getDateTime(
                            choice.getDateTimeValue().getDate(), choice.getDateTimeValue().getTime(),
                            displayTimeZone)));
        else if (choice.getTable() != null)
            return new PiModelParameter(id, name, modified, descr, g, Type.TABLE,
                    choice.getTable());

        // Reached only when none of the six value elements is present.
        throw new IOException("Cannot create PiModelParameter from " +
                " ModelParameterComplexType, data element is unknown ! " +
                " The supported element types are: dblValue, intValue, boolValue," +
                " stringValue, dateTimeValue, table");
    }

    /**
     * Each typed constructor sets identity through the base constructor, stores its one original
     * value, then fills the current fields. valueType is taken as given, so callers must pass the
     * type that matches the value argument.
     */
    public PiModelParameter(String id, String name, boolean modifiedOrig, String descriptionOrig,
            PiModelParameterGroup parameterGroup, Type valueType, double dblValueOrig)
    {
        this(id, name, modifiedOrig, descriptionOrig, parameterGroup, valueType);
        this.dblValueOrig = dblValueOrig;
        initWithOriginals();
    }

    public PiModelParameter(String id, String name, boolean modifiedOrig, String descriptionOrig,
            PiModelParameterGroup parameterGroup, Type valueType, int intValueOrig)
    {
        this(id, name, modifiedOrig, descriptionOrig, parameterGroup, valueType);
        this.intValueOrig = intValueOrig;
        initWithOriginals();
    }

    public PiModelParameter(String id, String name, boolean modifiedOrig, String descriptionOrig,
            PiModelParameterGroup parameterGroup, Type valueType, boolean boolValueOrig)
    {
        this(id, name, modifiedOrig, descriptionOrig, parameterGroup, valueType);
        this.boolValueOrig = boolValueOrig;
        initWithOriginals();
    }

    public PiModelParameter(String id, String name, boolean modifiedOrig, String descriptionOrig,
            PiModelParameterGroup parameterGroup, Type valueType, String stringValueOrig)
    {
        this(id, name, modifiedOrig, descriptionOrig, parameterGroup, valueType);
        this.stringValueOrig = stringValueOrig;
        initWithOriginals();
    }

    public PiModelParameter(String id, String name, boolean modifiedOrig, String descriptionOrig,
            PiModelParameterGroup parameterGroup, Type valueType, UnmodifiableDate dateTimeValueOrig)
    {
        this(id, name, modifiedOrig, descriptionOrig, parameterGroup, valueType);
        this.dateTimeValueOrig = dateTimeValueOrig;
        initWithOriginals();
    }

    public PiModelParameter(String id, String name, boolean modifiedOrig, String descriptionOrig,
            PiModelParameterGroup parameterGroup, Type valueType, GlobalTableComplexType tableOrig)
    {
        this(id, name, modifiedOrig, descriptionOrig, parameterGroup, valueType);
        this.tableOrig = tableOrig;
        initWithOriginals();
    }

    /**
     * Stores the identity fields only and does not call initWithOriginals, so an object built with
     * just this constructor keeps an empty description and default values until restoreOriginals
     * runs.
     */
    public PiModelParameter(String id, String name, boolean modifiedOrig, String descriptionOrig,
            PiModelParameterGroup parameterGroup, Type valueType)
    {
        Arguments.require
                .notNull(id)
                .notNull(name)
                .notNull(valueType)
                .notNull(descriptionOrig)
                .notNull(parameterGroup);

        this.id = id;
        this.name = name;
        this.valueType = valueType;

        this.parameterGroup = parameterGroup;
        // The key takes the group id at construction; both fields are final, so createCopyNewGroup
        // is the way to place a parameter in another group.
        key = new CompoundKey<String, String>(this.id, this.parameterGroup.getId());

        this.descriptionOrig = descriptionOrig;
        this.modifiedOrig = modifiedOrig;
    }

    public CompoundKey<String, String> getKey() { return key; }

    public String getId() { return id; }

    public String getName() { return name; }

    public Type getValueType() { return valueType; }

    public String getDescription() { return description; }

    public PiModelParameterGroup getParameterGroup() { return parameterGroup; }

    public boolean isModified() { return modified; }

    /**
     * Each typed getter returns the current value only when valueType matches; getIntValue on a
     * DOUBLE parameter, for example, throws.
     */
    public boolean getBoolValue() {
        if (valueType == Type.BOOLEAN)
            return boolValue;
        throw new IllegalStateException("getBoolValue() only supported for Type.BOOLEAN");
    }
    public double getDblValue() {
        if (valueType == Type.DOUBLE)
            return dblValue;
        throw new IllegalStateException("getDblValue() only supported for Type.DOUBLE");
    }
    public int getIntValue() {
        if (valueType == Type.INTEGER)
            return intValue;
        throw new IllegalStateException("getIntValue() only supported for Type.INTEGER");
    }
    public String getStringValue() {
        if (valueType == Type.STRING)
            return stringValue;
        throw new IllegalStateException("getStringValue() only supported for Type.STRING");
    }
    public UnmodifiableDate getDateTimeValue() {
        if (valueType == Type.DATETIME)
            return dateTimeValue;
        throw new IllegalStateException("getDateTimeValue() only supported for Type.DATETIME");
    }
    /**
     * On first use tableOrig is converted into a PiTable, and later calls return the cached
     * instance. An IOException from the conversion leaves the cache empty, so the next call
     * converts again.
     */
    public PiTable getTable() throws IOException { 
        if (valueType == Type.TABLE)
        {
            if (table != null)
                return table;
            table = PiTable.createFromCastor(tableOrig);
            return table;
        }
        throw new IllegalStateException("getTable() only supported for Type.TABLE");
    }

    /** restores the original values of this parameter, discarding modifications */ 
    public void restoreOriginals() { initWithOriginals(); }

    /**
     * Copies every original field into its current one regardless of type, so the unused pairs
     * just receive their defaults again.
     */
    private void initWithOriginals()
    {
        description = descriptionOrig;
        dblValue = dblValueOrig; 
        intValue = intValueOrig;
        boolValue = boolValueOrig;
        stringValue = stringValueOrig;
        dateTimeValue = dateTimeValueOrig;
        // Dropping the cached table makes getTable rebuild from tableOrig, discarding changes made
        // on a previously returned PiTable.
        table = null;

        modified = false;
    }

    /**
     * Writes id, name, the current description and the current value for valueType; the time zone
     * is required even when the type is not DATETIME.
     */
    public ModelParameterComplexType getCastorObject(TimeZone displayTimeZone) throws IOException {
        Arguments.require.notNull(displayTimeZone);
        ModelParameterComplexType modelParameterCastor = new ModelParameterComplexType();
        modelParameterCastor.setId(id);
        modelParameterCastor.setName(name);
        modelParameterCastor.setDescription(description);

        ModelParameterComplexTypeChoice choice = new ModelParameterComplexTypeChoice();

        // Numbers and booleans are written as String.valueOf text, so 0.5 becomes "0.5" and an
        // unset double "NaN". DATETIME needs a non-null dateTimeValue, whose millisecond time is
        // split into PI date and time in the display time zone.
        if (valueType == Type.BOOLEAN)
            choice.setBoolValue(String.valueOf(boolValue));
        else if (valueType == Type.INTEGER)
            choice.setIntValue(String.valueOf(intValue));
        else if (valueType == Type.DOUBLE)
            choice.setDblValue(String.valueOf(dblValue));
        else if (valueType == Type.STRING)
            choice.setStringValue(stringValue);
        else if (valueType == Type.DATETIME)
            choice.setDateTimeValue(
                    PiCastorUtils.createPiDateTime(dateTimeValue.getTime(), displayTimeZone));
        else if (valueType == Type.TABLE)
        {
            // A modified parameter converts the cached PiTable back, so getTable must have built
            // it; otherwise the original Castor table object is written as is.
            if (modified)
                choice.setTable(table.getCastorObject());
            else
                choice.setTable(tableOrig);
        }
        else
            throw new IOException("Unsupported data type: " + valueType);

        modelParameterCastor.setModelParameterComplexTypeChoice(choice);

        return modelParameterCastor;
    }

    /**
     * The copy keeps id, name and type but is keyed by the new group's id. The current description
     * and modified flag become the copy's originals, while the value comes from the original value
     * field. Because initWithOriginals runs, the copy reports isModified() as false and has no
     * cached table.
     */
    public final PiModelParameter createCopyNewGroup(PiModelParameterGroup group)
    {
        if (valueType == Type.BOOLEAN)
            return new PiModelParameter(id, name, modified, description, group, valueType, boolValueOrig);
        else if (valueType == Type.INTEGER)
            return new PiModelParameter(id, name, modified, description, group, valueType, intValueOrig);
        else if (valueType == Type.DOUBLE)
            return new PiModelParameter(id, name, modified, description, group, valueType, dblValueOrig);
        else if (valueType == Type.STRING)
            return new PiModelParameter(id, name, modified, description, group, valueType, stringValueOrig);
        else if (valueType == Type.DATETIME)
            return new PiModelParameter(id, name, modified, description, group, valueType, dateTimeValueOrig);
        else if (valueType == Type.TABLE)
            return new PiModelParameter(id, name, modified, description, group, valueType, tableOrig);
        else 
            throw new IllegalStateException("Unsupported data type: " + valueType);
    }
}
