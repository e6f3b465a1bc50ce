/*
 * String constants shared by the tenant data source code: pool keys read from connection property
 * strings, table and column names used to build the default queries, bean property names set on
 * each new data source, configuration keys and file names, and the profile flag that switches
 * tenant routing. Two values are computed when the class loads, one from DWTenantUtils and one
 * from DWTenantDataSource's class name.
 */
package com.drarenor.app.dao.datasource;

import com.drarenor.utils.DWTenantUtils;

import java.util.Arrays;
import java.util.List;

public class DWDataSourceConstants {

    /**
     * Keys that connConfigHandle reads from a parsed connection property string.
     */
    public static final String CONN_INITIALSIZE = "initialSize";

    public static final String CONN_MAXTOTAL = "maxTotal";

    public static final String CONN_MAXIDLE = "maxIdle";

    public static final String CONN_MINIDLE = "minIdle";

    public static final String CONN_MAXWAITMILLIS = "maxWaitMillis";

    /**
     * Spring bean name that DWTenantDataSource fetches by default to run its two configuration
     * queries.
     */
    public static final String PLANTFORM_DEFAULT_DAO_BEAN = "dw-dao";

    public static final String TABLE_DSCONFIG = "dw_datasource_config";

    public static final String TABLE_DSTENANT = "dw_datasource_tenant";

    public static final String COLUMN_DSNAME = "dsname";

    public static final String COLUMN_DSURL = "dsurl";

    public static final String COLUMN_DSCLASSNAME = "dsclassname";

    public static final String COLUMN_DSUSERNAME = "username";

    public static final String COLUMN_DSPASSWORD = "password";

    public static final String COLUMN_DSCONNECTIONPROPERTIES = "connectionproperties";

    /**
     * Resolved once from DWTenantUtils when the class loads; the tenant table's data source name
     * column on the next line reuses COLUMN_DSNAME.
     */
    public static final String COLUMN_TENANTSID = DWTenantUtils.getTenantColumnName();

    public static final String COLUMN_TENANTDSNAME = COLUMN_DSNAME;

    public static final String COLUMN_DSTYPE = "dstype";



    /**
     * Prefix that findSetterMethod puts before the capitalized property name.
     */
    public static final String FIELD_PREFIX = "set";

    /**
     * Property names that DWTenantDataSource sets through a Spring BeanWrapper on each data source
     * it creates.
     */
    public static final String FIELD_DRIVER_CLASS_NAME = "driverClassName";

    public static final String FIELD_URL = "url";

    public static final String FIELD_USERNAME = "username";

    public static final String FIELD_PASSWORD = "password";

    public static final String FIELD_TYPE = "type";

    public static final String KEY_DS_PREFIX = "dap.dwdao";

    public static final String KEY_DS_TENANT_NAMES = KEY_DS_PREFIX + ".tenant.dsnames";

    /**
     * Patterns with one %s slot; formatting them with a name such as ds1 gives
     * dap.dwdao.ds1.datasource and dap.dwdao.ds1.tenantsid.
     */
    public static final String KEY_DS_TENANT_PREFIX = KEY_DS_PREFIX + ".%s.datasource";

    public static final String KEY_DS_TENANT_SID = KEY_DS_PREFIX + ".%s.tenantsid";

    public static final String SEATA_DATA_SOURCE_PROXY = "io.seata.rm.datasource.DataSourceProxy";

    public static final String SEATA_ENABLED = "seata.enabled";

    public static final String KEY_MULTIPLE_CONFING_FILENAME = "module";

    public static final String KEY_MULTIPLE_CONFIG_FILE_DS = "daoMultipleDataSourceConfigProperties";

    public static final String KEY_MULTIPLE_CONFIG_FILE_TENANT = "daoMultipleDataSourceTenantProperties";

    public static final String KEY_MULTIPLE_CONFIG_DEFAULT_CLAZZ_NAME = DWTenantDataSource.class.getName();

    public static final String KEY_MULTIPLE_CONFIG_DEFAULT_DS_FILE_NAME = "datasource-config.yaml";

    public static final String KEY_MULTIPLE_CONFIG_DEFAULT_TENANT_FILE_NAME = "datasource-tenant.yaml";

    /**
     * Keys that initSql passes, with the module name, to DWMultipleDataSourcePropertiesUtil; a
     * non-blank result replaces the default query.
     */
    public static final String KEY_MULTIPLE_SQL_CONFIG = "daoMultipleDataSourceConfigSql";

    public static final String KEY_MULTIPLE_SQL_TENANT = "daoMultipleDataSourceTenantSql";

    public static final List<String> KEY_MULTIPLE_SYS_MODULES = Arrays.asList("DWSys","RequestHelper");

    /**
     * Profile key read by getDSNameFromRepository; a missing entry counts as enabled.
     */
    public static final String TENANT_DATASOURCE_ENABLE = "multipleTenantDSEnable";

}
