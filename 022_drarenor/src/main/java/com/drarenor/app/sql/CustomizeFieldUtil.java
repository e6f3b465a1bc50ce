/*
 * Looks up per-tenant custom-field metadata for data tables and rewrites conditions on custom JSON
 * keys into JSON function expressions. The tenant sid comes from the service context profile.
 * Lookups go first to DWMetadataContainer's per-tenant cache; on a miss they query
 * dw_customize_field through the Spring bean "dw-queryRunner" and store the rows back unless the
 * query failed. Query failures are not thrown but come back as a single row holding the key
 * "dw-message-error". The convert methods take names written as cust_field$.key and build SQL text
 * that embeds the escaped key, with the values bound as parameters.
 */
package com.drarenor.app.sql;

import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.exceptions.DWMetadataException;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 对资料表自订字段元资料的取得与维护Util
 **/
public class CustomizeFieldUtil {

    private static Log log = LogFactory.getLog(CustomizeFieldUtil.class);
    /**
     * Prefix put in front of every log and error message from this class.
     */
    private static String CLASSTAG = "[CustomizeFieldUtil] ";

    /**
     * Tenant column name, read once when the class loads and concatenated into custFieldSql as the
     * second WHERE column.
     */
    private static final String _key_tenantsid = DWTenantUtils.getTenantColumnName();
    /**
     * Marker in custFieldSql that is replaced before the query runs. The DM8 variant casts
     * field_config to varchar and aliases it back to field_config, so rows carry the same key
     * either way.
     */
    private static String FIELD_PLACE_HOLDER_FIELD_CONFIG = "$fieldConfig$";
    private static String SELECT_FIELD_CONFIG = "field_config";
    private static String SELECT_FIELD_CONFIG_FOR_DM8 = "cast(field_config as varchar) as field_config";

    /**
     * Takes two parameters, table name then tenant sid, in the order the select call passes them.
     */
    private static String custFieldSql = "SELECT config_id, table_name, field_id, field_label, field_type, "+ FIELD_PLACE_HOLDER_FIELD_CONFIG +", tenantsid" +
            " FROM dw_customize_field " +
            "WHERE table_name = ? " + "AND " + _key_tenantsid + " = ?";

    /**
     * 取得对应租户的自订字段元资料
     */
    public static Object getMetadataCacheByTenant() {
        //依据租户取得自订字段中的元资料
        Map<String, Object> result = new HashMap<String, Object>();

        //取得租户sid
        Long tenantsid = getTenantSidValue();
        // Without a tenant sid in the profile the cache is not consulted and an empty map is
        // returned.
        if (tenantsid != null) {
            result = DWMetadataContainer.getCustMetadatas(tenantsid);
        }

        return result;
    }


    /**
     * Returns a map whose only key is targetTableName, holding either the cached value or, on a
     * miss, the freshly selected row list. Without a tenant sid it returns an empty map.
     */
    public static Object getMetadataByTenantAndTablename(String targetTableName) {
        //依据租户以及资料表名,取得自订字段元资料
        Map<String, Object> result = new HashMap<String, Object>();
        Long tenantsid = getTenantSidValue();
        if (tenantsid != null) {
            Map<String, Object> tenantData = DWMetadataContainer.getCustMetadatas(tenantsid);
            // The check uses containsKey, not the value, so a table cached with an empty row list
            // still counts as a hit.
            if (tenantData != null && tenantData.containsKey(targetTableName)) {
                //有该租户的自订字段中的元资料 && 有该表的资料
                result.put(targetTableName, tenantData.get(targetTableName));
            } else {
                //没有该租户的自订字段中的元资料 || 没有该表的资料 -> 从资料库去取
                Map<String, Object> custTableFields = new HashMap<>();

                //自订字段的field_config字段数据型别改变
                String selectSql;
                if (DBUtils.isDM8()){
                    selectSql = custFieldSql.replace(FIELD_PLACE_HOLDER_FIELD_CONFIG, SELECT_FIELD_CONFIG_FOR_DM8);
                }else{
                    selectSql = custFieldSql.replace(FIELD_PLACE_HOLDER_FIELD_CONFIG, SELECT_FIELD_CONFIG);
                }
                // On a cache miss the rows are loaded and cached for the tenant. The cache is
                // filled even when the list is empty, so later calls reuse that result. The error
                // row from select is not cached, so a later call queries again.
                List<Map<String, Object>> custFields = select(selectSql, targetTableName, tenantsid);
                custTableFields.put(targetTableName, custFields);
                // Matches the error shape built by select. No column of custFieldSql is named
                // "dw-message-error", so a genuine one-row result is not mistaken for a failure.
                boolean selectFailed = custFields.size() == 1 && custFields.get(0).containsKey("dw-message-error");
                if (!selectFailed) {
                    DWMetadataContainer.addCustMetadatas(tenantsid, custTableFields);
                }
                // On failure the caller still receives the error row under the table name.
                result = custTableFields;
            }
        }
        return result;
    }


    /**
     * Each row becomes a column-name map. Any exception is logged and turned into a one-row list
     * whose "dw-message-error" value is the message buffer itself: CLASSTAG text plus at most 60
     * characters of the exception message and "...". The result is never null.
     */
    private static List<Map<String, Object>> select(String statement, Object... params) throws DWMetadataException {
        List<Map<String, Object>> result = null;

        QueryRunner queryRunner = (QueryRunner) SpringContextUtils.getBean("dw-queryRunner");

        try {
            result = queryRunner.query(statement, new MapListHandler(), params);
        } catch (Exception e) {
            String excpMessage = e.getMessage();
            StringBuffer message = new StringBuffer(CLASSTAG + "select customize field failed! ");
            if (StringUtils.isNotBlank(excpMessage)) {
                message.append(getLimit(excpMessage,60));
            }
            log.error(message, e);
            Map<String, Object> error = new HashMap<>();
            error.put("dw-message-error", message);
            result = new ArrayList<>();
            result.add(error);
        }
        return result;
    }


    /**
     * select sql 条件栏位'cust_field$.xxxxId'转换为JSON取值表达式
     *
     * @param fieldName cust_field$.xxxxId
     * @return JSON_UNQUOTE(JSON_EXTRACT( cust_field , '$.xxxxId'))
     */
    public static String convertToSelectConditionColumn(String fieldName) {
        // Example: "cust_field$.abc" passes the prefix check and splits into ["cust_field",
        // "abc"], giving the expression " JSON_UNQUOTE(JSON_EXTRACT( cust_field , '$.abc')) ".
        // Names without the prefix come back unchanged.
        if(fieldName.startsWith(DWDaoColumnConstants.customizeColumnName + DWDaoColumnConstants.customizeFieldSplitter)) {
            // split takes a regex; the backslash makes "$" literal, while "." still matches any
            // character. Only the segment after the first separator is used, so "cust_field$.a$.b"
            // yields the key "$.a".
            String [] custFieldAndKey = fieldName.split("\\"+ DWDaoColumnConstants.customizeFieldSplitter);
            if(custFieldAndKey.length>=2) {
                // The key is escaped because it is placed inside a single-quoted SQL literal.
                String searchCustFieldKey = escapeSqlLiteral(DWDaoColumnConstants.customizeFieldSplitter + custFieldAndKey[1]);
                //JSON_UNQUOTE双引号会去掉,例如:101
                fieldName = " JSON_UNQUOTE(JSON_EXTRACT( " + DWDaoColumnConstants.customizeColumnName + " , '" + searchCustFieldKey + "')) ";
                log.debug(CLASSTAG + " convertToSelectConditionColumn result = '" + fieldName + "'");
            } else {
                // Reached for "cust_field$." with nothing after it, because split drops the
                // trailing empty string; the name is then returned unchanged.
                log.error(CLASSTAG + " convertToSelectConditionColumn("+fieldName+") format error");
            }
        }
        return fieldName;
    }

    /**
     * select sql where条件栏位 in 转换为
     * "cust_field$.xxxxId in (?,?)"
     * to
     * "(JSON_SEARCH( cust_field , 'one', ?, null, '$.xxxxId') IS NOT NULL
     *   OR JSON_SEARCH( cust_field , 'one', ?, null, '$.xxxxId') IS NOT NULL)"
     *
     * 栏位不是cust_field$.开头时回传空字串
     * @param fieldName cust_field$.xxx
     * @param fieldValue 条件值数组
     * @return
     */
    public static String convertToSelectInConditionColumn(String fieldName, Object fieldValue) {
        // fieldValue must be an Object[]; its length sets how many OR-joined JSON_SEARCH terms or
        // "?" placeholders are emitted, one per bound value. Two values for "cust_field$.abc" give
        // two JSON_SEARCH terms joined by OR inside parentheses. An empty array gives " () ", and
        // names without the prefix yield "".
        StringBuffer inSql = new StringBuffer();
        if (fieldName.startsWith(DWDaoColumnConstants.customizeColumnName + DWDaoColumnConstants.customizeFieldSplitter)) {
            String[] custFieldAndKey = fieldName.split("\\" + DWDaoColumnConstants.customizeFieldSplitter);
            if (custFieldAndKey.length >= 2) {
                String searchCustFieldKey = escapeSqlLiteral(DWDaoColumnConstants.customizeFieldSplitter + custFieldAndKey[1]);
                String searchSyntax = " JSON_SEARCH( " + DWDaoColumnConstants.customizeColumnName + " , 'one', ?, null, '" + searchCustFieldKey + "') "+ " IS NOT NULL ";
                inSql.append(" (");
                inSql.append(String.join(" OR ", Collections.nCopies(((Object[]) fieldValue).length, searchSyntax)));
                inSql.append(") ");
                log.debug(CLASSTAG + " convertToSelectInConditionColumn("+fieldName+") result = '" + inSql + "'");
            } else {
                // Fallback for a prefix with no key; two values give "cust_field$. IN (?, ?)".
                log.debug(CLASSTAG + " convertToSelectInConditionColumn("+fieldName+") format error");
                inSql.append(fieldName);
                inSql.append(" IN (");
                inSql.append(String.join(", ", Collections.nCopies(((Object[]) fieldValue).length, "?")));
                inSql.append(")");
            }
        }
        return inSql.toString();
    }

    /**
     * 资料表元资料含有cust_field栏位时,取得该表的自订字段元资料,否则回传null
     *
     * @param tableName 资料表名
     * @return custColumns
     */
    public static Map<String, Object> getCustFieldsFromMetadata(String tableName) {
        Map<String, Object> custColumns = null;
        // The container's metadata for the table is dereferenced directly, and only its field
        // names are compared.
        DWRdbmsMetadata metadata = (DWRdbmsMetadata) DWMetadataContainer.get(tableName, DWRdbmsMetadata.class);
        List<String> fieldNames = metadata.getFields().stream().map(f -> f.getName()).collect(Collectors.toList());

        // Yields null when the table has no cust_field column. Otherwise it returns the result of
        // getMetadataByTenantAndTablename, which is empty when no tenant sid is set.
        if( fieldNames.contains(DWDaoColumnConstants.customizeColumnName)){
            custColumns = (Map<String, Object>)getMetadataByTenantAndTablename(tableName);
        }
        return custColumns;
    }

    private static Long getTenantSidValue() {
        Long tenantsid = null;
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        // The profile value is cast to Long, so any other stored type throws ClassCastException;
        // an absent key yields null.
        if (profile.containsKey(DWTenantUtils.getIAMTenantSidKey())) {
            tenantsid = (Long) profile.get(DWTenantUtils.getIAMTenantSidKey());
        }
        return tenantsid;
    }

    private static String escapeSqlLiteral(String value) {
        // Doubles each backslash and each single quote; for example, O'a becomes O''a.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Cuts value to length characters and appends "..." only when it was longer; 65 characters
     * with length 60 become 63.
     */
    private static String getLimit(String value,
                                               int length) {
        StringBuffer data = new StringBuffer(value);

        if (data.length() > length) {
            data.setLength(length);

            data.append("...");
        }

        return data.toString();
    }

}
