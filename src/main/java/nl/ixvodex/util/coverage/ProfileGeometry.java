/*
 * Represents a one-dimensional profile as an ascending array of chainages, with optional bottom
 * levels, top levels, geo points and labels that hold one entry per chainage. The full constructor
 * checks these arrays, and the shorter constructors pass null for the parts they lack. Each getter
 * returns null, -1 or NaN when its array is absent, and otherwise indexes the array directly over
 * 0..size-1. Grid, cell and polygon operations of Geometry are not supported and throw. Equality
 * and a lazily cached hash compare array contents, while toKey gives each instance its own
 * identity key.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ReferencesOtherNones;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/**
 * Profile geometry defined by chainages
 */
public final class ProfileGeometry implements Geometry {

    public static final Clasz<ProfileGeometry> clasz = Clasz.get(ProfileGeometry.class);

    public static final ProfileGeometry NONE = new ProfileGeometry();

    /**
     * Drawn once per instance, so toKey differs even between two geometries that equals reports as
     * equal.
     */
    private final long identityKey = IdentityKey.next();

    private final int size;
    /**
     * Taken from the first point by the constructor; null when the profile has no points.
     */
    private final GeoDatum geoDatum;
    private final double[] chainages;
    private final double[] bottoms;
    private final double[] tops;
    private final GeoPoint[] points;
    private final UniqueList<String> labels;
    /**
     * Zero means the hash has not been computed yet; see hashCode.
     */
    private int cachedHashCode = 0;

    /*
          * Dummy Constructor
          */
    @NoneConstructor(ReferencesOtherNones.NO)
    private ProfileGeometry() {
        // The empty profile has size 0, no chainages and the WGS 1984 datum; every optional array
        // is null, so its getters return null, NaN or -1.
        this.size = 0;
        this.chainages = Clasz.doubles.emptyArray();
        this.geoDatum = GeoDatum.WGS_1984;
        this.points = null;
        this.bottoms = null;
        this.tops = null;
        this.labels = null;
    }

    public ProfileGeometry(double[] chainages) {
        this(chainages, null, null);
    }

    public ProfileGeometry(double[] chainages, String[] labels) {
        this(chainages, null, labels);
    }

    public ProfileGeometry(double[] chainages, GeoPoint[] points, String[] labels) {
        this(chainages, null, null, points, labels);
    }

    /**
     * Chainages must be non-null and sorted ascending, and each optional array must have one entry
     * per chainage; null optional arrays are accepted, since the shorter constructors pass them.
     * For example, chainages {0, 10, 25} need three bottoms, tops, points or labels where these
     * are given, while {0, 25, 10} is rejected.
     */
    public ProfileGeometry(double[] chainages, double[] bottoms, double[] tops, GeoPoint[] points, String[] labels) {
        Arguments.require
                .notNull(chainages)
                .sortedAscending(chainages)
                .lengthOf(chainages.length, bottoms)
                .lengthOf(chainages.length, tops)
                .lengthOf(chainages.length, labels)
                .lengthOf(chainages.length, points)
                .notContainsNull(points)
                .notContainsNull(labels)
        ;
        this.size = chainages.length;
        this.chainages = ObjectUtils.unsafe(chainages);
        // The datum is read from the first point only and is not compared against the other
        // points.
        this.geoDatum = points == null ? null : points[0].getGeoDatum();
        this.points = ObjectUtils.unsafe(points);
        this.bottoms = ObjectUtils.unsafe(bottoms);
        this.tops = ObjectUtils.unsafe(tops);
        // Kept in a UniqueList so that indexOfLabel can look a label up and return its position.
        this.labels = labels == null ? null : Clasz.strings.newUniqueList(labels);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.PROFILE;
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public IndexMap getMask() {
        return null;
    }

    @Override
    public double getChainage(int index) {
        return this.chainages[index];
    }

    @Override
    public int indexOfClosestPoint(GeoPoint geoPoint) {
        // Delegates the distance search over the stored points to GeoPointUtils.findClosest and
        // returns the index it finds.
        return GeoPointUtils.findClosest(this.points, geoPoint);
    }

    @Override
    public String getLabel(int index) {
        if (this.labels == null)
            return null;
        return this.labels.get(index);
    }

    @Override
    public int indexOfLabel(String label) {
        if (this.labels == null)
            return -1;
        return this.labels.indexOf(label);
    }

    @Override
    public GeoPoint getPoint(int index) {
        if (this.points == null)
            return null;
        return this.points[index];
    }

    @Override
    public double getX(int index) {
        if (this.points == null)
            return Double.NaN;
        return this.points[index].getX();
    }

    @Override
    public double getY(int index) {
        if (this.points == null)
            return Double.NaN;
        return this.points[index].getY();
    }

    @Override
    public double getZ(int index) {
        if (this.points == null)
            return Double.NaN;
        return this.points[index].getZ();
    }

    @Override
    public double getBottomZ(int index) {
        if (this.bottoms == null)
            return Double.NaN;
        return this.bottoms[index];
    }

    @Override
    public double getTopZ(int index) {
        if (this.tops == null)
            return Double.NaN;
        return this.tops[index];
    }

    @Override
    public GeoDatum getGeoDatum() {
        return this.geoDatum;
    }

    /**
     * Relies on the ascending order enforced by the constructor; iStart is passed on to
     * DoubleArrayUtils unchanged.
     */
    int binarySearchChainage(double chain, int iStart) {
        return DoubleArrayUtils.binarySearch(this.chainages, 0, this.chainages.length, chain, iStart);
    }

    @Override
    public GeoPoint getNorthWest() {
        // TODO Why is the profile geometry asked for the north west?
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    /**
     * This and every override below it up to marshal throw, because a profile has only positions
     * along one axis and no rows, columns or cells.
     */
    @Override
    public GeoPoint getSouthEast() {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public double getCellWidth() {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public double getCellHeight() {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public double getColumnWidth(int col) {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public double getRowHeight(int row) {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public int getRows() {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public int getCols() {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public int indexOfColRow(int col, int row) {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public double getRow(double y) {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public double getCol(double x) {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint point) {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public GeoMultiPoint getRowSeparator(int row, EditableGeoMultiPoint point) {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public GeoMultiPoint getColumnSeparator(int col, EditableGeoMultiPoint point) {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public GeoMultiPoint getLine(int index) {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public double getArea(int index) {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public void marshal(FastBufferedOutputStream out) {
        throw new UnsupportedOperationException("Not supported for profile geometry");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || this.getClass() != o.getClass())
            return false;

        // Both hashes are cached after their first call, so comparing them rejects most unequal
        // profiles before the arrays are walked.
        if (this.hashCode() != o.hashCode())
            return false;

        // The datum is not compared separately; it follows from the first point, which the points
        // comparison already covers.
        ProfileGeometry that = (ProfileGeometry) o;
        if (!Arrays.equals(this.chainages, that.chainages))
            return false;
        if (!UniqueList.equals(this.labels, that.labels))
            return false;
        // Arrays.equals compares the points element by element with their own equals and treats
        // two null arrays as equal.
        if (!Arrays.equals(this.points, that.points))
            return false;
        if (!Arrays.equals(this.bottoms, that.bottoms))
            return false;
        return Arrays.equals(this.tops, that.tops);
    }

    @Override
    public int hashCode() {
        // A stored value of zero means nothing is cached, so a profile whose hash works out to
        // exactly 0 is recomputed on every call.
        int cachedHashCode = this.cachedHashCode;
        if (cachedHashCode != 0)
            return cachedHashCode;
        // The chainage hash is folded with each optional part using the factor 31, and an absent
        // part adds 0, so a profile with only chainages hashes to 31^4 times the chainage hash,
        // with int overflow.
        int result = Arrays.hashCode(this.chainages);
        result = 31 * result + (this.labels != null ? this.labels.hashCode() : 0);
        result = 31 * result + (this.points != null ? Arrays.hashCode(this.points) : 0);
        result = 31 * result + (this.bottoms != null ? Arrays.hashCode(this.bottoms) : 0);
        result = 31 * result + (this.tops != null ? Arrays.hashCode(this.tops) : 0);
        return this.cachedHashCode = result;
    }

    @Override
    public long getMemorySize() {
        // Adds nothing when MemorySizeUtils reports this instance as already counted, so a
        // geometry that is reached more than once is summed once.
        if (MemorySizeUtils.isAlreadyCounted(this))
            return 0;
        return clasz.getShallowMemorySize()
                + MemorySizeUtils.sizeOf(this.chainages)
                + MemorySizeUtils.sizeOf(this.bottoms)
                + MemorySizeUtils.sizeOf(this.tops)
                + MemorySizeUtils.sizeOf(this.points)
                + MemorySizeUtils.sizeOf(this.labels);
    }

    @Override
    public Key toKey() {
        // A new key wraps the per-instance number, so caches keyed on it treat equal but distinct
        // profiles as different.
        return new IdentityKey(this.identityKey);
    }

    // Copies the chainages as floats into the given array
    public void readChainages(float[] values) {
        // The loop is bounded by the target array, so a shorter array receives only the leading
        // chainages, while a longer one runs past the end of chainages and throws. The narrowing
        // to float can lose precision; a chainage of 0.1, for example, becomes the nearest float
        // value.
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) this.chainages[i];
        }
    }
}
