/*
 * Writes log4j events as lines of an XML diagnostics file through a PiDiagnosticsWriter. setFile
 * must be called before anything is written, and events that arrive earlier are dropped. append
 * maps each log4j level to a PiLogLevel by its position in LEVELS. stop closes the writer and
 * clears it, so later events are dropped again.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.logging.UnitTestAppenderFilter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;

public class PiDiagnosticsLogFileAppender extends AbstractAppender {
    /**
     * The order must match PiLogLevel's numbers: FATAL is index 0 and TRACE is index 5, so the
     * index found in append is passed straight to PiLogLevel.get(int).
     */
    private static final Level[] LEVELS = new Level[]{
        Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE,};
    private PiDiagnosticsWriter writer = null;
    private File file;

    public PiDiagnosticsLogFileAppender() {
        super("PiDiagnosticsLogFileAppender", UnitTestAppenderFilter.create(), null);
    }

    public synchronized void setFile(final String diagFilename, final boolean append, final boolean bufferedIo, final int bufferSize) throws IOException {
        try {
            // Whatever extension the given name has is replaced by "xml", so "run.log" becomes
            // "run.xml". Only the name is used to build the writer.
            final String diagXmlName = FileUtils.getPathWithOtherExtension(diagFilename, "xml");
            file = new File(diagXmlName);
            writer =  new PiDiagnosticsWriter(file);
        } catch (IOException e) {
            // The error is printed to standard output and then rethrown, so the caller still sees
            // the failure.
            System.out.println("Error creating diagnostics file " + e.getMessage());
            throw e;
        }
    }

    @Override
    public synchronized void append(LogEvent event) {
        // A null writer means setFile has not succeeded yet or stop has already run.
        if (event == null || writer == null) {
            return;
        }
        Level level = event.getLevel();
        // For example Level.WARN is found at index 2, which PiLogLevel.get(2) turns into WARN.
        int levelNumber = ObjectArrayUtils.indexOf(LEVELS, level);
        assert levelNumber != -1;
        PiLogLevel piLevel = PiLogLevel.get(levelNumber);
        try {
            // Events carry no event code, and the writer is given no event time, so it writes no
            // date or time attributes.
            writer.writeLogEvent(piLevel, null, event.getMessage().toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void stop() {
        // The writer is set to null only after a successful close. A close failure is printed
        // rather than thrown.
        super.stop();
        if(writer != null) {
            try {
                writer.close();
                writer = null;
            } catch (IOException e) {
                System.out.println("Error closing diagnostics file " + file + ":" + e.getMessage());
            }
        }
    }
}
