package nl.ixvodex.util.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.core.filter.CompositeFilter;
import org.apache.logging.log4j.core.filter.Filterable;

/**
 * Redirects the log events of one thread. LogUtils.setRedirectAppenderForCurrentThread puts an
 * exclude filter on every shared appender and a non-exclude filter on the redirect appender, so
 * each event of the thread at or above the redirect level reaches the redirect appender only.
 */
public final class ThreadAppenderFilter extends AbstractFilter {
	private final Thread thread;
	private final boolean exclude;
	private final Level level;

	public ThreadAppenderFilter(Thread thread, boolean exclude, Level level) {
		super(Result.NEUTRAL, Result.DENY);
		this.thread = thread;
		this.exclude = exclude;
		this.level = level;
	}

	/**
	 * Returns the filter of this thread on the filterable, or null when it has none.
	 */
	public static ThreadAppenderFilter get(Filterable filterable, Thread thread) {
		Filter filter = filterable.getFilter();
		if (filter instanceof CompositeFilter) {
			for (Filter f : ((CompositeFilter) filter).getFiltersArray()) {
				if (f instanceof ThreadAppenderFilter && ((ThreadAppenderFilter) f).thread == thread)
					return (ThreadAppenderFilter) f;
			}
			return null;
		}
		if (filter instanceof ThreadAppenderFilter && ((ThreadAppenderFilter) filter).thread == thread)
			return (ThreadAppenderFilter) filter;
		return null;
	}

	public Thread getThread() {
		return thread;
	}

	public boolean isExclude() {
		return exclude;
	}

	@Override
	public Result filter(LogEvent event) {
		boolean redirected = event.getThreadId() == thread.getId() && event.getLevel().isMoreSpecificThan(level);
		if (exclude)
			return redirected ? Result.DENY : Result.NEUTRAL;
		return redirected ? Result.NEUTRAL : Result.DENY;
	}

	@Override
	public String toString() {
		return "ThreadAppenderFilter(" + thread.getName() + (exclude ? ", exclude, " : ", ") + level + ')';
	}
}
