/*
 * Walks the map stacks of a PI map stacks XML document as a forward-only cursor. Each constructor
 * parses the whole document and fixes the time zone (the document's own offset, or a default) and
 * the geodatum (a default when the document says LOCAL). next() moves to the following stack and
 * caches its period, time step, grid format and file names. The per-stack getters read that cached
 * state or the current stack, so they are valid only after next() has returned true.
 */
package nl.ixvodex.fews.pi;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.fews.castor.pi.MapStackComplexType;
import nl.ixvodex.fews.castor.pi.MapStacksComplexType;
import nl.ixvodex.fews.castor.pi.Usgs;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.TimeStep;

import org.exolab.castor.xml.ValidationException;

public class PiMapStacksReader implements Closeable {

	private MapStacksComplexType mapStacks;
	private TimeZone defaultTimeZone = TimeZoneUtils.GMT;

	/**
	 * Index of the next stack to hand out; only next() advances it.
	 */
	private int index = 0;
	private MapStackComplexType current = null;

	private TimeZone timeZone = null;
	private GeoDatum geoDatum = null;

	private Period currentPeriod = null;
	private TimeStep currentTimeStep = null;
	private PiGridFileType currentFormatType = null;
	private String currentFileName = null;
	private String currentHeaderFileName = null;

	public PiMapStacksReader(File file) throws IOException {
		if(file == null) throw new IllegalArgumentException("file == null");
		mapStacks = PiCastorUtils.unmarshal(file, MapStacksComplexType.class);
		// Without a timeZone element the document is read in GMT, which is also what
		// getDefaultTimeZone reports for this constructor.
		timeZone = mapStacks.hasTimeZone() ? TimeZoneUtils.createTimeZoneFromDouble(mapStacks.getTimeZone()) : TimeZoneUtils.GMT;
		String geoDatumString = mapStacks.getGeoDatum();
		// This constructor maps LOCAL to ORDINANCE_SURVEY_GREAT_BRITAIN_1936, while the other two
		// map it to the caller's default geodatum.
		geoDatum = geoDatumString.equals("LOCAL") ? GeoDatum.ORDINANCE_SURVEY_GREAT_BRITAIN_1936 : GeoDatum.get(geoDatumString);
	}

	public PiMapStacksReader(File file, TimeZone defaultTimeZone, GeoDatum defaultGeoDatum) throws IOException {
		if(file == null) throw new IllegalArgumentException("file == null");
		mapStacks = PiCastorUtils.unmarshal(file, MapStacksComplexType.class);
		this.defaultTimeZone = defaultTimeZone;
		timeZone = mapStacks.hasTimeZone() ? TimeZoneUtils.createTimeZoneFromDouble(mapStacks.getTimeZone()) : defaultTimeZone;
		String geoDatumString = mapStacks.getGeoDatum();
		geoDatum = geoDatumString.equals("LOCAL") ? defaultGeoDatum : GeoDatum.get(geoDatumString);
	}

	public PiMapStacksReader(XMLStreamReader reader, String virtualFileName, TimeZone defaultTimeZone, GeoDatum defaultGeoDatum) throws IOException {
		mapStacks = PiCastorUtils.unmarshal(reader, virtualFileName, MapStacksComplexType.class);
		this.defaultTimeZone = defaultTimeZone;
		timeZone = mapStacks.hasTimeZone() ? TimeZoneUtils.createTimeZoneFromDouble(mapStacks.getTimeZone()) : defaultTimeZone;
		String geoDatumString = mapStacks.getGeoDatum();
		geoDatum = geoDatumString.equals("LOCAL") ? defaultGeoDatum : GeoDatum.get(geoDatumString);
	}

	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public TimeZone getDefaultTimeZone() {
		return defaultTimeZone;
	}

	public boolean next() throws IOException {
		// Once the index passes the last stack, current becomes null and every later call returns
		// false.
		current = index < mapStacks.getMapStackCount() ? mapStacks.getMapStack(index++) : null;

		if(current == null) return false;

		// Stack dates are read in the document time zone, not in the default.
		long start = PiCastorUtils.getDateTime(current.getStartDate(), timeZone);
		long end = PiCastorUtils.getDateTime(current.getEndDate(), timeZone);
		currentPeriod = new Period(start, end);
		try {
			currentTimeStep = PiCastorUtils.createTimeStepFromPiCastorAndStartTime(current.getTimeStep(), start, timeZone);
		}
		catch(ValidationException e) {
			// Wrapped as IOException, the only checked exception next() declares. current and
			// currentPeriod are already updated for this stack when this throws.
			throw new IOException(e.getMessage(), e);
		}

		if(current.getFile().getAscii() != null) {
			currentFormatType = PiGridFileType.ASCII;
			currentFileName = current.getFile().getAscii().getFile();
			// A name without '?' that covers more than one time becomes a pattern, e.g. "rain"
			// becomes "rain????.???". A single-time stack keeps its exact name, and so does a name
			// with a quoted date time pattern such as "rain'yyyyMMdd'.asc".
			if(currentFileName.indexOf('?') == -1 && currentFileName.indexOf('\'') == -1 && start != end) currentFileName += "????.???";
			currentHeaderFileName = null;
		}
		else if(current.getFile().getPcrgrid() != null) {
			currentFormatType = PiGridFileType.PCRGRID;
			currentFileName = current.getFile().getPcrgrid().getFile();
			// PCRGRID names without '?' always get the extension pattern, even for a single-time
			// stack; for example, "rain" becomes "rain.???".
			if(currentFileName.indexOf('?') == -1) currentFileName += ".???";
			currentHeaderFileName = null;
		}
		else {
			currentFormatType = PiGridFileType.USGS;
			Usgs usgs = current.getFile().getUsgs();
			currentFileName = usgs.getFile();
			// Only USGS stacks carry a separate header file; the other formats clear it to null.
			currentHeaderFileName = usgs.getHeader();
		}

		return true;
	}

	public String getLocationId() {
		return current.getLocationId();
	}

	public String getParameterId() {
		return current.getParameterId();
	}

	public String getComment() {
		return current.getComment();
	}

	public TimeStep getTimeStep() throws ValidationException {
		return currentTimeStep;
	}

	public Period getPeriod() {
		return currentPeriod;
	}

	public long[] getTimes() {
		// Regular steps derive the times from the cached period and step. Otherwise the stack's
		// explicit event list is used, read in the document time zone.
		if(currentTimeStep.isRegular()) return currentTimeStep.createTimesArray(currentPeriod);

		long[] res = new long[current.getEventCount()];
		for(int i = 0; i < res.length; i++) res[i] = PiCastorUtils.getDateTime(current.getEvent(i), timeZone);
		return res;
	}

	public PiGridFileType getFormatType() {
		return currentFormatType;
	}

	public String getFileName() {
		return currentFileName;
	}

	public String getHeaderFileName() {
		return currentHeaderFileName;
	}

	@Override
	public void close() {
		//Zero-Op
	}
}
