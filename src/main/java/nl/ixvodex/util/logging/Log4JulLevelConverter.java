package nl.ixvodex.util.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.jul.LevelConverter;

/**
 * Maps java.util.logging levels onto the standard Log4j levels, so records from JUL show as ERROR,
 * WARN, INFO, DEBUG or TRACE instead of the custom levels (CONFIG, FINEST, ...) that log4j-jul's
 * DefaultLevelConverter creates. Named in the system property log4j.jul.levelConverter by
 * LogUtils.
 */
public final class Log4JulLevelConverter implements LevelConverter {

	@Override
	public Level toLevel(java.util.logging.Level javaLevel) {
		if (javaLevel == null) return null;
		int value = javaLevel.intValue();
		if (value == java.util.logging.Level.OFF.intValue()) return Level.OFF;
		if (value == java.util.logging.Level.ALL.intValue()) return Level.ALL;
		if (value >= java.util.logging.Level.SEVERE.intValue()) return Level.ERROR;
		if (value >= java.util.logging.Level.WARNING.intValue()) return Level.WARN;
		if (value >= java.util.logging.Level.INFO.intValue()) return Level.INFO;
		if (value >= java.util.logging.Level.FINE.intValue()) return Level.DEBUG; // CONFIG and FINE
		return Level.TRACE; // FINER and FINEST
	}

	@Override
	public java.util.logging.Level toJavaLevel(Level level) {
		if (level == null) return null;
		int intLevel = level.intLevel();
		// A lower intLevel is more severe in Log4j.
		if (intLevel == Level.OFF.intLevel()) return java.util.logging.Level.OFF;
		if (intLevel <= Level.ERROR.intLevel()) return java.util.logging.Level.SEVERE;
		if (intLevel <= Level.WARN.intLevel()) return java.util.logging.Level.WARNING;
		if (intLevel <= Level.INFO.intLevel()) return java.util.logging.Level.INFO;
		if (intLevel <= Level.DEBUG.intLevel()) return java.util.logging.Level.FINE;
		if (intLevel <= Level.TRACE.intLevel()) return java.util.logging.Level.FINEST;
		return java.util.logging.Level.ALL;
	}
}
