/*
 * Reacts to a remote log4j2.xml change by applying the new XML through ConfigurationUpdater and,
 * if that throws, reapplying the previous XML. Exceptions from either attempt are logged with
 * their full stack trace and not rethrown.
 */
package com.drarenor.app.log;

import com.drarenor.app.common.config.remote.listener.DWConfigFileChangeEvent;
import com.drarenor.app.common.config.remote.listener.DWConfigFileChangeListener;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 远程 log4j2.xml 变更时更新日志设定, 失败则回滚至旧设定.
 */
public class Log4j2FileChangeListener implements DWConfigFileChangeListener {

	private static Log log = LogFactory.getLog(Log4j2FileChangeListener.class);

	/**
	 * Returns false instead of throwing, so onChange can choose between success, rollback and
	 * giving up.
	 */
	private boolean updateConfigurationSource(String configurationSourceString) {

		try {
			ConfigurationUpdater.execute(configurationSourceString);

			return true;
		} catch (Exception exception) {
			String stackTrace = this.getStackTrace(exception);
			log.error("log4j update failed, stack trace = " + stackTrace);
			return false;
		}

	}

	private String getStackTrace(Throwable throwable) {
		final StringWriter stringWriter = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);
		final String stackTrace = stringWriter.toString();
		return stackTrace;
	}

	/**
	 * 提供文件变更处理
	 * 
	 * @param event 变更状态
	 */
	@Override
	public void onChange(DWConfigFileChangeEvent event) {

		log.info("new remote log4j2.xml received!!");
		String newValue = event.getNewValue();
		String oldValue = event.getOldValue();

		if (this.updateConfigurationSource(newValue)) {
			return;
		}

		log.error("rollback log4j setting!!");

		// The old value is tried only after the new one failed; if this also throws, only the
		// error line below records it.
		if (this.updateConfigurationSource(oldValue)) {
			return;
		}

		log.error("rollback log4j failed");

	}

}
