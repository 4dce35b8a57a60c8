package nl.ixvodex.fews.castor.pi.types;

import java.util.Hashtable;
import java.util.TimeZone;

/**
 * A time zone that observes daylight saving time, by its id (e.g. "Europe/Amsterdam"). The members
 * are the time zone ids of this Java runtime whose zone uses daylight saving time, so every member
 * parses back to such a zone.
 */
public class DaylightSavingObservedTimeZoneEnumStringType implements java.io.Serializable {

    private static Hashtable<String, DaylightSavingObservedTimeZoneEnumStringType> _memberTable = init();

    private final int type;

    private final String stringValue;

    private DaylightSavingObservedTimeZoneEnumStringType(int type, String value) {
        super();
        this.type = type;
        this.stringValue = value;
    }

    public int getType() {
        return this.type;
    }

    private static Hashtable<String, DaylightSavingObservedTimeZoneEnumStringType> init() {
        Hashtable<String, DaylightSavingObservedTimeZoneEnumStringType> members = new Hashtable<>();
        for (String id : TimeZone.getAvailableIDs()) {
            if (TimeZone.getTimeZone(id).useDaylightTime())
                members.put(id, new DaylightSavingObservedTimeZoneEnumStringType(members.size(), id));
        }
        return members;
    }

    public String toString() {
        return this.stringValue;
    }

    /**
     * Null, an unknown id or the id of a zone without daylight saving time throws
     * IllegalArgumentException.
     */
    public static DaylightSavingObservedTimeZoneEnumStringType valueOf(String string) {
        DaylightSavingObservedTimeZoneEnumStringType obj = null;
        if (string != null)
            obj = _memberTable.get(string);
        if (obj == null)
            throw new IllegalArgumentException("'" + string + "' is not a valid DaylightSavingObservedTimeZoneEnumStringType");
        return obj;
    }
}
