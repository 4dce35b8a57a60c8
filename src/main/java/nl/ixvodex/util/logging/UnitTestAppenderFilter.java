package nl.ixvodex.util.logging;

import nl.ixvodex.util.UnitTestThreadGroup;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.core.filter.CompositeFilter;
import org.apache.logging.log4j.core.filter.Filterable;

/**
 * Ties an appender to the unit test thread group (an in-JVM unit test process) that was current
 * when the appender was created. Such an appender only receives the events of that group's
 * threads; an appender created outside any group receives all events.
 */
public final class UnitTestAppenderFilter extends AbstractFilter {
	private final UnitTestThreadGroup threadGroup;

	private UnitTestAppenderFilter(UnitTestThreadGroup threadGroup) {
		super(Result.NEUTRAL, Result.DENY);
		this.threadGroup = threadGroup;
	}

	public static UnitTestAppenderFilter create() {
		return new UnitTestAppenderFilter(UnitTestThreadGroup.getCurrent());
	}

	/**
	 * NEUTRAL when the appender belongs to the current unit test thread group (or, outside a group,
	 * to no group), DENY when it belongs to another group. Appenders without this filter are
	 * NEUTRAL.
	 */
	public static Result filter(Appender appender) {
		UnitTestAppenderFilter filter = get(appender);
		if (filter == null) return Result.NEUTRAL;
		return filter.threadGroup == UnitTestThreadGroup.getCurrent() ? Result.NEUTRAL : Result.DENY;
	}

	private static UnitTestAppenderFilter get(Appender appender) {
		if (!(appender instanceof Filterable)) return null;
		Filter filter = ((Filterable) appender).getFilter();
		if (filter instanceof CompositeFilter) {
			for (Filter f : ((CompositeFilter) filter).getFiltersArray()) {
				if (f instanceof UnitTestAppenderFilter) return (UnitTestAppenderFilter) f;
			}
			return null;
		}
		return filter instanceof UnitTestAppenderFilter ? (UnitTestAppenderFilter) filter : null;
	}

	/**
	 * Appender filters run on the logging thread, so the current group is the group of the event.
	 */
	@Override
	public Result filter(LogEvent event) {
		if (threadGroup == null) return Result.NEUTRAL;
		return threadGroup == UnitTestThreadGroup.getCurrent() ? Result.NEUTRAL : Result.DENY;
	}

	@Override
	public String toString() {
		return threadGroup == null ? "UnitTestAppenderFilter" : "UnitTestAppenderFilter(" + threadGroup.getName() + ')';
	}
}
