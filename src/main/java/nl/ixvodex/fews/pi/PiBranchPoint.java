/*
 * Holds one point along a branch: its chainage, a required label and an optional geographic
 * position, with value equality and a cached text form. creatFromCastor maps an unmarshalled point
 * element onto the constructor.
 */
package nl.ixvodex.fews.pi;

import nl.ixvodex.fews.castor.pi.NodePointComplexType;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * Immutable.
 */
public class PiBranchPoint {

	public static PiBranchPoint creatFromCastor(NodePointComplexType castor, GeoDatum geoDatum) {

		// geopoint
		GeoPoint geoPoint = null;
		// A position is built only when both X and Y are present, with Z passed as read. geoDatum
		// is dereferenced only in that case.
		if (castor.hasX() && castor.hasY())
			geoPoint = geoDatum.createXYZ(castor.getX(), castor.getY(), castor.getZ());

		// chainage
		double chainage = castor.getChainage();

		// label
		String label = castor.getLabel();

		return new PiBranchPoint(geoPoint, chainage, label);
	}

	private GeoPoint geoPoint;
	private final double chainage;
	private final String label;
	private String toString = null;

	public PiBranchPoint(double chainage, String label) {
		this(null, chainage, label);
	}

	public PiBranchPoint(GeoPoint geoPoint, double chainage, String label) {
		if (label == null)
			throw new NullPointerException("Argument 'label' missing");
		this.geoPoint = geoPoint;
		this.chainage = chainage;
		this.label = label;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public double getChainage() {
		return chainage;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (hashCode() != o.hashCode()) return false;
		if (getClass() != o.getClass()) return false;

		final PiBranchPoint that = (PiBranchPoint) o;

		if (this.chainage != that.chainage) return false;
		if (this.geoPoint != null ? !geoPoint.equals(that.geoPoint) : that.geoPoint != null) return false;
		if (!label.equals(that.label)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = geoPoint != null ? geoPoint.hashCode() : 0;
		// Zero is mapped to 0L so that 0.0 and -0.0, which equals treats as equal through !=, also
		// hash alike.
		long temp = chainage != 0d ? Double.doubleToLongBits(chainage) : 0L;
		result = 29 * result + (int) (temp ^ (temp >>> 32));
		result = 29 * result + label.hashCode();
		return result;
	}

	@Override
	public String toString() {
		if (toString != null) return toString;
		// Label P1, chainage 12.5 and no position give "P1:12.5". The result is cached and reused
		// by later calls.
		toString = label + ":" + chainage;
		if (geoPoint != null)
			toString += (":" + geoPoint.toString());
		return toString;
	}
}
