/*
 * Reads a module's multi-data-source properties, builds one pooled DataSource per configured name
 * and maps tenant ids to those names. The constructor calls initialize, so a Spring context able
 * to supply CurrentModuleNameProvider must already exist. dynamicDataSources builds each data
 * source and, as it goes, fills dsTenantSidMap through makeDsTenantSidMap; initialize then
 * publishes that map as dataSourceTenants. Each DataSource is stored as a QueryRunner over a
 * transaction-aware proxy. Multiple-data-source mode is switched on only when both the data source
 * map and the tenant map are non-empty.
 */
package com.drarenor.app.dao.datasource;

import com.obnenia.component.dao.api.CurrentModuleNameProvider;
import com.drarenor.app.dao.datasource.utils.DWMultipleDataSourcePropertiesUtil;
import com.drarenor.app.dao.datasource.utils.DWTenantDataSourceUtils;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.DWBasicDataSource;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.util.CollectionUtils;

public class DWTenantDataSourceByFile extends DWAbstractTenantDataSource {
    private static Log log = LogFactory.getLog(DWTenantDataSourceByFile.class);
    /**
     * Prefix for log messages, giving "[DWTenantDataSourceByFile] ".
     */
    private static String _CLASSTAG = "[" + DWTenantDataSourceByFile.class.getSimpleName() + "]" + " ";

    /**
     * These names are the keys of each map that getDataSource returns.
     */
    private String columnDsName = "dsname" ;
    private String columnDsUrl = "dsurl" ;
    private String columnDsUsername = "username" ;
    private String columnDsPassword = "password" ;
    private String columnDsClassName = "dsclassname" ;
    private String columnDsConnectionProperties = "connectionproperties" ;
    /**
     * Filled by makeDsTenantSidMap while dynamicDataSources runs, then shared as
     * dataSourceTenants; it is never cleared, so entries from an earlier initialize call remain.
     */
    private Map<Object, Object> dsTenantSidMap = Maps.newHashMap();

    public DWTenantDataSourceByFile() {
        initialize();
    }

    public void initialize() {
        CurrentModuleNameProvider currentModuleNameProvider = SpringContextUtils.getBean(CurrentModuleNameProvider.class);
        String currentModuleName = currentModuleNameProvider.get();
        initialize(currentModuleName);
    }

    /**
     * 初始化
     */
    public void initialize(String moduleName) {
        boolean isConfigData = false;
        boolean isTenantData = false;

        Properties dataSourceConfig = DWMultipleDataSourcePropertiesUtil.getMultipleDataSourceProperties(moduleName);

        //multi-datasource-config
        Map<String, DataSource> dataSourceMap = this.dynamicDataSources(dataSourceConfig);
        if (!CollectionUtils.isEmpty(dataSourceMap)) {
            isConfigData = true;

            // 支持事务性数据源
            Map<Object, Object> tempDataSources = Maps.newHashMap();
            dataSourceMap.forEach((dsName, dataSource) -> {
                // The proxy lets connections join Spring-managed transactions, and the stored
                // value is a QueryRunner, not the DataSource itself.
                TransactionAwareDataSourceProxy transactionAwareDataSourceProxy = new TransactionAwareDataSourceProxy(dataSource);
                QueryRunner queryRunner = new QueryRunner(transactionAwareDataSourceProxy);
                tempDataSources.put(dsName, queryRunner);
                log.debug(_CLASSTAG + " found dsname:"+dsName);
            });
            this.dataSources = tempDataSources;
        } else {
            log.debug(_CLASSTAG + "no data in datasourceConfig");
        }

        ///multi-datasourcetenant-config
        if(isConfigData){
            // This must come after dynamicDataSources, because the tenant map is only populated
            // during that call.
            this.dataSourceTenants = this.dsTenantSidMap;

            if(this.dataSourceTenants != null && ((Map<?, ?>) this.dataSourceTenants).size()>0){
                isTenantData = true;
            }else{
                log.debug(_CLASSTAG + "no data in datasourceTenant");
            }
        }

        //set the mode
        if(isConfigData && isTenantData){
            this.multipleDatasouce = true;
        }
    }

    /**
     * 获取数据源
     * @param properties
     * @return
     */
    @Override
    public List<Map<String, Object>> getDataSource(Properties properties) {
        List<Map<String, Object>> dbList = new ArrayList<>();
        for (Object key : properties.keySet()) {
            String dsName = (String) key;
            String rawValue = properties.getProperty(dsName, null);
            // A value has the form url,username,password,className with an optional fifth
            // connection-properties part; fewer than four parts throws
            // ArrayIndexOutOfBoundsException, and a comma inside the url shifts every later field.
            String[] values = rawValue.split(",");
            Map<String, Object> db = new HashMap<>();
            db.put(this.columnDsName, (String) key);
            db.put(this.columnDsUrl, values[0]);
            db.put(this.columnDsUsername, values[1]);
            db.put(this.columnDsPassword, values[2]);
            db.put(this.columnDsClassName, values[3]);
            if (values.length > 4) {
                db.put(this.columnDsConnectionProperties, values[4]);
            } else {
                db.put(this.columnDsConnectionProperties, "");
            }
            dbList.add(db);
        }

        return dbList;
    }

    /**
     * 获取tenantId和数据源的关系
     * @param properties
     * @return
     */
    @Override
    public Object getDataSourceTenant(Properties properties) {
        Map<Object,Object> dbList = new HashMap<>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String tenantsid = (String)entry.getKey();
            String dsName = (String)entry.getValue();
            // Keys are parsed as BigInteger, so a non-numeric tenant id throws
            // NumberFormatException.
            dbList.put(new BigInteger(tenantsid), dsName);
        }
        return dbList;
    }

    /**
     * 初始化多数据源
     * @param properties
     * @return
     */
    private Map<String, DataSource> dynamicDataSources(Properties properties) {
        // 初始化多数据源对应处理器
        Map<String, DataSource> dataSourceMap = Maps.newHashMap();
        String dsNames = properties.getProperty("dap.dwdao.tenant.dsnames");
        if (StringUtils.isBlank(dsNames)) {
            throw new DWTenantDataSourceException("Property 'dap.dwdao.tenant.dsnames' not configured.");
        }
        // Each name, for example ds1, needs dap.dwdao.ds1.tenantsid and properties under
        // dap.dwdao.ds1.datasource.
        List<String> dsNameList = Splitter.on(",").splitToList(dsNames);
        for (String dsName : dsNameList ) {
            String dsTenantSidKey = String.format("dap.dwdao.%s.tenantsid", dsName);
            String dsTenantSid = properties.getProperty(dsTenantSidKey);
            if (StringUtils.isBlank(dsTenantSid)) {
                throw new DWTenantDataSourceException("Property '" + dsTenantSidKey + "' not configured.");
            }
            String dsTenantPrefix = String.format("dap.dwdao.%s.datasource", dsName);
            // 根据前缀获取当前数据源的配置属性
            Map<String, Object> camelProperties =  this.getAndConvertProperty(properties, dsTenantPrefix);
            Object driverClassName = camelProperties.get("driverClassName");
            Object url = camelProperties.get("url");
            Object username = camelProperties.get("username");
            Object password = camelProperties.get("password");
            // The base properties are taken after camel-case conversion, so they are looked up as
            // driverClassName rather than driver-class-name.
            super.validDataSourceBaseProperty(driverClassName, url, username, password);
            DataSource dataSource = this.buildDataSource(camelProperties);
            dataSourceMap.put(dsName, dataSource);
            // A tenant id listed under two data source names ends up mapped to whichever name is
            // processed last.
            this.makeDsTenantSidMap(dsTenantSid, dsName);
        }
        return dataSourceMap;
    }

    /**
     * 创建数据源
     * @param dsProperties
     * @return
     */
    private DataSource buildDataSource(Map<String, Object> dsProperties) {
        DataSource dataSource = null;
        // Removing "type" keeps it from being treated as a bean property in
        // setDataSourceProperties.
        Object dataSourceTypeObj = dsProperties.remove("type");
        if (Objects.isNull(dataSourceTypeObj) || StringUtils.isBlank(dataSourceTypeObj.toString())) {
            dataSource = new DWBasicDataSource();
        } else {
            try {
                // The class is loaded by name and built through its no-argument constructor; any
                // failure, including a missing class, is wrapped in DWTenantDataSourceException.
                Class<? extends DataSource> dataSourceType = (Class<? extends DataSource>) Class.forName(dataSourceTypeObj.toString());
                dataSource = dataSourceType.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new DWTenantDataSourceException("Failed to create DataSource['" + dataSourceTypeObj + "'] instance", e);
            }
        }
        // 为数据源对象属性赋值
        this.setDataSourceProperties(dataSource, dsProperties);
        return dataSource;
    }

    /**
     * 为数据源对象属性赋值
     * @param dataSource
     * @param properties
     */
    private void setDataSourceProperties(DataSource dataSource, Map<String, Object> properties) {
        BeanWrapperImpl impl = new BeanWrapperImpl(dataSource);
        // 获取其setter
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String propertyName = entry.getKey();
            Object propertyValue = entry.getValue();
            Method setterMethod = super.findSetterMethod(dataSource, propertyName);
            // A setter with no parameters is rejected, because its first parameter type is needed
            // to convert the raw value.
            if (ArrayUtils.isEmpty(setterMethod.getParameterTypes())) {
                throw new DWTenantDataSourceException("DataSource property '" + propertyName + "' setter method not found.");
            }
            // 转换对应属性值
            Object fieldValue = super.convertPropertyValue(propertyValue, setterMethod.getParameterTypes()[0]);
            // BeanWrapperImpl applies the converted value through the property's setter by name.
            impl.setPropertyValue(propertyName, fieldValue);
        }
    }

    /**
     * 获取并转换字符key为驼峰形式，如：drive-class-name -> driveClassName
     * @param properties
     * @param prefix
     * @return
     */
    private Map<String, Object> getAndConvertProperty(Properties properties, String prefix) {
        Map<String, Object> dataSourceProperties = Maps.newHashMap();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String property = entry.getKey().toString();
            // Only the segment after the last dot is kept, so
            // dap.dwdao.ds1.datasource.driver-class-name becomes driverClassName, and two keys
            // ending in the same segment overwrite each other.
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

    /**
     * 生成tenantsid_dsname map
     * @param dsTenantSidStr
     * @param dsName
     */
    private void makeDsTenantSidMap(String dsTenantSidStr, String dsName) {
        // The split does not trim, so "1, 2" fails on " 2" with NumberFormatException; "1,2" maps
        // both 1 and 2 to dsName.
        List<String> dsTenantSidList = Splitter.on(",").splitToList(dsTenantSidStr);
        for (String dsTenantSidItem : dsTenantSidList) {
            this.dsTenantSidMap.put(new BigInteger(dsTenantSidItem), dsName);
        }
    }
}
