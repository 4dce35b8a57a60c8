/*
 * Writes scalar time series arrays to a single PI XML file. The time zone, missing value and event
 * destination set beforehand are applied on each write call, which wraps the arrays in a
 * SimpleTimeSeriesContent and passes them with a new PiTimeSeriesSerializer to FileUtils.write.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;

@Deprecated
public class PiTimeSeriesWriter {
	private final File file;
	private TimeZone timeZone = TimeZoneUtils.GMT;
	/**
	 * Written as Float.toString of the value, so the NaN default becomes "NaN".
	 */
	private float missingValue = Float.NaN;
	private PiTimeSeriesSerializer.EventDestination eventDestination = PiTimeSeriesSerializer.EventDestination.XML_EMBEDDED;

	public PiTimeSeriesWriter(final String filename) throws IOException {
		this(new File(filename));
	}

	/**
	 * The file is only stored here; it is first touched in write.
	 */
	public PiTimeSeriesWriter(final File file) throws IOException {
		this.file = file;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(final TimeZone timeZone) {
		Arguments.require.notNull(timeZone);
		this.timeZone = timeZone;
	}

	public float getMissingValue() {
		return missingValue;
	}

	public void setMissingValue(final float missingValue) {
		this.missingValue = missingValue;
	}

	public PiTimeSeriesSerializer.EventDestination getEventDestination() {
		return eventDestination;
	}

	public void setEventDestination(final PiTimeSeriesSerializer.EventDestination eventDestination) {
		this.eventDestination = eventDestination;
	}

	public void write(final TimeSeriesArrays series) throws IOException {
		// Only arrays whose common type is SCALAR are accepted.
		Arguments.require.notNull(series)
				.same(TimeSeriesArray.Type.SCALAR, series.getCommonType());
		final SimpleTimeSeriesContent content = new SimpleTimeSeriesContent(series);
		content.setDefaultTimeZone(timeZone);
		content.setDefaultMissingValue(Float.toString(missingValue));
		final PiTimeSeriesSerializer serializer = new PiTimeSeriesSerializer();
		serializer.setEventDestination(eventDestination);
		try {
			FileUtils.write(file, content, serializer);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Nothing stays open between writes, so there is nothing to release.
	 */
	public void close() throws IOException {
	}
}
