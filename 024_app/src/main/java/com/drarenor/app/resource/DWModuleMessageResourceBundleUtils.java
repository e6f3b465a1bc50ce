package com.drarenor.app.resource;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.service.DWServiceContext;

/**
 * 模组的代码化讯息: the message of the module serving the current call (its group name), from the
 * module's dwmessage resources; a key the module lacks is looked up as an application message.
 */
public final class DWModuleMessageResourceBundleUtils {

	private DWModuleMessageResourceBundleUtils() {
	}

	public static String getString(String key, Object... args) {
		// With no group name, or while ConfigPool throws, the application message is returned.
		String moduleName = DWServiceContext.getContext().getGroupName();
		String message = null;
		if (moduleName != null) {
			try {
				message = ConfigPool.getInstance().getModuleString(moduleName, DWApplicationMessageResourceBundleUtils.BASE_NAME, key, args);
			} catch (DWRuntimeException poolNotReady) {
				message = null;
			}
		}
		// A null module message, such as a key the module lacks, also falls back to the
		// application message.
		return message != null ? message : DWApplicationMessageResourceBundleUtils.getString(key, args);
	}
}
