/*
 * Reloads the running Log4j 2 configuration when a remote config file changes. onChange hands the
 * event's new file text to updateConfigurationSource. That method stores the text in the context's
 * configuration source when the source is a DWLog4jConfigurationSource, then calls
 * fireLog4j2XMLOnChange so the LoggerContext rebuilds its configuration. If applying the new text
 * throws, the old text is applied again as a rollback.
 */
package com.drarenor.app.log.apollo;

import com.drarenor.app.common.config.remote.listener.DWConfigFileChangeEvent;
import com.drarenor.app.common.config.remote.listener.DWConfigFileChangeListener;
import com.drarenor.app.log.DWLog4jConfigurationSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Reconfigurable;

/**
 * log4j.xml for log4j 2
 * update the configuration include properties of log4j2 XML file update evoking onChange event
 */
public class DWApolloLog4jFileWatcher implements DWConfigFileChangeListener {

	private static Log log = LogFactory.getLog(DWApolloLog4jFileWatcher.class);
	
	public void fireLog4j2XMLOnChange() {
		LoggerContext loggerContextImpl = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = loggerContextImpl.getConfiguration();
		// Only a Reconfigurable configuration can be rebuilt. Otherwise a warning is logged and
		// nothing is thrown, so updateConfigurationSource still returns true.
		if(configuration instanceof Reconfigurable) {
			loggerContextImpl.onChange( (Reconfigurable) configuration);
		} else {
			log.warn("Log4j LoggerContext configuration does not support reconfiguration on change event! You can contact DAP for further information.");
		}
	}

	public boolean updateConfigurationSource(String configurationSourceString) {
		try {
			LoggerContext loggerContextImpl = (LoggerContext) LogManager.getContext(false);
			ConfigurationSource configurationSource = loggerContextImpl.getConfiguration().getConfigurationSource();
			// For any other source type the text is not stored, but the reload below still runs.
			if (configurationSource instanceof DWLog4jConfigurationSource) {
				((DWLog4jConfigurationSource) configurationSource).setLog4jXmlContent(configurationSourceString);
			}
			fireLog4j2XMLOnChange();
			return true;
		} catch(Exception e) {
			log.error("log4j update failed, stack trace = ", e);
			return false;
		}
	}
	
	@Override
	public void onChange(DWConfigFileChangeEvent event) {
	    log.info("apollo log4j2.xml changed, use new method to update log4j2 context configuration");
		String newValue = event.getNewValue();
	    String oldValue = event.getOldValue();
		// A false result means an exception was caught. The old value is then pushed through the
		// same path, and a second failure is only logged.
		if (updateConfigurationSource(newValue)) {
	        return;
	    }
	    log.error("rollback log4j setting!!");
	    if (updateConfigurationSource(oldValue)) {
	        return;
	    }
	    log.error("rollback log4j failed");
	}

}
