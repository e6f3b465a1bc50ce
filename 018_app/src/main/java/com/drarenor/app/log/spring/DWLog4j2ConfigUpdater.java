/*
 * Sets up the system properties the Log4j2 XML refers to and hooks the Apollo-based watcher to it.
 * The constructor does all the work: it resolves logFileIdentifier, sets it and appId as system
 * properties, applies the XML once, then registers the watcher so later remote changes reapply it.
 */
package com.drarenor.app.log.spring;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.common.config.remote.listener.ListenerRegister;
import com.drarenor.app.log.apollo.DWApolloLog4jFileWatcher;

import org.apache.logging.log4j.core.lookup.Interpolator;
import org.apache.logging.log4j.core.lookup.StrLookup;
import org.apache.logging.log4j.core.lookup.StrSubstitutor;

/**
 * Sets the logFileIdentifier and appId system properties and starts the Apollo watcher that
 * reloads the Log4j2 XML.
 */
class DWLog4j2ConfigUpdater {
	/**
	 * Static, so every instance shares the last watcher created; fireOnChange needs a constructor
	 * to have run first.
	 */
	private static DWApolloLog4jFileWatcher apolloLog4jFileWatcher = null;

	DWLog4j2ConfigUpdater() {
		init();
	}

	void fireOnChange() {
		apolloLog4jFileWatcher.fireLog4j2XMLOnChange();
	}

	private void init() {
		String logFileIdentifierValue = DWApplicationConfigUtils.getProperty("logFileIdentifier", "");
		// The unreplaced build placeholder, in any letter case, counts as no identifier.
		if ("@logFileIdentifier@".equalsIgnoreCase(logFileIdentifierValue)) {
			logFileIdentifierValue = "";
		}
		StrLookup lookup = new Interpolator();
		StrSubstitutor replacer = new StrSubstitutor(lookup);
		// Resolves Log4j lookups such as ${sys:name} or ${env:name} inside the configured value.
		String identifier = replacer.replace(logFileIdentifierValue);
		System.setProperty("logFileIdentifier", identifier);
		// The application's appId too, for the XML's appenders (e.g. DwLogAppender's app="${sys:appId:-}").
		System.setProperty("appId", DWApplicationConfigUtils.getProperty("appId", ""));
		apolloLog4jFileWatcher = new DWApolloLog4jFileWatcher();
		apolloLog4jFileWatcher.fireLog4j2XMLOnChange();
		ListenerRegister.addLog4j2XmlChangeListener(apolloLog4jFileWatcher);
	}
}
