package nl.ixvodex.fews.pi.modifiers;

/**
 * Overrules the value(s) of one attribute of one location. Exactly one of the value arrays is set,
 * chosen by the factory method used: texts, booleans, date times (millis) or numbers.
 */
public class PiLocationAttributeModifier {
    private final String locationId;
    private final String attributeId;
    private final String[] texts;
    private final boolean[] booleans;
    private final long[] dateTimes;
    private final double[] numbers;

    private PiLocationAttributeModifier(String locationId, String attributeId, String[] texts, boolean[] booleans, long[] dateTimes, double[] numbers) {
        this.locationId = locationId;
        this.attributeId = attributeId;
        this.texts = texts;
        this.booleans = booleans;
        this.dateTimes = dateTimes;
        this.numbers = numbers;
    }

    public static PiLocationAttributeModifier createPiLocationAttributeModifier(String locationId, String attributeId, String[] texts) {
        return new PiLocationAttributeModifier(locationId, attributeId, texts, null, null, null);
    }

    public static PiLocationAttributeModifier createPiLocationAttributeModifier(String locationId, String attributeId, boolean[] booleans) {
        return new PiLocationAttributeModifier(locationId, attributeId, null, booleans, null, null);
    }

    public static PiLocationAttributeModifier createPiLocationAttributeModifier(String locationId, String attributeId, long[] dateTimes) {
        return new PiLocationAttributeModifier(locationId, attributeId, null, null, dateTimes, null);
    }

    public static PiLocationAttributeModifier createPiLocationAttributeModifier(String locationId, String attributeId, double[] numbers) {
        return new PiLocationAttributeModifier(locationId, attributeId, null, null, null, numbers);
    }

    public String getLocationId() {
        return locationId;
    }

    public String getAttributeId() {
        return attributeId;
    }

    /**
     * Null unless the modifier holds text values.
     */
    public String[] getTexts() {
        return texts;
    }

    /**
     * Null unless the modifier holds boolean values.
     */
    public boolean[] getBooleans() {
        return booleans;
    }

    /**
     * Null unless the modifier holds date time values (millis).
     */
    public long[] getDateTimes() {
        return dateTimes;
    }

    /**
     * Null unless the modifier holds number values.
     */
    public double[] getNumbers() {
        return numbers;
    }
}
