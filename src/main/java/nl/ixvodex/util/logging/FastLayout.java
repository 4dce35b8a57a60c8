/*
 * Turns each Log4j event into one text record: timestamp, level, optional per-thread info,
 * optionally the thread, class and method that logged, the message with its extra lines
 * tab-indented, and finally the exception's stack trace. toSerializable builds the record in one
 * builder and hands it to the helpers in order: addMethodName, then addStackTrace. The static
 * applicationInfo supplier is shared by all instances. THREAD_INFO is read on the thread that
 * calls toSerializable. When the event carries no usable source, getCaller walks the current stack
 * past logging frames to find the caller.
 */
package nl.ixvodex.util.logging;

import java.lang.StackWalker.StackFrame;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import nl.ixvodex.util.ConfigException;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadLocalCache;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;

public final class FastLayout extends AbstractStringLayout {
	/**
	 * Captured once at construction, so later changes to the default zone do not affect this
	 * layout.
	 */
	private final TimeZone timeZone = TimeZone.getDefault();
	private final ThreadLocalCache<FastDateFormat> fastDateFormatCache = new ThreadLocalCache<>();
	private final ThreadLocalCache<StringBuilder> stringBuilderCache = new ThreadLocalCache<>();

	final static ThreadLocal<String> THREAD_INFO = new ThreadLocal<>(); // optional
	/**
	 * Consulted only when a stack trace is appended.
	 */
	private static Supplier<String> applicationInfo = null;

	/**
	 * RETAIN_CLASS_REFERENCE is required because doDrop and getDeclaringClass call
	 * getDeclaringClass on frames, which would otherwise throw UnsupportedOperationException.
	 */
	private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	private final boolean printMethodName;

	public static void setApplicationInfo(final Supplier<String> info) {
		applicationInfo = info;
	}

	/** The info is appended to every log event of the current thread. */
	public static void setThreadInfo(final String info) {
		THREAD_INFO.set(info);
	}

	public static void removeThreadInfo() {
		THREAD_INFO.remove();
	}

	public FastLayout(final boolean printMethodName) {
		super(Charset.defaultCharset());
		this.printMethodName = printMethodName;
	}

	@Override
	public String toSerializable(final LogEvent event) {
		// Record order is time, level, optional thread info, " - ", optional method part, then the
		// message.
		final StringBuilder timeLevel = getEmptyStringBuilder();
		timeLevel.append(getFastDateFormat().format(event.getTimeMillis()));
		timeLevel.append(' ');
		timeLevel.append(event.getLevel());
		final String threadInfo = THREAD_INFO.get();
		if (threadInfo != null) {
			timeLevel.append(' ');
			timeLevel.append(threadInfo);
		}
		timeLevel.append(" - ");
		addMethodName(event, timeLevel);

		// The exception passed here comes from getThrown, so a ThrowableWrapper among the
		// parameters counts as well as the event's own exception.
		final String message = ExceptionUtils.getMessage(event.getMessage().getFormattedMessage(), getThrown(event));
		final String[] lines = TextUtils.getLines(message);
		String text = lines[0];
		final Object[] parameters = event.getMessage().getParameters();
		// Without parameters, doubled percent signs collapse, e.g. "50%% done" becomes "50% done";
		// parameterized messages keep their text as formatted.
		if (parameters == null) text = text.replace("%%", "%");
		timeLevel.append(text);
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if (parameters == null) line = line.replace("%%", "%");
			// Every line after the first starts with a tab, added only when it is not already
			// there.
			if (!line.startsWith("\t")) line = '\t' + line;
			timeLevel.append(System.lineSeparator());
			timeLevel.append(line);
		}
		addStackTrace(event, timeLevel);
		timeLevel.append(System.lineSeparator());
		return timeLevel.toString();
	}

	private void addMethodName(final LogEvent event, final StringBuilder timeLevel) {
		if (!printMethodName) return;
		final StackTraceElement source = event.getSource();
		// A source whose line number is Integer.MIN_VALUE is used as given, together with the
		// event's thread name; otherwise the current stack and current thread name are used.
		if (source != null && source.getLineNumber() == Integer.MIN_VALUE) {
			addMethodName(timeLevel, event.getThreadName(), source.getClassName(), source.getMethodName());
		} else {
			// find the caller by walking the stack
			final StackFrame caller = getCaller();
			// If the walk finds no frame, no method part is written.
			if (caller == null) return;
			addMethodName(timeLevel, Thread.currentThread().getName(), getDeclaringClass(caller).getSimpleName(), caller.getMethodName());
		}
	}

	private static void addMethodName(final StringBuilder timeLevel, final String threadName, final String className, final String methodName) {
		timeLevel.append(removeUnderscorePrefix(threadName));
		timeLevel.append('.');
		timeLevel.append(className);
		timeLevel.append('.');
		timeLevel.append(methodName);
		timeLevel.append(" - ");
	}

	private static String removeUnderscorePrefix(String name) {
		// "_worker" becomes "worker", while "_" alone stays unchanged because the length must
		// exceed 1.
		if (name.startsWith("_") && name.length() > 1) name = name.substring(1);
		return name;
	}

	static Class<?> getDeclaringClass(final StackFrame frame) {
		final Class<?> clasz = frame.getDeclaringClass();
		if (!clasz.isAnonymousClass()) return clasz;
		return clasz.getEnclosingClass(); // the simple name of an anonymous class is empty
	}

	/** Appends the stack trace of the thrown exception, except for connection and config errors. */
	private static void addStackTrace(final LogEvent event, final StringBuilder timeLevel) {
		final Throwable thrown = getThrown(event);
		if (thrown == null) return;
		// These exclusions only drop the trace; the message itself is already written.
		if(thrown instanceof SocketTimeoutException) return;
		if (thrown instanceof ConnectException) return;
		if (thrown instanceof ConfigException) return;
		if (ExceptionUtils.messageContains(thrown, "Config.Error:")) return;

		final StackTraceElement[] stackTrace = thrown.getStackTrace();
		// The application info is written once, on the message line before the frames; errors from
		// the supplier are swallowed, except that ThreadDeath is rethrown and Interruption
		// restores the thread's interrupt flag.
		if (applicationInfo != null) {
			timeLevel.append(' ');
			try {
				timeLevel.append(applicationInfo.get());
			} catch(final ThreadDeath death) {
				throw death;
			} catch(final Interruption interruption) {
				Thread.currentThread().interrupt();
			} catch(final Throwable ignored) {}
		}
		// Only the top-level exception's frames are written, each on its own line as "\tat " plus
		// the frame.
		for (final StackTraceElement e : stackTrace) {
			timeLevel.append(System.lineSeparator());
			timeLevel.append("\tat ");
			timeLevel.append(e);
		}
	}

	private static Throwable getThrown(final LogEvent event) {
		// The event's own exception wins; otherwise the first ThrowableWrapper parameter is used,
		// reduced to its deepest cause.
		final Throwable first = event.getThrown();
		if (first != null) return first;
		final Object[] objs = event.getMessage().getParameters();
		if (objs == null) return null;
		for (final Object obj : objs) {
			if (obj instanceof ThrowableWrapper) {
				return ExceptionUtils.getDeepestCause(((ThrowableWrapper)obj).getThrowable());
			}
		}
		return null;
	}

	private FastDateFormat getFastDateFormat() {
		FastDateFormat result = fastDateFormatCache.get();
		if (result != null) return result;
		// Millisecond precision, US locale and the layout's time zone; a format is built only on a
		// cache miss and then stored with its shallow size.
		result = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS", timeZone, Locale.US, null);
		fastDateFormatCache.set(result, FastDateFormat.clasz.getShallowMemorySize());
		return result;
	}

	private StringBuilder getEmptyStringBuilder() {
		StringBuilder result = stringBuilderCache.get();
		if (result != null) {
			// Clearing the length keeps the previous record's text out of this one; on a miss a
			// new builder is made.
			result.setLength(0);
			return result;
		}
		return new StringBuilder(16);
	}

	/** Returns the first stack frame outside the logging classes, or the last visited frame if all frames are dropped. */
	public static StackFrame getCaller() {
		// Atomic holders act as mutable state, because values captured by the lambda must be
		// effectively final.
		final AtomicBoolean dropping = new AtomicBoolean(false);
		final AtomicReference<StackFrame> lastFrame = new AtomicReference<>(null);
		// dropWhile asks doDrop about each frame until it answers false, and findFirst returns
		// that frame; if every frame is dropped, the last frame doDrop saw is returned, which is
		// null on an empty stream.
		return STACK_WALKER.walk(stream -> stream.dropWhile(frame -> doDrop(frame, dropping, lastFrame)).findFirst()).orElseGet(lastFrame::get);
	}

	/** Drop log4j frames */
	private static boolean doDrop(final StackFrame frame, final AtomicBoolean dropping, final AtomicReference<StackFrame> lastFrame) {
		// Recorded before any decision, so the fallback in getCaller gets the final frame visited.
		lastFrame.set(frame);
		// After a frame whose method name contains "$", frames are dropped until the first class
		// outside nl.ixvodex.sql, which is dropped too and ends the mode; e.g. lambda$logRecord$0,
		// X, Caller drops the first two frames and tests Caller normally.
		if (dropping.get()) {
			if (!frame.getDeclaringClass().getName().startsWith("nl.ixvodex.sql")) {
				dropping.set(false); // stop log4j dropping
			}
			return true; // dropping continues
		}
		if (frame.getDeclaringClass() == FastLayout.class) return true; // drop this class
		if (frame.getDeclaringClass() == LoggerWrapper.class) return true; // drop the LoggerWrapper class
		if (frame.getDeclaringClass() == RollingMemoryAppender.class) return true;
		if (frame.getMethodName().contains("$")) { // method such as lambda$logRecord$0 or lambda$null$1
			dropping.set(true); // start dropping log4j
			return true;
		}
		// Any other frame returns false, which ends dropWhile.
		return frame.getDeclaringClass().getName().startsWith("org.apache.log"); // drop log4j frames
	}
}
