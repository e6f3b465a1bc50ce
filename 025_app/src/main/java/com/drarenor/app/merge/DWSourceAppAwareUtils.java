/*
 * Finds which source application a module belongs to in a merged deployment by scanning the
 * relation properties, then answers the current appId and iamApToken from that application.
 * getCurrentSourceAppId takes the module from the service context's group name, or else from the
 * module class loader. getCurrentAppId and getCurrentAppToken fall back to the application config
 * when no source app is found.
 */
package com.drarenor.app.merge;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.common.DWPropertiesUtils;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.service.DWServiceContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * 合并部署(多个应用合并为一个)时, 各模块(服务群组)所属的来源应用.
 * 合并工具写入应用配置 dap-module-app-relation.properties:
 * {@code dap.merged.apps.<appId>.modules} (逗号分隔的模块名称) 与 {@code dap.merged.apps.<appId>.iamApToken}.
 */
public final class DWSourceAppAwareUtils {

	private static final String RELATION_PROPERTIES = "dap-module-app-relation";
	private static final String KEY_PREFIX = "dap.merged.apps.";
	private static final String KEY_MODULES_SUFFIX = ".modules";
	private static final String KEY_TOKEN_SUFFIX = ".iamApToken";

	private DWSourceAppAwareUtils() {
	}

	/**
	 * @return 模块所属来源应用的 appId; 不是合并部署或模块不属于任何来源应用时回传 null
	 */
	public static String getSourceAppId(String moduleName) {
		if (moduleName == null) {
			return null;
		}
		Properties relation = DWPropertiesUtils.getApplicationProperties(RELATION_PROPERTIES);
		// Every key of the form prefix, appId, ".modules" is checked; its value is split on commas
		// and trimmed, so "a, b" matches module "b". The first match in key-set order is returned.
		for (String key : relation.stringPropertyNames()) {
			if (key.startsWith(KEY_PREFIX) && key.endsWith(KEY_MODULES_SUFFIX)
					&& Arrays.stream(relation.getProperty(key).split(",")).map(String::trim).anyMatch(moduleName::equals)) {
				// Cuts the prefix and suffix off the key: "dap.merged.apps.app1.modules" gives
				// "app1".
				return key.substring(KEY_PREFIX.length(), key.length() - KEY_MODULES_SUFFIX.length());
			}
		}
		return null;
	}

	/**
	 * 目前服务群组(或模块)所属来源应用的 appId, 没有时为 null
	 */
	public static String getCurrentSourceAppId() {
		String groupName = DWServiceContext.getContext().getGroupName();
		// The group name of the current call wins; the class loader's module name is used only
		// when no group name is set.
		return getSourceAppId(groupName != null ? groupName : DWModuleClassLoader.getCurrentModuleName());
	}

	/**
	 * 目前的 appId: 来源应用的 appId, 否则为应用配置的 appId
	 */
	public static String getCurrentAppId() {
		String sourceAppId = getCurrentSourceAppId();
		return (sourceAppId != null) ? sourceAppId : DWApplicationConfigUtils.getProperty("appId");
	}

	/**
	 * 目前的应用 token: 来源应用的 iamApToken, 否则为应用配置的 iamApToken
	 */
	public static String getCurrentAppToken() {
		// getSourceAppToken returns null for a null appId, so outside a merged deployment this
		// falls back to the application's own token.
		String sourceAppToken = getSourceAppToken(getCurrentSourceAppId());
		return (sourceAppToken != null) ? sourceAppToken : DWApplicationConfigUtils.getProperty("iamApToken");
	}

	public static String getSourceAppToken(String sourceAppId) {
		if (sourceAppId == null) {
			return null;
		}
		return DWPropertiesUtils.getApplicationProperty(RELATION_PROPERTIES, KEY_PREFIX + sourceAppId + KEY_TOKEN_SUFFIX);
	}
}
