/*
 * Builds one DataSource per configured data source name from module or application properties, and
 * maps tenant sids to those names. initialize loads the properties and passes them to
 * dynamicDataSources, which handles each name in turn: it gathers the keys under that name's
 * datasource prefix, checks the base settings, creates and configures the DataSource through its
 * setters, and records the name's tenant sids in dsTenantSidMap. initialize then wraps each
 * DataSource in a TransactionAwareDataSourceProxy inside a QueryRunner and publishes the result as
 * dataSources. It also exposes dsTenantSidMap as dataSourceTenants and switches multipleDatasouce
 * on when both maps are filled. getDataSource and getDataSourceTenant separately turn flat
 * property sets into row maps and a sid map.
 */
package com.drarenor.app.dao.datasource;

import com.drarenor.app.dao.datasource.utils.DWMultipleDataSourcePropertiesUtil;
import com.drarenor.app.dao.datasource.utils.DWTenantDataSourceUtils;
import com.drarenor.app.module.DWModuleClassLoader;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.DWBasicDataSource;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.util.CollectionUtils;

public class DWTenantDataSourceByFile extends DWAbstractTenantDataSource {
	
	private static Log log = LogFactory.getLog(DWTenantDataSourceByFile.class);
	
    private static String _CLASSTAG = "[DWTenantDataSourceByFile] ";

	/**
	 * Keys of the row maps that getDataSource builds, one per field of a data source entry.
	 */
	private String columnDsName = "dsname";
	private String columnDsUrl = "dsurl";
	private String columnDsUsername = "username";
	private String columnDsPassword = "password";
	private String columnDsClassName = "dsclassname";
	private String columnDsConnectionProperties = "connectionproperties";
	
	/**
	 * Maps a tenant sid (BigInteger) to a data source name and is filled by makeDsTenantSidMap
	 * during dynamicDataSources; initialize hands out this same map object, not a copy, as
	 * dataSourceTenants.
	 */
	private Map<Object, Object> dsTenantSidMap = Maps.newHashMap();
	
	/**
	 * Loading happens at construction, so the data sources come from whatever module
	 * DWModuleClassLoader reports as current at that moment, or from the application properties
	 * when the name is blank (see getMultipleDataSourceProperties).
	 */
	public DWTenantDataSourceByFile() {
		this.initialize();
	}

	@Override
	public void initialize() {
		String currentModuleName = DWModuleClassLoader.getCurrentModuleName();
		this.initialize(currentModuleName);
	}

	@Override
	public void initialize(String moduleName) {
		boolean isConfigData = false;
		boolean isTenantData = false;
		// dynamicDataSources throws DWTenantDataSourceException when the name list or any
		// tenantsid setting is missing, so a misconfigured module fails here rather than
		// continuing without data sources.
		Properties dataSourceConfig = DWMultipleDataSourcePropertiesUtil.getMultipleDataSourceProperties(moduleName);
		Map<String, DataSource> dataSourceMap = this.dynamicDataSources(dataSourceConfig);
		if (!CollectionUtils.isEmpty(dataSourceMap)) {
			isConfigData = true;
			Map<Object,Object> tempDataSources = Maps.newHashMap();
			// Going through a TransactionAwareDataSourceProxy lets QueryRunner queries take part
			// in Spring-managed transactions on that DataSource; DWTenantRoutingDataSource later
			// unwraps exactly this QueryRunner-then-proxy layering.
			dataSourceMap.forEach((dsName, dataSource) -> {
				TransactionAwareDataSourceProxy transactionAwareDataSourceProxy = new TransactionAwareDataSourceProxy(dataSource);
				QueryRunner queryRunner = new QueryRunner(transactionAwareDataSourceProxy);
				tempDataSources.put(dsName, queryRunner);
		        log.debug(_CLASSTAG+" found dsname:"+ dsName);
			});
			// Replaces dataSources as a whole rather than merging, so names from an earlier
			// initialize call disappear.
			this.dataSources = tempDataSources;
		} else {
			log.debug(_CLASSTAG+"no data in datasourceConfig");
		}
		//set the dataSourceTenants
		if (isConfigData) {
			this.dataSourceTenants = this.dsTenantSidMap;
			if (this.dataSourceTenants != null && ((Map<?, ?>) this.dataSourceTenants).size() > 0) {
				isTenantData = true;
			} else {
				log.debug(_CLASSTAG+"no data in datasourceTenant");
			}
		}

		// Routing is switched on only when both data sources and at least one tenant sid mapping
		// exist; this method only ever sets the flag to true.
		if (isConfigData && isTenantData) {
			multipleDatasouce = true;
		}
	}

	/**
	 * Reads each property as name=url,username,password,driver class[,connection properties]. For
	 * example, ds1=jdbc:x,u,p,org.Driver gives connectionproperties "" because it has only four
	 * fields. Fewer than four fields raises ArrayIndexOutOfBoundsException, and a comma inside a
	 * value shifts every later field.
	 */
	public List<Map<String,Object>> getDataSource(Properties properties) {
		List<Map<String,Object>> dbList = new ArrayList<Map<String,Object>>();
		for (Object key : properties.keySet()) {
			String dsName = (String)key;

			String rawValue = properties.getProperty(dsName, null);
			String[] values = rawValue.split(",");

			Map<String,Object> db = new HashMap<String, Object>(); 
			db.put(columnDsName, (String)key);

			//url username password classname connectionproperties(optinal)
			db.put(columnDsUrl, values[0]);
			db.put(columnDsUsername, values[1]);
			db.put(columnDsPassword, values[2]);
			db.put(columnDsClassName, values[3]);
			if(values.length > 4){
				db.put(columnDsConnectionProperties, values[4]);
			} else {
				db.put(columnDsConnectionProperties, "");
			}

			dbList.add(db);
		}
		return dbList;
	}
	
	/**
	 * Each key is parsed as a BigInteger tenant sid and mapped to its value as the data source
	 * name; a non-numeric key raises NumberFormatException.
	 */
	public Object getDataSourceTenant(Properties properties) {
		Map<Object,Object> dbList = new HashMap<Object,Object>();
		for (Entry<Object, Object> entry : properties.entrySet()) {
			String tenantsid = (String) entry.getKey();
			String dsName = (String) entry.getValue();
			dbList.put(new BigInteger(tenantsid), dsName);
		}
		return dbList;
	}

	@SuppressWarnings("unchecked")
	private Map<String, DataSource> dynamicDataSources(final Properties properties) {

		Map<String, DataSource> dataSourceMap = Maps.newHashMap();

		String dsNames = properties.getProperty("dap.dwdao.tenant.dsnames");
		if (StringUtils.isBlank(dsNames)) {
			throw new DWTenantDataSourceException("Property 'dap.dwdao.tenant.dsnames' not configured.");
		}
		// Names are split on commas without trimming. With "ds1,ds2", the keys read are
		// dap.dwdao.ds1.tenantsid, dap.dwdao.ds1.datasource.* and so on, while "ds1, ds2" would
		// look up keys for " ds2".
		List<String> dsNameList = Splitter.on(",").splitToList(dsNames);

		for (String dsName : dsNameList) {
			String dsTenantSidKey = String.format("dap.dwdao.%s.tenantsid", dsName);
			String dsTenantSid = properties.getProperty(dsTenantSidKey);
			if (StringUtils.isBlank(dsTenantSid)) {
				throw new DWTenantDataSourceException("Property '" + dsTenantSidKey + "' not configured.");
			}
			String dsTenantPrefix = String.format("dap.dwdao.%s.datasource", dsName);

			// For example, dap.dwdao.ds1.datasource.driver-class-name=org.Driver arrives here as
			// driverClassName=org.Driver, ready for the checks below.
			Map<String, Object> camelProperties = getAndConvertProperty(properties, dsTenantPrefix);

			Object driverClassName = camelProperties.get("driverClassName");
			Object url = camelProperties.get("url");
			Object username = camelProperties.get("username");
			Object password = camelProperties.get("password");
			super.validDataSourceBaseProperty(driverClassName, url, username, password);

			// buildDataSource removes "type" from camelProperties, so every remaining entry is
			// applied as a bean property.
			DataSource dataSource = this.buildDataSource(camelProperties);
			dataSourceMap.put(dsName, dataSource);

			// Sids are recorded only after the DataSource was built, so a failing build leaves
			// this name without tenants.
			makeDsTenantSidMap(dsTenantSid, dsName);

		}

		return dataSourceMap;
	}

	@SuppressWarnings("unchecked")
	private DataSource buildDataSource(final Map<String, Object> dsProperties) {
		Object dsInstance;
		// "type" is removed so it is not applied as a setter later. When it is absent or blank,
		// DWBasicDataSource is used; otherwise the named class is loaded and created through its
		// no-argument constructor.
		Object dataSourceTypeObj = dsProperties.remove("type");
		if (Objects.isNull(dataSourceTypeObj) || StringUtils.isBlank(dataSourceTypeObj.toString())) {
			dsInstance = new DWBasicDataSource();
		} else {
			try {
				Class<? extends DataSource> dataSourceType = (Class<? extends DataSource>) Class.forName(dataSourceTypeObj.toString());
				dsInstance = (DataSource) dataSourceType.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				// Any failure to load, cast or construct the class is rethrown wrapped, with the
				// class name in the message.
				throw new DWTenantDataSourceException("Failed to create DataSource['" + dataSourceTypeObj + "'] instance", e);
			}
		}
		this.setDataSourceProperties((DataSource) dsInstance, dsProperties);
		return (DataSource) dsInstance;
	}

	private void setDataSourceProperties(final DataSource dataSource, final Map<String, Object> properties) {
		BeanWrapper beanWrapper = new BeanWrapperImpl(dataSource);
		for (Entry<String, Object> entry : properties.entrySet()) {
			String propertyName = entry.getKey();
			Object propertyValue = entry.getValue();

			// The setter found by property name supplies the target type: its first parameter type
			// is passed to convertPropertyValue before BeanWrapper sets the converted value. A
			// setter without parameters is rejected.
			Method setterMethod = super.findSetterMethod(dataSource, propertyName);
			if (ArrayUtils.isEmpty(setterMethod.getParameterTypes())) {
				throw new DWTenantDataSourceException("DataSource property '" + propertyName + "' setter method not found.");
			}
			Object fieldValue = super.convertPropertyValue(propertyValue, setterMethod.getParameterTypes()[0]);
			beanWrapper.setPropertyValue(propertyName, fieldValue);
		}
	}

	private Map<String, Object> getAndConvertProperty(final Properties properties, final String prefix) {
		Map<String, Object> dataSourceProperties = Maps.newHashMap();
		for (Entry<Object, Object> entry : properties.entrySet()) {
			String property = entry.getKey().toString();
			// Matching is by plain prefix, and substringAfterLast keeps only the text after the
			// last dot, so a nested key collapses to its final segment.
			if (property.startsWith(prefix)) {
				property = StringUtils.substringAfterLast(property, ".");
				if (property.contains("-")) {
					property = DWTenantDataSourceUtils.convertKebabToCamelCase(property);
				}
				dataSourceProperties.put(property, entry.getValue());
			}
		}
		return dataSourceProperties;

	}
	
    private void makeDsTenantSidMap(String dsTenantSidStr, String dsName ) {

		// For example, "100,200" for ds1 maps both 100 and 200 to ds1. A sid listed under two
		// names ends up on the later name, and an empty or space-padded item raises
		// NumberFormatException.
		List<String> dsTenantSidList = Splitter.on(",").splitToList(dsTenantSidStr);
		for(String dsTenantSidItem : dsTenantSidList) {
			this.dsTenantSidMap.put(new BigInteger(dsTenantSidItem), dsName);
		}
    }

}
