package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.LogUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.logging.UnitTestAppenderFilter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;

public class PiDiagnosticsLogAppender extends AbstractAppender
{
	/**
	 * The index in this array is the PI level number: FATAL 0 through DEBUG 4, matching
	 * PiDiagnostics, with TRACE at 5.
	 */
	private static final Level[] LEVELS = { Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE };
	private static final ThreadLocal<PiDiagnosticsLogAppender> APPENDER_FOR_CURRENT_THREAD = new ThreadLocal<>();

	private final File file;
	private final PiDiagnosticsWriter writer;
	private final Level level;
	private final Thread thread;

	public PiDiagnosticsLogAppender(File file, PiLogLevel level) throws IOException
	{
		super(file.getPath(), UnitTestAppenderFilter.create(), null);
		this.file = file;
		this.writer = new PiDiagnosticsWriter(file);
		// A PI level outside 0..5 throws ArrayIndexOutOfBoundsException.
		this.level = LEVELS[level.getLevel()]; // level of logger
		this.thread = Thread.currentThread();
	}

	public void append(LogEvent event)
	{
		// Filter out events that are not from same thread as appender was started on
		if (event == null) return;
		if (Thread.currentThread() != this.thread) return;
		final Level level = event.getLevel();
		// True for the threshold and more severe levels, e.g. a WARN threshold passes FATAL, ERROR
		// and WARN.
		if (!level.isMoreSpecificThan(this.level)) return;

		// A level missing from LEVELS gives -1.
		final int levelIndex = ObjectArrayUtils.indexOf(LEVELS, level);
		assert levelIndex != -1;
		final PiLogLevel piLevel = PiLogLevel.get(levelIndex);

		try
		{
			writer.writeLogEvent(piLevel, null, event.getMessage().getFormattedMessage());
		}
		catch (IOException e)
		{
			// append cannot throw a checked exception, so the IOException is wrapped.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Start writing to appender that writes to a diagnostic file that we can deliver to PI.
	 */
	public static void start(File file, PiLogLevel level) throws Exception
	{
		// The path is the appender name, and LogUtils.getAppender uses it to find a writer already
		// open on the file.
		Arguments.require.notNullAnd(File::isAbsolute, file);

		// One appender per thread and one per file.
		final PiDiagnosticsLogAppender existing = APPENDER_FOR_CURRENT_THREAD.get(); // Check if we already log to file on this thread
		if (existing != null)
			throw new Exception("Diagnostic file already configured for this thread, probably not closed in finally block " + existing.file);

		final PiDiagnosticsLogAppender openedElsewhere = (PiDiagnosticsLogAppender) LogUtils.getAppender(file.getPath()); // Check if other threads are writing to this file
		if (openedElsewhere != null)
			throw new Exception("Diagnostic file already opened by other thread");

		final PiDiagnosticsLogAppender appender = new PiDiagnosticsLogAppender(file, level);
		LogUtils.addAppender(appender);

		// Set only after registration succeeds, so a failed start leaves no thread-local behind.
		APPENDER_FOR_CURRENT_THREAD.set(appender);
	}

	/**
	 * Close any previous appender that was created for the current thread.
	 */
	public static void close() throws Exception
	{
		PiDiagnosticsLogAppender appender = APPENDER_FOR_CURRENT_THREAD.get();
		if (appender == null) return;
		// Removed from logging before the writer closes, so no later event reaches a closed
		// writer.
		LogUtils.removeAppender(appender);
		try
		{
			appender.writer.close();
		}
		finally
		{
			APPENDER_FOR_CURRENT_THREAD.remove();
		}
	}
}
