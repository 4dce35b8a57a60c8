/*
 * Encodes the quality flag of a time series value as a fixed byte code combining a source
 * (original, corrected, completed) with a quality (reliable, doubtful, unreliable). The get(byte)
 * lookup turns a stored byte back into its constant. The to... methods derive a related flag by
 * replacing one of the two properties while keeping the other. DELETED has no source, and every
 * conversion rejects it with an IllegalStateException.
 */
package nl.ixvodex.util.timeseries;

public enum Flag {
    //never change numbering of flags.

    ORIGINAL_RELIABLE(0, Source.ORIGINAL, Quality.RELIABLE, FlagMessages.get("Flag.original_reliable")),
    CORRECTED_RELIABLE(1, Source.CORRECTED, Quality.RELIABLE, FlagMessages.get("Flag.corrected_reliable")),
    COMPLETED_RELIABLE(2, Source.COMPLETED, Quality.RELIABLE, FlagMessages.get("Flag.completed_reliable")),

    ORIGINAL_DOUBTFUL(3, Source.ORIGINAL, Quality.DOUBTFUL, FlagMessages.get("Flag.original_doubtful")),
    CORRECTED_DOUBTFUL(4, Source.CORRECTED, Quality.DOUBTFUL, FlagMessages.get("Flag.corrected_doubtful")),
    COMPLETED_DOUBTFUL(5, Source.COMPLETED, Quality.DOUBTFUL, FlagMessages.get("Flag.completed_doubtful")),

    ORIGINAL_UNRELIABLE(6, Source.ORIGINAL, Quality.UNRELIABLE, FlagMessages.get("Flag.original_unreliable")),
    CORRECTED_UNRELIABLE(7, Source.CORRECTED, Quality.UNRELIABLE, FlagMessages.get("Flag.corrected_unreliable")),
    COMPLETED_UNRELIABLE(8, Source.COMPLETED, Quality.UNRELIABLE, FlagMessages.get("Flag.completed_unreliable")),

    ORIGINAL_MISSING(9, Source.ORIGINAL, Quality.UNRELIABLE, FlagMessages.get("Flag.original_missing")),

	DELETED(10, null, Quality.UNRELIABLE, FlagMessages.get("Flag.deleted")),

    SET_FLAG_ONLY_TO_ORIGINAL_RELIABLE(11, Source.ORIGINAL, Quality.RELIABLE, FlagMessages.get("Flag.set_original_reliable")),
    SET_FLAG_ONLY_TO_ORIGINAL_UNRELIABLE(12, Source.ORIGINAL, Quality.UNRELIABLE, FlagMessages.get("Flag.set_original_unreliable")),

	ARCHIVE_MISSING(13, Source.COMPLETED, Quality.UNRELIABLE, "archiveMissing"),
    ACCUMULATION_RESET(14, Source.ORIGINAL, Quality.RELIABLE, FlagMessages.get("Flag.accumulation_reset")),
    ;

    /**
     * Lookup table indexed by byte code; it works because the codes run from 0 to 14 without gaps
     * or repeats, so every slot is filled.
     */
    private static final Flag[] TYPES;

    static {
        // A new constant needs the next free code. A code at or above the constant count makes
        // this block throw and fails class initialization, and a repeated code leaves a slot
        // empty, so get returns null for it.
        Flag[] values = Flag.class.getEnumConstants();
        TYPES = new Flag[values.length];
        for(Flag flag : values) {
            TYPES[flag.byteFlag] = flag;
        }
    }

    /**
     * Maps a stored byte back to its flag, or null when out of range; for example get((byte) 9)
     * gives ORIGINAL_MISSING, and get(Bytes.CONSTANT_FLAG_UNKNOWN), which is 100, gives null.
     */
    public static Flag get(byte flag) {
        if(flag < 0) return null;
        if(flag >= TYPES.length) return null;
        return TYPES[flag];
    }

    /**
     * Apart from CONSTANT_FLAG_UNKNOWN, these fields are filled from toByte() during class
     * initialization. That makes them not constant expressions, so they cannot be used as switch
     * case labels.
     */
    public interface Bytes {
        byte ORIGINAL_RELIABLE = Flag.ORIGINAL_RELIABLE.toByte();
        byte CORRECTED_RELIABLE = Flag.CORRECTED_RELIABLE.toByte();
        byte COMPLETED_RELIABLE = Flag.COMPLETED_RELIABLE.toByte();

        byte ORIGINAL_DOUBTFUL = Flag.ORIGINAL_DOUBTFUL.toByte();
        byte CORRECTED_DOUBTFUL = Flag.CORRECTED_DOUBTFUL.toByte();
        byte COMPLETED_DOUBTFUL = Flag.COMPLETED_DOUBTFUL.toByte();

        byte ORIGINAL_UNRELIABLE = Flag.ORIGINAL_UNRELIABLE.toByte();
        byte CORRECTED_UNRELIABLE = Flag.CORRECTED_UNRELIABLE.toByte();
        byte COMPLETED_UNRELIABLE = Flag.COMPLETED_UNRELIABLE.toByte();

        byte ORIGINAL_MISSING = Flag.ORIGINAL_MISSING.toByte();
        byte DELETED = Flag.DELETED.toByte();

        byte SET_FLAG_ONLY_TO_ORIGINAL_RELIABLE = Flag.SET_FLAG_ONLY_TO_ORIGINAL_RELIABLE.toByte();
        byte SET_FLAG_ONLY_TO_ORIGINAL_UNRELIABLE = Flag.SET_FLAG_ONLY_TO_ORIGINAL_UNRELIABLE.toByte();

        byte ARCHIVE_MISSING = Flag.ARCHIVE_MISSING.toByte();
        byte ACCUMULATION_RESET = Flag.ACCUMULATION_RESET.toByte();

        /* Constant flag which is unknown */
        byte CONSTANT_FLAG_UNKNOWN = 100;
    }

    public enum Source {ORIGINAL, COMPLETED, CORRECTED}

    public enum Quality {RELIABLE, DOUBTFUL, UNRELIABLE;}

	private final byte byteFlag;
	private final Source source;
    private final Quality quality;
	private final String name;
    private final String localizedName;

    Flag(int byteFlag, Source source, Quality quality, String localizedName) {
		this.byteFlag = (byte) byteFlag;
        this.source = source;
        this.quality = quality;
		// Lower-cases the constant name and turns underscores into spaces, e.g. ORIGINAL_MISSING
		// becomes "original missing"; toString returns this text, so its output cannot be passed
		// to valueOf.
		this.name = super.name().toLowerCase().replace('_', ' ');
        this.localizedName = localizedName;
	}

	public byte toByte() {
		return byteFlag;
	}

    /**
     * DELETED has a null source, so all three source checks are false for it, while isUnreliable
     * is true.
     */
    public boolean isOriginal()  { return source == Source.ORIGINAL; }

    public boolean isCorrected() { return source == Source.CORRECTED; }

    public boolean isCompleted() { return source == Source.COMPLETED; }
	
	public boolean isReliable() { return quality == Quality.RELIABLE; }

    public boolean isDoubtful() { return quality == Quality.DOUBTFUL; }

    public boolean isUnreliable() { return quality == Quality.UNRELIABLE; }

	/**
	 * Keeps the source, but only the original source has a dedicated missing flag; corrected and
	 * completed fall back to their unreliable variant, e.g. CORRECTED_DOUBTFUL becomes
	 * CORRECTED_UNRELIABLE. The DELETED check comes first because a switch on its null source
	 * would otherwise throw NullPointerException.
	 */
	public Flag toMissing() {
		if(this == DELETED) throw new IllegalStateException("this == DELETED");
		switch(source) {
			case ORIGINAL: return ORIGINAL_MISSING;
			case CORRECTED: return CORRECTED_UNRELIABLE;
			case COMPLETED: return COMPLETED_UNRELIABLE;
			default: throw new RuntimeException();
		}
	}

    public Flag toUnreliable() {
        if(this == DELETED) throw new IllegalStateException("this == DELETED");
        switch(source) {
            case ORIGINAL: return ORIGINAL_UNRELIABLE;
            case CORRECTED: return CORRECTED_UNRELIABLE;
            case COMPLETED: return COMPLETED_UNRELIABLE;
            default: throw new RuntimeException();
        }
    }

    /**
     * Chooses by source alone, so special flags collapse as well: both
     * SET_FLAG_ONLY_TO_ORIGINAL_UNRELIABLE.toReliable() and ACCUMULATION_RESET.toReliable() yield
     * ORIGINAL_RELIABLE.
     */
    public Flag toReliable() {
		if(this == DELETED) throw new IllegalStateException("this == DELETED");
		switch(source) {
			case ORIGINAL: return ORIGINAL_RELIABLE;
			case CORRECTED: return CORRECTED_RELIABLE;
			case COMPLETED: return COMPLETED_RELIABLE;
			default: throw new RuntimeException();
		}
	}

    public Flag toDoubtful() {
        if(this == DELETED) throw new IllegalStateException("this == DELETED");
        switch(source) {
            case ORIGINAL: return ORIGINAL_DOUBTFUL;
            case CORRECTED: return CORRECTED_DOUBTFUL;
            case COMPLETED: return COMPLETED_DOUBTFUL;
            default: throw new RuntimeException();
        }
    }

    /**
     * Keeps the quality and replaces the source; ORIGINAL_MISSING is stored with UNRELIABLE
     * quality, so ORIGINAL_MISSING.toOriginal(false) returns ORIGINAL_UNRELIABLE and the missing
     * marker is lost.
     */
    public Flag toOriginal(boolean isMissing) {
        if(this == DELETED) throw new IllegalStateException("this == DELETED");
        if(isMissing) return ORIGINAL_MISSING;
        switch(quality) {
            case RELIABLE: return ORIGINAL_RELIABLE;
            case DOUBTFUL: return ORIGINAL_DOUBTFUL;
            case UNRELIABLE: return ORIGINAL_UNRELIABLE;
            default: throw new RuntimeException();
        }
    }

    /**
     * Delegates to the quality conversions, so DELETED still gets an IllegalStateException; a null
     * argument fails in the switch with a NullPointerException.
     */
    public Flag toQuality(Quality newQuality) {
        switch(newQuality) {
            case RELIABLE: return toReliable();
            case DOUBTFUL: return toDoubtful();
            case UNRELIABLE: return toUnreliable();
            default: throw new RuntimeException("Unknown source!");
        }
    }

    /**
     * The ORIGINAL case always passes isMissing as false, so this method never produces
     * ORIGINAL_MISSING.
     */
    public Flag toSource(Source newSource) {
        switch(newSource) {
            case ORIGINAL: return toOriginal(false);
            case CORRECTED: return toCorrected();
            case COMPLETED: return toCompleted();
            default: throw new RuntimeException("Unknown source!");
        }
    }

    public Flag toCorrected() {
        if(this == DELETED) throw new IllegalStateException("this == DELETED");
        switch(quality) {
            case RELIABLE: return CORRECTED_RELIABLE;
            case DOUBTFUL: return CORRECTED_DOUBTFUL;
            case UNRELIABLE: return CORRECTED_UNRELIABLE;
            default: throw new RuntimeException();
        }
    }

    private Flag toCompleted() {
        if(this == DELETED) throw new IllegalStateException("this == DELETED");
        switch(quality) {
            case RELIABLE: return COMPLETED_RELIABLE;
            case DOUBTFUL: return COMPLETED_DOUBTFUL;
            case UNRELIABLE: return COMPLETED_UNRELIABLE;
            default: throw new RuntimeException();
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the text looked up from FlagMessages when the enum was initialized, except for
     * ARCHIVE_MISSING, which carries a fixed text.
     */
    public String getLocaleName() {
        return localizedName;
    }

    public String toString() {
		return name;
	}
}
