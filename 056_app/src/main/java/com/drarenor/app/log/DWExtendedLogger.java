/*
 * Adapts a log4j core Logger to the commons-logging Log interface and routes every call to the
 * logger of the same name in DWLoggerContext's current inner context. Each level method funnels
 * into logIfEnabled, which drops the message until DWLoggerContextFactory reports that setting is
 * done. It then passes to doLog, which looks up the inner logger afresh and calls its matching
 * level method. Because that lookup happens on every call, swapping the inner context takes effect
 * for existing instances, and the is*Enabled checks and getLevel read that inner logger rather
 * than this object's own configuration.
 */
package com.drarenor.app.log;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Logger;

public class DWExtendedLogger extends Logger implements Log {

	private static final long serialVersionUID = 1L;

	/**
	 * Key used for every lookup in the inner context; toString also returns it.
	 */
	private String name = "";

	public DWExtendedLogger(String name) {
		// Built against the inner context current at construction with no message factory, but the
		// methods overridden here send output through the name lookup instead.
		super(DWLoggerContext.getContext(), name, null);
		this.name = name;
	}

	public void setLogFactory(LogFactory logFactory) {

	}

	public void debug(Object message) {
		// String.valueOf turns a null message into the text null before it is logged.
		logIfEnabled(null, Level.DEBUG, null, String.valueOf(message));
	}

	public void debug(Object message, Throwable t) {
		logIfEnabled(null, Level.DEBUG, null, message, t);
	}

	public void error(Object message) {
		logIfEnabled(null, Level.ERROR, null, String.valueOf(message));
	}

	public void error(Object message, Throwable t) {
		logIfEnabled(null, Level.ERROR, null, message, t);
	}

	public void fatal(Object message) {
		logIfEnabled(null, Level.FATAL, null, String.valueOf(message));
	}

	public void fatal(Object message, Throwable t) {
		logIfEnabled(null, Level.FATAL, null, message, t);
	}

	public void info(Object message) {
		// A Map is passed on as an object so the inner logger receives the map itself; any other
		// message is turned into a string first.
		if (message instanceof Map<?, ?>) {
			logIfEnabled(null, Level.INFO, null, message, null);
		} else {
			logIfEnabled(null, Level.INFO, null, String.valueOf(message));
		}
	}

	public void info(Object message, Throwable t) {
		logIfEnabled(null, Level.INFO, null, message, t);
	}

	public void trace(Object message) {
		logIfEnabled(null, Level.TRACE, null, String.valueOf(message));
	}

	public void trace(Object message, Throwable t) {
		logIfEnabled(null, Level.TRACE, null, message, t);
	}

	public void warn(Object message) {
		logIfEnabled(null, Level.WARN, null, String.valueOf(message));
	}

	public void warn(Object message, Throwable t) {
		logIfEnabled(null, Level.WARN, null, message, t);
	}

	public boolean isFatalEnabled() {
		return DWLoggerContext.getContext().getLogger(name).isFatalEnabled();
	}

	public boolean isErrorEnabled() {
		return DWLoggerContext.getContext().getLogger(name).isErrorEnabled();
	}

	public boolean isWarnEnabled() {
		return DWLoggerContext.getContext().getLogger(name).isWarnEnabled();
	}

	public boolean isInfoEnabled() {
		return DWLoggerContext.getContext().getLogger(name).isInfoEnabled();
	}

	public boolean isDebugEnabled() {
		return DWLoggerContext.getContext().getLogger(name).isDebugEnabled();
	}

	public boolean isTraceEnabled() {
		return DWLoggerContext.getContext().getLogger(name).isTraceEnabled();
	}

	/**
	 * fqcn and marker are accepted to match the Logger signature but ignored; only level, message
	 * and throwable reach doLog.
	 */
	public void logIfEnabled(final String fqcn, final Level level, final Marker marker, final String message,
			final Throwable t) {
		// Until setSettingDone(true) is called, messages at every level are discarded, not
		// buffered.
		if (!DWLoggerContextFactory.isSettingDone()) {
			return;
		}

		doLog(level, message, t);
	}

	public void logIfEnabled(final String fqcn, final Level level, final Marker marker, final String message) {
		if (!DWLoggerContextFactory.isSettingDone()) {
			return;
		}

		doLog(level, message);
	}

	public void logIfEnabled(final String fqcn, final Level level, final Marker marker, final Object message,
			final Throwable t) {
		if (!DWLoggerContextFactory.isSettingDone()) {
			return;
		}

		doLog(level, message, t);
	}
	
	
	/**
	 * OFF and ALL write nothing, and a level equal to none of the listed ones is ignored as well.
	 */
	private void doLog(final Level level, final String message, final Throwable t) {
		if (!DWLoggerContextFactory.isSettingDone()) {
			return;
		}

		// Fetched per call so the logger of whichever inner context is installed at this moment
		// does the writing.
		Logger logger = DWLoggerContext.getContext().getLogger(name);

		if (Level.OFF.equals(level)) {
			// Do nothing
		} else if (Level.FATAL.equals(level)) {
			logger.fatal(message, t);
		} else if (Level.ERROR.equals(level)) {
			logger.error(message, t);
		} else if (Level.WARN.equals(level)) {
			logger.warn(message, t);
		} else if (Level.INFO.equals(level)) {
			logger.info(message, t);
		} else if (Level.DEBUG.equals(level)) {
			logger.debug(message, t);
		} else if (Level.TRACE.equals(level)) {
			logger.trace(message, t);
		} else if (Level.ALL.equals(level)) {
			// Do nothing
		}
	}

	private void doLog(final Level level, final String message) {
		if (!DWLoggerContextFactory.isSettingDone()) {
			return;
		}

		Logger logger = DWLoggerContext.getContext().getLogger(name);

		if (Level.OFF.equals(level)) {
			// do nothing
		} else if (Level.FATAL.equals(level)) {
			logger.fatal(message);
		} else if (Level.ERROR.equals(level)) {
			logger.error(message);
		} else if (Level.WARN.equals(level)) {
			logger.warn(message);
		} else if (Level.INFO.equals(level)) {
			logger.info(message);
		} else if (Level.DEBUG.equals(level)) {
			logger.debug(message);
		} else if (Level.TRACE.equals(level)) {
			logger.trace(message);
		} else if (Level.ALL.equals(level)) {
			// do nothing
		}
	}

	/**
	 * Object variant: the inner logger receives the message object unchanged, with t possibly
	 * null.
	 */
	private void doLog(final Level level, final Object message, final Throwable t) {
		if (!DWLoggerContextFactory.isSettingDone()) {
			return;
		}

		Logger logger = DWLoggerContext.getContext().getLogger(name);
		if (Level.OFF.equals(level)) {
			// do nothing
		} else if (Level.FATAL.equals(level)) {
			logger.fatal(message, t);
		} else if (Level.ERROR.equals(level)) {
			logger.error(message, t);
		} else if (Level.WARN.equals(level)) {
			logger.warn(message, t);
		} else if (Level.INFO.equals(level)) {
			logger.info(message, t);
		} else if (Level.DEBUG.equals(level)) {
			logger.debug(message, t);
		} else if (Level.TRACE.equals(level)) {
			logger.trace(message, t);
		} else if (Level.ALL.equals(level)) {
			// do nothing
		}
	}

	public String toString() {
		return name;
	}

	public Level getLevel() {
		 return DWLoggerContext.getContext().getLogger(name).getLevel();
	}

	
}
