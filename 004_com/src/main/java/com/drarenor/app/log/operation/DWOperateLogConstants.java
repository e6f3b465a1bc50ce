/*
 * Shared string keys, table names and INSERT templates for the operation log. Workers fill each
 * template with String.format: the first %s appends optional extra column names and the second
 * receives a comma-joined list of "?" placeholders. The placeholder count starts from the matching
 * *_COLUMN_LENGTH_BASE constant and grows by one per appended column.
 */
package com.drarenor.app.log.operation;

public class DWOperateLogConstants {

    public static final String OPTION_LOG_OPERATION_ENABLED = "logOperationEnabled";

    public static final String ANNO_ENABLED_NAME = "isLogRecord";
    public static final String ANNO_LOGSQL_ENABLED_NAME = "isLogSqlRecord";
    public static final String ANNO_LOGERROR_ENABLED_NAME = "isLogErrorRecord";

    public static final String OPERATE_TRACE_ID = "traceId";

    public static final String OPERATE_USER_PROFILE = "userProfile";
    public static final String OPERATE_REQUEST_URI = "requestURI";
    public static final String OPERATE_MODULE_NAME = "moduleName";

    public static final String SQL_MAP_NAME = "sqlMap";
    public static final String SQL_MAP_TABLE_NAME = "tableName";
    public static final String SQL_MAP_STATEMENT_NAME = "statement";
    public static final String SQL_MAP_PARAMETER_NAME = "parameters";
    public static final String OPERATE_LOG_DATA = "operateLogData";
    public static final String OPERATE_SERVICE_DATA = "serviceData";
    public static final String OPERATE_USER_NAME = "userName";
    public static final String OPERATE_TENANT_KEY = "tenantsid";

    public static final String TABLE_NAME_OPERATION_SERVICE = "dw_log_operation";
    public static final String TABLE_NAME_OPERATION_ERROR = "dw_log_operation_error";
    public static final String TABLE_NAME_OPERATION_SQL = "dw_log_operation_sql";

    /**
     * Equals the number of columns listed in SQL_COMMAND_LOG_SERVICE before the %s. The worker
     * adds two when the tenant columns are appended, giving 20 placeholders.
     */
    public static final int SQL_COMMAND_LOG_SERVICE_COLUMN_LENGTH_BASE = 18;
    /**
     * The first %s sits right after header inside the column list, so it must be empty or start
     * with a comma. For example, " , tenantsid , tenantId" gives 20 columns, which must match 20
     * placeholders in the second %s.
     */
    public static final String SQL_COMMAND_LOG_SERVICE = "insert into "+TABLE_NAME_OPERATION_SERVICE
            + "( log_id, operate_desc, operate_type, menu, module, url, input_value,"
            + " time_consume , client_ip, traceid, create_name, return_value, status ,"
            + " remark, error_type, appId, userId, header %s )"
            + "  values ( %s)";

    /**
     * Matches the eight columns of SQL_COMMAND_LOG_SQL; the worker adds one when only the tenant
     * column is appended, giving nine placeholders.
     */
    public static final int SQL_COMMAND_LOG_SQL_COLUMN_LENGTH_BASE = 8;
    public static final String SQL_COMMAND_LOG_SQL = "insert into "+ TABLE_NAME_OPERATION_SQL
            + "( log_id, operation_log_id, log_type, cmd_table, cmd_statement ,"
            + " cmd_parameters, cmd_seq, cost_time  %s )"
            + "  values ( %s)";

    /**
     * Matches the 17 columns of SQL_COMMAND_LOG_ERROR. Changing any template's column list means
     * changing its base and the worker's parameter indexes together.
     */
    public static final int SQL_COMMAND_LOG_ERROR_COLUMN_LENGTH_BASE = 17;
    public static final String SQL_COMMAND_LOG_ERROR = "insert into "+ TABLE_NAME_OPERATION_ERROR +
            "( log_id, operate_desc, operate_type, menu, module, url, input_value,"
            + " time_consume , client_ip, traceid, create_name, error_type, error_message ,"
            + " prog_impl, appId, userId, header %s )"
            + "  values ( %s)";

    public static final String BEAN_LOG_OPERATION_CONFIGURATION_PROPERTIES = "dw-log-operation-configuration-properties";
    public static final String BEAN_LOG_OPERATION_DAO = "dw-log-operation-dao";

    // 配置文件使用的定义
    public static final String LOG_OPERATION_PROPERTIES_PREFIX = "dap.dwlog.operation";

    public static final String LOG_OPERATION_FIELD_APPID = "appId";
    /**
     * Appended by the worker as a column name after the tenant column, in the service and error
     * inserts only, when tenancy is on.
     */
    public static final String LOG_OPERATION_FIELD_TENANTID = "tenantId";
    public static final String LOG_OPERATION_FIELD_HEADER = "header";
    public static final String LOG_OPERATION_FIELD_USERID = "userId";

}
