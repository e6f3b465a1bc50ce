/*
 * Reads the DAO settings once into a shared instance split into two groups: management (audit)
 * field settings and data set option defaults. getDefaultProperties loads on its first call and
 * then hands every caller that same object. The nested groups expose only getters, so the values
 * stay as loaded for the life of the process.
 */
package com.drarenor.app.dao.properties;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.dao.filter.DWProfileManagementFieldResolver;

import org.apache.commons.lang3.StringUtils;

/**
 * DAO settings read from the layered application config (keys named as the getters, e.g.
 * mgmtFieldEnabled, mgmtFieldInsertMappings, dwdaoSelectVersionFieldEnabled).
 * The default instance is read once, on first use; the Spring bean "dw-dao-properties" is that
 * instance.
 */
public class DWDaoProperties {

	/**
	 * Filled on the first getDefaultProperties call and never replaced afterwards.
	 */
	private static DWDaoProperties defaultProperties;

	private final DWMgmtFieldProperties mgmtFieldProperties = new DWMgmtFieldProperties();

	private final DWDataSetProperties dataSetProperties = new DWDataSetProperties();

	/**
	 * Synchronized so that concurrent first calls load just one instance; a later change to the
	 * config is not seen.
	 */
	public static synchronized DWDaoProperties getDefaultProperties() {
		if (defaultProperties == null) {
			defaultProperties = load();
		}
		return defaultProperties;
	}

	private static DWDaoProperties load() {
		DWDaoProperties properties = new DWDaoProperties();
		// The private fields of the nested classes are written directly here, which Java allows
		// from the enclosing class; those classes have no setters.
		DWMgmtFieldProperties mgmt = properties.mgmtFieldProperties;
		mgmt.mgmtFieldEnabled = getBoolean("mgmtFieldEnabled", false);
		mgmt.mgmtFieldIgnoreCustomValue = getBoolean("mgmtFieldIgnoreCustomValue", false);
		mgmt.mgmtFieldInsertMappings = DWApplicationConfigUtils.getProperty("mgmtFieldInsertMappings");
		mgmt.mgmtFieldUpdateMappings = DWApplicationConfigUtils.getProperty("mgmtFieldUpdateMappings");
		// When no resolver is configured, the fully qualified name of
		// DWProfileManagementFieldResolver is passed as the fallback value.
		mgmt.mgmtFieldResolver = DWApplicationConfigUtils.getProperty("mgmtFieldResolver",
				DWProfileManagementFieldResolver.class.getName());

		DWDataSetProperties dataSet = properties.dataSetProperties;
		dataSet.dwdaoSelectVersionFieldEnabled = getBoolean("dwdaoSelectVersionFieldEnabled", false);
		dataSet.dwdaoCalculateMaxSeqEnabled = getBoolean("dwdaoCalculateMaxSeqEnabled", false);
		// The string settings get no default here and are kept exactly as the config returns them.
		dataSet.dwdaoCalculateMaxSeqFieldName = DWApplicationConfigUtils.getProperty("dwdaoCalculateMaxSeqFieldName");
		dataSet.sqlOrderTypeOfExecution = DWApplicationConfigUtils.getProperty("sqlOrderTypeOfExecution");
		return properties;
	}

	/**
	 * A blank or missing value gives the default; anything else is trimmed and parsed, so " TRUE "
	 * gives true while "yes" or "1" gives false.
	 */
	private static boolean getBoolean(String key, boolean defaultValue) {
		String value = DWApplicationConfigUtils.getProperty(key);
		return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public DWMgmtFieldProperties getMgmtFieldProperties() {
		return this.mgmtFieldProperties;
	}

	public DWDataSetProperties getDataSetProperties() {
		return this.dataSetProperties;
	}

	/**
	 * Management fields: the audit columns filled on insert and update.
	 */
	public static class DWMgmtFieldProperties {
		private boolean mgmtFieldEnabled;
		private boolean mgmtFieldIgnoreCustomValue;
		// "dbField:profileKey,..."; "$datetime" etc. give the current time
		private String mgmtFieldInsertMappings;
		private String mgmtFieldUpdateMappings;
		private String mgmtFieldResolver;

		public boolean isMgmtFieldEnabled() {
			return this.mgmtFieldEnabled;
		}

		public boolean isMgmtFieldIgnoreCustomValue() {
			return this.mgmtFieldIgnoreCustomValue;
		}

		public String getMgmtFieldInsertMappings() {
			return this.mgmtFieldInsertMappings;
		}

		public String getMgmtFieldUpdateMappings() {
			return this.mgmtFieldUpdateMappings;
		}

		public String getMgmtFieldResolver() {
			return this.mgmtFieldResolver;
		}
	}

	/**
	 * Defaults of the data set operation options.
	 */
	public static class DWDataSetProperties {
		/**
		 * Named after the config keys that load reads them from.
		 */
		private boolean dwdaoSelectVersionFieldEnabled;
		private boolean dwdaoCalculateMaxSeqEnabled;
		private String dwdaoCalculateMaxSeqFieldName;
		private String sqlOrderTypeOfExecution;

		public boolean isDwdaoSelectVersionFieldEnabled() {
			return this.dwdaoSelectVersionFieldEnabled;
		}

		public boolean isDwdaoCalculateMaxSeqEnabled() {
			return this.dwdaoCalculateMaxSeqEnabled;
		}

		public String getDwdaoCalculateMaxSeqFieldName() {
			return this.dwdaoCalculateMaxSeqFieldName;
		}

		public String getSqlOrderTypeOfExecution() {
			return this.sqlOrderTypeOfExecution;
		}
	}
}
