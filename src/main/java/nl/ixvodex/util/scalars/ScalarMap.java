/*
 * Holds a grid of float values over one or more numeric domain axes, stored flat so the value
 * count equals the product of the axis sizes. Both constructors enforce that every axis is frozen,
 * NaN-free, unmasked and has at least two points. Marshalling can omit the axes when they equal
 * those of a template map; unmarshalling then takes them from the template passed by the reader.
 * Memory sizing uses the same template idea but counts an axis as shared only when it is the
 * identical object. An optional sigma reference and background loading cover the values, axes and
 * sigma reference together.
 */
package nl.ixvodex.util.scalars;

import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.BytesSegmentResource;
import nl.ixvodex.util.BytesSegmentsOutput;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Cursor;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.Floats;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class ScalarMap implements Duplicable<ScalarMap> {
	//@formatter:off

	public static final Clasz<ScalarMap> clasz = Clasz.get(ScalarMap.class);

	/**
	 * Size is fixed: the first constructor freezes it and the second requires a non-resizable
	 * Floats.
	 */
	private final Floats values;
	private final Floats[] domainAxes;
	/**
	 * Optional; when set, its size matches that of axis 1.
	 */
	private Floats sigmaReference = null;

	/**
	 * Example: axes of sizes 3 and 4 give 12 values, all set to initialValue.
	 */
	public ScalarMap(Floats[] domainAxes, float initialValue) {
		Arguments.require.notNullAndNotEmpty(domainAxes)
		.notContainsNull(domainAxes).isTrueForEach(Floats::isFrozen, domainAxes)
		.notForEach(Floats::containsNaN, domainAxes)
		.isTrueForEach(f -> f.getMask() == null, domainAxes)
		.isTrueForEach(f -> f.size() >= 2, domainAxes);
		this.domainAxes = ObjectUtils.unsafe(domainAxes);
		values = new Floats(getSize(domainAxes), initialValue);
		values.freezeSize();
	}

	/**
	 * Besides the axis checks, the values must be unmasked, not resizable, and exactly as many as
	 * the product of the axis sizes.
	 */
	public ScalarMap(Floats values, Floats[] domainAxes) {
		Arguments.require.notNullAndNot(Floats::isResizable, values)
		.isNull(values.getMask())
		.equals(getSize(domainAxes), values.size())

		.notNullAndNotEmpty(domainAxes)
		.notContainsNull(domainAxes).isTrueForEach(Floats::isFrozen, domainAxes)
		.notForEach(Floats::containsNaN, domainAxes)
		.isTrueForEach(f -> f.getMask() == null, domainAxes)
		.isTrueForEach(f -> f.size() >= 2, domainAxes);
		this.values = values;
		this.domainAxes = ObjectUtils.unsafe(domainAxes);
	}

	public Floats getValues() {
		return values;
	}

	public Floats getDomainAxis(int ix) {
		return domainAxes[ix];
	}

	public int getDomainAxisCount(){
		return domainAxes.length;
	}

	/**
	 * Format: UTF tag "S", UTF version "1", the values, an int axis count, then that many axes; a
	 * count of -1 means the axes were omitted and must come from template.
	 */
	public static ScalarMap unmarshal(FastBufferedInputStream in, BytesSegmentResource segmentResource, Cursor guiCursor, ScalarMap template) throws IOException {
		String tag = in.readUTF();
		String version = in.readUTF();
		if (!TextUtils.equals(tag, "S")) throw new IOException("S tag missing");
		if (!TextUtils.equals(version, "1")) throw new IOException("Unknown version " + version);

		Floats values = Floats.unmarshal(in, segmentResource, guiCursor);
		// Freezing the size meets the constructor's not-resizable requirement.
		values.freezeSize();

		int axesCount = in.readInt();
		Floats[] domainAxes;
		if (axesCount == -1) {
			if (template == null)
				throw new IOException("Domain axes values are missing");
			else {
				domainAxes = new Floats[template.domainAxes.length];
				// The array is new but holds the template's own axis objects, so getMemorySize
				// with that template counts them once.
				ObjectArrayUtils.arraycopy(template.domainAxes, 0, domainAxes, 0, domainAxes.length);
			}
		} else {
			// Any count below 1 other than -1 is rejected.
			if (axesCount < 1) throw new IOException("domainCount < 1;" + axesCount);
			domainAxes = new Floats[axesCount];
			for (int i = 0; i < domainAxes.length; i++) {
				Floats domainValues = Floats.unmarshal(in, segmentResource, guiCursor);
				// The constructor requires frozen axes.
				domainValues.freeze();
				domainAxes[i] = domainValues;
			}
		}

		return new ScalarMap(values, domainAxes);
	}

	/**
	 * A non-null template must also be supplied to unmarshal; otherwise the -1 axis count cannot
	 * be resolved.
	 */
	public void marshall(FastBufferedOutputStream out, BytesSegmentsOutput segmentsOutput, ScalarMap template) throws IOException {
		assert values.size() == getSize(domainAxes);
		assert values.getMask() == null;
		out.writeUTF("S");
		out.writeUTF("1");

		values.marshall(out, segmentsOutput);

		// Arrays.equals compares the axes element by element with Floats.equals, not by identity.
		boolean differentAxes = !(template != null && Arrays.equals(template.domainAxes, domainAxes));
		out.writeInt(differentAxes ? domainAxes.length : -1);
		// When the axes match the template, nothing is written after the -1.
		if (!differentAxes) return;
		for (Floats domainAxe : domainAxes) {
			domainAxe.marshall(out, segmentsOutput);
		}
	}

	public int size() {
		return values.size();
	}

	@Override
	public ScalarMap duplicate() {
		// The values and the axes array are new, but the axis objects themselves are shared with
		// this map.
		return new ScalarMap(values.duplicate(), domainAxes.clone());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		// Requires the exact class, so equality is symmetric.
		if (o.getClass() != ScalarMap.class) return false;
		return fastEquals((ScalarMap)o);
	}

	public boolean fastEquals(ScalarMap other) {
		if (this == other) return true;
		if (other == null) return false;
		// The size comparison rules out maps of different sizes before their contents are
		// compared.
		if (values.size() != other.values.size()) return false;
		return values.fastEquals(other.values) && Arrays.equals(domainAxes, other.domainAxes);
	}

	@Override
	public int hashCode() {
		// Only the size is hashed, which stays consistent with equals because equal maps always
		// have equal sizes.
		return values.size();
	}

	public long getMemorySize(ScalarMap template) {
		long s = clasz.getShallowMemorySize() + values.getMemorySize();
		Floats[] templateAxes = template != null ? template.domainAxes : null;
		for (int i = 0; i < domainAxes.length; i++) {
			Floats domainAxis = domainAxes[i];
			// An axis is skipped only if it is the same object at the same index, which is
			// stricter than the equals test used when marshalling.
			if (templateAxes != null  && i < templateAxes.length && templateAxes[i] == domainAxis) continue;
			s += domainAxis.getMemorySize();
		}
		return s;
	}

	/**
	 * Each non-null map is measured against the previous non-null map as template; three maps
	 * sharing the same axis objects count those axes once, then only the shallow size and values
	 * for the other two.
	 */
	public static long getMemorySize(ScalarMap[] scalarMaps, int pos, int len) {
		if (scalarMaps == null) return 0;
		long s = 0;
		ScalarMap template = null;
		for (int i = pos, limit = pos + len; i < limit; i++) {
			ScalarMap scalarMap = scalarMaps[i];
			if (scalarMap == null) continue;
			s += scalarMap.getMemorySize(template);
			template = scalarMap;
		}
		return s;
	}

	public long getMarshalledSize(ScalarMap template){
		long marshalledSize = values.getMarshalledSize();
		// Uses the same equality rule as marshall, so the axes are counted exactly when marshall
		// would write them.
		boolean sameAxis = template != null && Arrays.equals(template.domainAxes, domainAxes);
		if(sameAxis)
			return marshalledSize;
		else
			for(Floats domainAxis : domainAxes)
				marshalledSize+= domainAxis.getMarshalledSize();

		return marshalledSize;
	}

	/**
	 * Example: axes of sizes 3, 4 and 5 give 60.
	 */
	private static int getSize(Floats... domainAxes) {
		int i = domainAxes[0].size();
		for (int j = 1; j < domainAxes.length; j++) {
			i *= domainAxes[j].size();
		}
		return i;
	}

	/**
	 * Returns false on a different axis count; otherwise compares each axis's values with the
	 * matching inner array.
	 */
	public boolean domainAxesValuesEquals(float[][] domainValues) {
		if (domainValues.length != domainAxes.length) return false;
		for (int i = 0; i < domainValues.length; i++) {
			if (!domainAxes[i].valuesEquals(domainValues[i])) return false;
		}
		return true;
	}

	public boolean domainAxesValuesEquals(ScalarMap other) {
		return Arrays.equals(other.domainAxes, domainAxes);
	}

	public float toValue(float domainValue, int axisIndex) throws IOException {
		return getInterpolatedValue(domainValue, axisIndex, true);
	}

	public float toDomainValue(float value, int axisIndex) throws IOException {
		return getInterpolatedValue(value, axisIndex, false);
	}

	/**
	 * The chosen axis must have as many points as there are values; because every axis has at
	 * least two points, this holds only for a map with exactly one axis. Both arrays are copied
	 * out, and the inverse lookup swaps their x and y roles.
	 */
	private float getInterpolatedValue(float x, int ix, boolean domainArgument) throws IOException {
		Arguments.require.not(ix >= domainAxes.length);
		Floats domainAxis = domainAxes[ix];
		if (domainAxis.size() != values.size()) {
			throw new IllegalStateException("domainAxis.size() != values.size()");
		}
		float[] axisValues = new float[domainAxis.size()];
		domainAxis.read(axisValues);
		float[] domainValues = new float[values.size()];
		values.read(domainValues);
		return domainArgument
				? FloatArrayUtils.getInterpolatedValueY(axisValues, domainValues, x, true, true, true)
				: FloatArrayUtils.getInterpolatedValueY(domainValues, axisValues, x, true, true, true);
	}

	public void setSigmaReference(Floats sigmaReferenceValues){
		// Requires at least two axes, because axis 1 is read here.
		Arguments.require.notNull(sigmaReferenceValues)
			.equals(sigmaReferenceValues.size(), domainAxes[1].size());
		sigmaReference = sigmaReferenceValues;
	}

	public Floats getSigmaReference(){
		return sigmaReference;
	}

	public boolean loadInBackground() {
		boolean start = false;
		// The non-short-circuit |= makes every axis start loading, and the result is true if any
		// of them started.
		for (Floats f : domainAxes) start |= f.loadInBackground();
		if (sigmaReference != null ) start |= sigmaReference.loadInBackground();
		// The single | ensures the values are asked to load even when start is already true.
		return start | values.loadInBackground();
	}

	//@formatter:on
}
