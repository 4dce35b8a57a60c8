/*
 * Collects log events in memory, keeping at most the latest 1000, and lets callers snapshot them
 * as an array. Each appended event is copied with the current thread's name and a source element
 * built from FastLayout's caller frame. The buffer's own lock guards both appends and snapshots.
 */
package nl.ixvodex.util.logging;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import nl.ixvodex.util.Clasz;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;

public class RollingMemoryAppender extends AbstractAppender {

	private static final AtomicLong IDENTITY = new AtomicLong();
	private final List<LogEvent> buffer = new LinkedList<>();

	public RollingMemoryAppender() {
		// The shared counter gives each instance a distinct appender name; no layout is passed.
		super("RollingMemoryAppender@" + IDENTITY.getAndIncrement(), UnitTestAppenderFilter.create(), null);
	}

	@Override
	public void append(LogEvent event) {
		final Log4jLogEvent.Builder builder = new Log4jLogEvent.Builder(event);
		builder.setThreadName(Thread.currentThread().getName());
		StackWalker.StackFrame stackFrame = FastLayout.getCaller();
		builder.setSource(new StackTraceElement(FastLayout.getDeclaringClass(stackFrame).getSimpleName(), stackFrame.getMethodName(), FastLayout.THREAD_INFO.get(), Integer.MIN_VALUE));
		final Log4jLogEvent log4jLogEvent = builder.build();
		synchronized (buffer) {
			// Oldest-first eviction: when the 1001st event arrives, the first one stored is
			// dropped.
			if (buffer.size() >= 1000) {
				buffer.remove(0);
			}
			buffer.add(log4jLogEvent);
		}
	}

	public LogEvent[] toArray() {
		synchronized (buffer) {
			return Clasz.get(LogEvent.class).newArrayFrom(buffer);
		}
	}

	@Override
	public String toString() {
		Filter filter = getFilter();
		if (filter != null) {
			return filter.toString();
		}
		return super.toString();
	}

	@Override
	public Filter getFilter() {
		return super.getFilter();
	}
}
