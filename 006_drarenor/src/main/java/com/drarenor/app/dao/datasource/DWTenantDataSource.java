/*
 * Sets up per-tenant data sources from database tables. initialize finds the module name, picks
 * the config SQL and tenant SQL for it, and reads the rows through a DWDaoImpl bean with tenant
 * filtering turned off. It wraps each data-source row in a TransactionAwareDataSourceProxy and a
 * QueryRunner keyed by dsname, then loads a tenant-sid to dsname map. Multiple-datasource mode is
 * set only when both steps return data. Both constructors run initialize at once, and errors are
 * logged rather than thrown.
 */
package com.drarenor.app.dao.datasource;

import com.obnenia.component.dao.api.CurrentModuleNameProvider;
import com.drarenor.app.dao.DWDaoImpl;
import com.drarenor.app.dao.datasource.utils.DWMultipleDataSourcePropertiesUtil;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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

/**
 * 
 * 说明：这里是实际获取数据库连接DaoDataSource.class等的方法,
 * 		DWAbstractTenantDataSource为抽象类，这里从资料库中读取multiple datasource资讯；tenant-dsnames relation
 * 		from dw_datasource_config and dw_datasource_tenant；
 * 
 *
 * 
 */
public class DWTenantDataSource extends DWAbstractTenantDataSource {
	private static Log _log = LogFactory.getLog(DWTenantDataSource.class);
	private static String _CLASSTAG = "[DWTenantDataSource] ";

	//table name and columnName create at database
	private String tableDsConfig 				    = "dw_datasource_config";//定义资料库的数据源的所有信息
	private String tableDsTenant 			        = "dw_datasource_tenant";//按租户为单位，记录租户与资料源的关联关系
	/**
	 * Returned rows are read by these exact keys, so a custom config SQL must return columns under
	 * the same names.
	 */
	private String columnDsName 				    = "dsname";//数据源名称
	private String columnDsUrl 					    = "dsurl";//数据源地址
	private String columnDsUsername 			    = "username";//使用者账号	
	private String columnDsPassword 		        = "password";//使用者密码
	private String columnDsClassName 		        = "dsclassname";//数据源类名定义
	private String columnDsConnectionProperties     = "connectionproperties";
	private String columnDsType                     = "dstype";
	private String columnTenantSid 		            = DWDataSourceConstants.COLUMN_TENANTSID;
	private String columnTenantDsName 		        = "dsname";

	/**
	 * Name of the Spring bean looked up in initialize and cast to DWDaoImpl.
	 */
	private String sourceBeanName = "dw-dao";//property bean name
	
	//datasource plugin feature
	private String datasourceConfigSql;//自定义sql配置数据源的定义信息
	private String datasourceTenantSql;//自定义sql租户与数据源的关联信息
	
	
	public DWTenantDataSource() {
		// Runs during construction, so the Spring context must already hold
		// CurrentModuleNameProvider and the DAO bean.
		initialize();
	}
	
	public DWTenantDataSource(String sourceBeanName) {
		this.sourceBeanName = sourceBeanName;
		initialize();
	}

	/**
	 * 按照当前module来动态初始化多数据源设定
	 */
	@Override
	public void initialize() {
		// 获取到当前module name
		CurrentModuleNameProvider currentModuleNameProvider = SpringContextUtils.getBean(CurrentModuleNameProvider.class);
		String currentModuleName = currentModuleNameProvider.get();

		//调用重载方法，设定对应模组的多数据源配置
		this.initialize(currentModuleName);
	}

	/**
	 * 按照module来动态初始化多数据源设定
	 * @param moduleName
	 */
	@Override
	public void initialize(String moduleName) {
		boolean isConfigData = false;
		boolean isTenantData = false;
		
		// Any exception here is only logged; because the maps below are assigned only after their
		// step completes, a failure leaves the previous dataSources and dataSourceTenants in
		// place.
		try {
			//需要包含指定的DAOImpl物件
			DWDaoImpl dwdao = (DWDaoImpl) SpringContextUtils.getBean(sourceBeanName);
			
			if (dwdao != null) {
				//直接取得資料
				DWDataSetOperationOption option = new DWDataSetOperationOption();
				//關閉自動填入租戶
				option.setTenantEnabled(false);//需要获取全部租户资料，不按租户隔离

				//set sql by modulename
				this.initSql(moduleName);

				//1.依SQL，加载全部的DataSource（预设from dw_datasource_config）
				List<Map<String, Object>> dbList = null;
				dbList = dwdao.select(option, datasourceConfigSql);
				// With no config rows, dataSources keeps its old value and the tenant step is
				// skipped.
				if(dbList != null && dbList.size() > 0) {
					isConfigData = true;
					//设定数据源的实体
					Map<Object, Object> tempDataSources = new HashMap<Object, Object>();
					for (Map<String, Object> row : dbList) {
						String dsName = (String) row.get(columnDsName);

						//设定数据源base资讯，如：driver、url、username password
						DataSource dataSource = this.createDataSource(row);
						//TransactionAwareDataSourceProxy规范数据源交易机制，确保处理中的资料，不会有无交易行为的连线取得数据源
						TransactionAwareDataSourceProxy transactionAwareDataSourceProxy = new TransactionAwareDataSourceProxy(dataSource);
						//QueryRunner is a drop-in replacement for using the JDBC directly
						QueryRunner queryRunner = new QueryRunner(transactionAwareDataSourceProxy);
						//以dsname为key，保存对应数据源的QueryRunner
						tempDataSources.put(row.get(columnDsName), queryRunner);
						_log.debug(_CLASSTAG + " found dsname:" + row.get(columnDsName));
					}

					// The whole map is replaced, so dsnames no longer returned by the config SQL
					// are dropped.
					this.dataSources = tempDataSources;
				}
				else
					_log.debug(_CLASSTAG + "no data in datasourceConfigSql");
				
				//2.加载每个租户对应的datasource设定（预设from dw_datasource_tenant）
				if(isConfigData) {
					List<Map<String, Object>> dbTenantList = null;
					dbTenantList = dwdao.select(option, datasourceTenantSql);
					Map<Object, Object> tempDataSourceTenants = this.getTenantDataSourceNameRelation(dbTenantList);
					// An empty tenant map leaves the previous dataSourceTenants in place and keeps
					// multiple-datasource mode from being set.
					if(tempDataSourceTenants != null && tempDataSourceTenants.size() > 0) {
						isTenantData = true;
						this.dataSourceTenants = tempDataSourceTenants;
					}
				}
				else
					_log.debug(_CLASSTAG + "no data in datasourceTenantSql");
				
			}
			else
				_log.warn(_CLASSTAG + sourceBeanName + " is null, ignore tenant multiple datasource");
			
			//标记 multiple datasource
			if(isConfigData && isTenantData)
				this.multipleDatasouce = true;
			
		} catch (Exception e) {
			// The Exception is caught and logged
			_log.error(_CLASSTAG + "initialize error", e);
		}
	}
	
	/**
	 * use config sql
	 */
	public void setDatasourceConfigSql(String datasourceConfigSql) {
		this.datasourceConfigSql = datasourceConfigSql;
	}
	
	/**
	 * use config sql
	 */
	public String getDatasourceConfigSql() {
		return this.datasourceConfigSql;
	}
	
	public String getDatasourceTenantSql() {
		return this.datasourceTenantSql;
	}
	
	
	/**
	 * use config sql
	 */
	public void setDatasourceTenantSql(String datasourceTenantSql) {
		this.datasourceTenantSql = datasourceTenantSql;
	}
	

	private void initSql(String moduleName) {
		//config
		String tempDatasourceConfigSql = DWMultipleDataSourcePropertiesUtil.getSqlByParamKey("daoMultipleDataSourceConfigSql", moduleName);
		String tempDatasourceTenantSql = DWMultipleDataSourcePropertiesUtil.getSqlByParamKey("daoMultipleDataSourceTenantSql", moduleName);
		
		if(StringUtils.isNotBlank(tempDatasourceConfigSql))
			this.setDatasourceConfigSql(tempDatasourceConfigSql);
		else
			this.datasourceConfigSql = "SELECT " + columnDsName + "," + columnDsUrl  + "," + columnDsClassName + "," + columnDsUsername  + ","  
								   + columnDsPassword  + "," + columnDsConnectionProperties + "," + columnDsType + " FROM " + tableDsConfig;
		
		//tenant
		if(StringUtils.isNotBlank(tempDatasourceTenantSql))
			this.setDatasourceTenantSql(tempDatasourceTenantSql);
		else
			this.datasourceTenantSql = "SELECT " + columnTenantSid  + "," + columnTenantDsName  + " FROM " + tableDsTenant;
	}
	

	/**
	 * get the relations, Map <tenant_sid,dsname>
	 */
	public Map<Object, Object> getTenantDataSourceNameRelation(List<Map<String, Object>> dbTenantList) {
		// A null or empty list gives an empty map, never null, and a repeated tenant sid keeps its
		// last dsname.
		Map<Object, Object> retVal = new HashMap<Object, Object>();
		
		if(dbTenantList != null && dbTenantList.size() > 0) {
			//set DB的設定資料
			for (Map<String, Object> row : dbTenantList) {
				//link the tenant to his own dsname
				retVal.put(row.get(columnTenantSid), row.get(columnTenantDsName));
				_log.debug(_CLASSTAG + " found tenant-dsname(" + row.get(columnTenantSid) + "," + row.get(columnTenantDsName) + ")");
			}
		}
		
		//return
		return retVal;
	}

	/**
	 * 建立一个DataSource<p/>
	 * 若{@code dbItem}中的{@code DSTYPE}为空，则默认采用{@link org.apache.commons.dbcp2.DWBasicDataSource}<p/>
	 * 若{@code DSTYPE}非空，则尝试加载对应的{@link DataSource}实现
	 * @param dbItem 资料源信息
	 * @return {@link DataSource}实例
	 */
	@SuppressWarnings("unchecked")
	private DataSource createDataSource(Map<String, Object> dbItem) {
		DataSource dataSource = null;
		Object dataSourceTypeObj = dbItem.get(columnDsType);
		// A null or blank dstype selects DWBasicDataSource; any other value is treated as a fully
		// qualified class name.
		if(Objects.isNull(dataSourceTypeObj) ||
		   StringUtils.isBlank(dataSourceTypeObj.toString())) {
			dataSource = new DWBasicDataSource();
		} else {
			try {
				// A missing class, a class without a public no-argument constructor, or one that
				// is not a DataSource all end up wrapped in DWTenantDataSourceException.
				Class<? extends DataSource> dataSourceType = (Class<? extends DataSource>) Class.forName(dataSourceTypeObj.toString());
				dataSource = dataSourceType.getDeclaredConstructor().newInstance();
			} catch(Exception e) {
				throw new DWTenantDataSourceException("Failed to create DataSource['" + dataSourceTypeObj + "'] instance", e);
			}
		}
		// Properties are set only after the instance exists, whichever way it was created.
		this.setProperties(dataSource, dbItem);
		return dataSource;
	}

	/**
	 * 联接数据源新增属性<p/>
	 * 该方法处理了driverClassName等四个基础属性，并注入connectionproperties中的动态属性
	 * @param dataSource 数据源
	 * @param dbItem 数据源信息
	 */
	private void setProperties(DataSource dataSource, Map<String, Object> dbItem) {
		//获取连线相关配置的值
		Object driverClassNameVal = dbItem.get(columnDsClassName);
		Object urlVal = dbItem.get(columnDsUrl);
		Object usernameVal = dbItem.get(columnDsUsername);
		Object passwordVal = dbItem.get(columnDsPassword);

		//校验基础属性
		super.validDataSourceBaseProperty(driverClassNameVal, urlVal, usernameVal, passwordVal);

		//注入数据源基础属性
		BeanWrapper beanWrapper = new BeanWrapperImpl(dataSource);
		beanWrapper.setPropertyValue("driverClassName", driverClassNameVal.toString());
		beanWrapper.setPropertyValue("url", urlVal.toString());
		beanWrapper.setPropertyValue("username", usernameVal.toString());
		beanWrapper.setPropertyValue("password", passwordVal.toString());

		//列举数据源动态数据库连接属性，用于setProperty
		Object connectionOptionsVal = dbItem.get(columnDsConnectionProperties);
		// Without connectionproperties only the four base properties are set.
		if(Objects.isNull(connectionOptionsVal)) {
			return;
		}
		Map<String, Object> connectionOptions = super.convertConnectionPropertiesToMap(connectionOptionsVal.toString());

		//将动态属性注入连接池
		for(Map.Entry<String, Object> entry : connectionOptions.entrySet()) {
			String propertyName = entry.getKey();
			Object propertyValue = entry.getValue();
			Method setterMethod = super.findSetterMethod(dataSource, propertyName);
			// A setter that takes no parameters cannot receive a value, so it is rejected by name.
			if(ArrayUtils.isEmpty(setterMethod.getParameterTypes())) {
				throw new DWTenantDataSourceException("DataSource property '"+ propertyName +"' setter method not found.");
			}
			// The raw value is converted to the setter's first parameter type before being set by
			// property name.
			Object fieldValue = super.convertPropertyValue(propertyValue, setterMethod.getParameterTypes()[0]);

			//注入对应的属性
			beanWrapper.setPropertyValue(propertyName, fieldValue);
    	}
	}
	
}
