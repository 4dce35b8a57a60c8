package nl.ixvodex.fews.pi.modifiers;

/**
 * Replaces the rating curve of a location by a table: stages[i], discharges[i] and flags[i] form
 * one row. There are no setters, so the constructor fixes every value; arrays are kept by reference.
 */
public class PiTableRatingCurveModifier {
    private String ratingCurveComment;
    private float[] stages;
    private float[] discharges;
    private byte[] flags;
    private String locationId;
    private String[] qualifierIds;

    public PiTableRatingCurveModifier(String ratingCurveComment, float[] stages, float[] discharges, byte[] flags, String locationId, String[] qualifierIds) {
        this.ratingCurveComment = ratingCurveComment;
        this.stages = stages;
        this.discharges = discharges;
        this.flags = flags;
        this.locationId = locationId;
        this.qualifierIds = qualifierIds;
    }

    public String getRatingCurveComment() {
        return ratingCurveComment;
    }

    public int getRowCount() {
        return stages.length;
    }

    public float[] getStages() {
        return stages;
    }

    public float[] getDischarges() {
        return discharges;
    }

    public byte[] getFlags() {
        return flags;
    }

    public String getLocationId() {
        return locationId;
    }

    /**
     * A null qualifier array counts as zero.
     */
    public int getQualifierCount() {
        return qualifierIds != null ? qualifierIds.length : 0;
    }

    public String getQualifierId(int i) {
        return qualifierIds[i];
    }
}
