/*
 * Builds the tenant routing maps from database tables when constructed. It fetches a DAO bean from
 * the Spring context and runs a configuration query that creates one data source per row, wrapping
 * each in a transaction-aware proxy and a QueryRunner keyed by data source name. It then runs a
 * tenant query that maps tenant sids to those names. Inherited routing is switched on only when
 * both queries return rows. Queries come from module-specific parameters when present and
 * otherwise are built from the constant table and column names. Each data source's class comes
 * from the row's type column, and its properties, including extra connection properties converted
 * to each setter's parameter type, are set through a Spring BeanWrapper.
 */
package com.drarenor.app.dao.datasource;

import com.drarenor.app.dao.DWDaoImpl;
import com.drarenor.app.dao.datasource.utils.DWMultipleDataSourcePropertiesUtil;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.module.DWModuleClassLoader;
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

public class DWTenantDataSource extends DWAbstractTenantDataSource {
    private static Log _log = LogFactory.getLog(DWTenantDataSource.class);
    private static String _CLASSTAG = "[DWTenantDataSource] ";
    private String tableDsConfig = DWDataSourceConstants.TABLE_DSCONFIG;
    private String tableDsTenant = DWDataSourceConstants.TABLE_DSTENANT;
    private String columnDsName = DWDataSourceConstants.COLUMN_DSNAME;
    private String columnDsUrl = DWDataSourceConstants.COLUMN_DSURL;
    private String columnDsUsername = DWDataSourceConstants.COLUMN_DSUSERNAME;
    private String columnDsPassword = DWDataSourceConstants.COLUMN_DSPASSWORD;
    private String columnDsClassName = DWDataSourceConstants.COLUMN_DSCLASSNAME;
    private String columnDsConnectionProperties = DWDataSourceConstants.COLUMN_DSCONNECTIONPROPERTIES;
    private String columnDsType = DWDataSourceConstants.COLUMN_DSTYPE;
    private String columnTenantSid = DWDataSourceConstants.COLUMN_TENANTSID;
    private String columnTenantDsName = DWDataSourceConstants.COLUMN_TENANTDSNAME;

    private String sourceBeanName = DWDataSourceConstants.PLANTFORM_DEFAULT_DAO_BEAN;

    /**
     * Both queries are overwritten by initSql on every initialize call, so values set earlier
     * through the setters are replaced.
     */
    private String datasourceConfigSql;
    private String datasourceTenantSql;


    /**
     * Initializes at once, so the Spring context and DAO bean must already exist; failures are
     * logged and leave routing off.
     */
    public DWTenantDataSource() {
        initialize();
    }


    /**
     * The bean name is assigned before initialize runs because initialize reads it to find the
     * DAO.
     */
    public DWTenantDataSource(String sourceBeanName) {
        this.sourceBeanName = sourceBeanName;
        initialize();
    }

    @Override
    public void initialize() {
        // The current module name chooses which module-specific SQL overrides apply.
        String currentModuleName = DWModuleClassLoader.getCurrentModuleName();
        initialize(currentModuleName);
    }

    @Override
    public void initialize(String moduleName) {
        // Both flags must end true for multipleDatasouce to be set. It is only ever set to true
        // here, so a later call that finds no data leaves an earlier true value and earlier maps
        // in place.
        boolean isConfigData = false;
        boolean isTenantData = false;
        try {
            DWDaoImpl dwdao = (DWDaoImpl) SpringContextUtils.getBean(sourceBeanName);
            if (dwdao != null) {
                DWDataSetOperationOption option = new DWDataSetOperationOption();
                // The option turns off tenant handling for both selects below.
                option.setTenantEnabled(false);
                initSql(moduleName);
                List<Map<String, Object>> dbList = dwdao.select(option, datasourceConfigSql);
                if (dbList != null && dbList.size() > 0) {
                    isConfigData = true;
                    Map<Object, Object> tempDataSources = new HashMap<Object, Object>();
                    // A later row with the same name overwrites an earlier one. A row that fails
                    // validation or creation throws, which ends the whole load before dataSources
                    // is assigned.
                    for (Map<String, Object> row : dbList) {
                        String dsName = (String) row.get(columnDsName);

                        DataSource dataSource = createDataSource(row);
                        TransactionAwareDataSourceProxy transactionAwareDataSourceProxy = new TransactionAwareDataSourceProxy(dataSource);
                        QueryRunner queryRunner = new QueryRunner(transactionAwareDataSourceProxy);
                        tempDataSources.put(row.get(columnDsName), queryRunner);
                        _log.debug(_CLASSTAG + " found dsname:" + row.get(columnDsName));
                    }
                    // The map is replaced in one assignment, only after every row has been built.
                    dataSources = tempDataSources;
                } else {
                    _log.debug(_CLASSTAG + "no data in datasourceConfigSql");
                }

                // The tenant query runs only when at least one data source was created.
                if (isConfigData) {
                    List<Map<String, Object>> dbTenantList = dwdao.select(option, datasourceTenantSql);
                    Map<Object, Object> tempDataSourceTenants = getTenantDataSourceNameRelation(dbTenantList);
                    // An empty tenant result leaves dataSourceTenants unchanged and routing off.
                    if (tempDataSourceTenants != null && tempDataSourceTenants.size() > 0) {
                        isTenantData = true;
                        dataSourceTenants = tempDataSourceTenants;
                    }
                } else {
                    _log.debug(_CLASSTAG + "no data in datasourceTenantSql");
                }

            } else {
                _log.warn(_CLASSTAG + this.sourceBeanName + " is null, ignore tenant multiple datasource");
            }
            if (isConfigData && isTenantData) {
                multipleDatasouce = true;
            }

        } catch (Exception e) {
            _log.error(_CLASSTAG + "initialize error", e);
        }
    }

    public void setDatasourceConfigSql(String datasourceConfigSql) {
        this.datasourceConfigSql = datasourceConfigSql;
    }

    public String getDatasourceConfigSql() {
        return datasourceConfigSql;
    }

    public String getDatasourceTenantSql() {
        return datasourceTenantSql;
    }

    public void setDatasourceTenantSql(String datasourceTenantSql) {
        this.datasourceTenantSql = datasourceTenantSql;
    }

    /**
     * For example, with no module override, the tenant query becomes "SELECT " + tenant column +
     * ",dsname FROM dw_datasource_tenant".
     */
    private void initSql(String moduleName) {
        // module-specific SQL overrides the default queries

        String tempDatasourceConfigSql = DWMultipleDataSourcePropertiesUtil.getSqlByParamKey(DWDataSourceConstants.KEY_MULTIPLE_SQL_CONFIG, moduleName);
        String tempDatasourceTenantSql = DWMultipleDataSourcePropertiesUtil.getSqlByParamKey(DWDataSourceConstants.KEY_MULTIPLE_SQL_TENANT, moduleName);
        if (StringUtils.isNotBlank(tempDatasourceConfigSql)) {
            this.setDatasourceConfigSql(tempDatasourceConfigSql);
        } else {
            // Selects exactly the columns that createDataSource and setProperties read by name; a
            // custom query needs the same labels, or required values read as null and validation
            // throws.
            this.datasourceConfigSql = "SELECT " + this.columnDsName + "," + this.columnDsUrl + "," + this.columnDsClassName + "," + this.columnDsUsername + "," + this.columnDsPassword + "," + this.columnDsConnectionProperties + "," + this.columnDsType + " FROM " + this.tableDsConfig;
        }
        if (StringUtils.isNotBlank(tempDatasourceTenantSql)) {
            this.setDatasourceTenantSql(tempDatasourceTenantSql);
        } else {
            this.datasourceTenantSql = "SELECT " + this.columnTenantSid + "," + this.columnTenantDsName + " FROM " + this.tableDsTenant;

        }

    }

    /**
     * Maps each row's tenant sid to its data source name, keeping the sid in whatever type the DAO
     * returned. A duplicate sid keeps the last row, and null or empty input gives an empty map.
     */
    public Map<Object, Object> getTenantDataSourceNameRelation(List<Map<String, Object>> dbTenantList) {
        Map<Object, Object> retVal = new HashMap<Object, Object>();
        if (dbTenantList != null && dbTenantList.size() > 0) {
            for (Map<String, Object> row : dbTenantList) {
                retVal.put(row.get(this.columnTenantSid), row.get(this.columnTenantDsName));
                _log.debug(_CLASSTAG + " found tenant-dsname(" + row.get(this.columnTenantSid) + "," + row.get(this.columnTenantDsName) + ")");
            }
        }
        return retVal;
    }

    /**
     * Uses DWBasicDataSource when the type column is null or blank, otherwise loads the named
     * class and calls its no-argument constructor. Any failure, including a class that does not
     * implement DataSource, is wrapped in DWTenantDataSourceException.
     */
    private DataSource createDataSource(Map<String, Object> dbItem) {
        DataSource dataSource = null;
        Object dataSourceTypeObj = dbItem.get(columnDsType);

        if (Objects.isNull(dataSourceTypeObj) || (StringUtils.isBlank(dataSourceTypeObj.toString()))) {
            dataSource = new DWBasicDataSource();
        } else {
            try {
                Class<? extends DataSource> dataSourceType = (Class<? extends DataSource>) Class.forName(dataSourceTypeObj.toString());
                dataSource = dataSourceType.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new DWTenantDataSourceException("Failed to create DataSource['" + dataSourceTypeObj + "'] instance", e);
            }
        }

        setProperties(dataSource, dbItem);
        return dataSource;
    }

    /**
     * Validates the four required values before setting anything. BeanWrapper sets properties by
     * name, so the data source class needs matching writable bean properties.
     */
    private void setProperties(DataSource dataSource, Map<String, Object> dbItem) {
        Object driverClassNameVal = dbItem.get(columnDsClassName);
        Object urlVal = dbItem.get(columnDsUrl);
        Object usernameVal = dbItem.get(columnDsUsername);
        Object passwordVal = dbItem.get(columnDsPassword);

        super.validDataSourceBaseProperty(driverClassNameVal,urlVal,usernameVal,passwordVal);

        BeanWrapper beanWrapper = new BeanWrapperImpl(dataSource);

        beanWrapper.setPropertyValue(DWDataSourceConstants.FIELD_DRIVER_CLASS_NAME, driverClassNameVal.toString());
        beanWrapper.setPropertyValue(DWDataSourceConstants.FIELD_URL, urlVal.toString());
        beanWrapper.setPropertyValue(DWDataSourceConstants.FIELD_USERNAME, usernameVal.toString());
        beanWrapper.setPropertyValue(DWDataSourceConstants.FIELD_PASSWORD, passwordVal.toString());

        Object connectionOptionsVal = dbItem.get(columnDsConnectionProperties);
        // Without a connection properties value, only the four base properties are set.
        if (Objects.isNull(connectionOptionsVal)) {
            return;
        }

        Map<String, Object> connectionOptions = super.convertConnectionPropertiesToMap(connectionOptionsVal.toString());
        for (Map.Entry<String, Object> entry : connectionOptions.entrySet()) {
            String propertyName = entry.getKey();
            Object propertyValue = entry.getValue();

            // The setter is looked up only to learn its parameter type for conversion; the
            // assignment itself goes through BeanWrapper, which resolves the property on its own.
            Method setterMethod = super.findSetterMethod(dataSource,propertyName);
            if (ArrayUtils.isEmpty(setterMethod.getParameterTypes())) {
                throw new DWTenantDataSourceException("DataSource property '" + propertyName + "' setter method not found.");
            }

            // For example, a value "20" for a setter taking int becomes Integer 20; an unsupported
            // parameter type throws IllegalArgumentException, which aborts initialize.
            Object fieldValue = super.convertPropertyValue(propertyValue, setterMethod.getParameterTypes()[0]);

            beanWrapper.setPropertyValue(propertyName, fieldValue);
        }
    }

}
