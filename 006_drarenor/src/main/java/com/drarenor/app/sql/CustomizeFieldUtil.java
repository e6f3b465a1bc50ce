/*
 * Looks up the custom fields stored in dw_customize_field for each tenant and caches them, and
 * rewrites "cust_field$.key" filter names into JSON function SQL on the cust_field column. The
 * tenant sid comes from the current service context profile. getMetadataByTenantAndTablename
 * checks the DWMetadataContainer tenant cache first; otherwise it queries through the Spring
 * "dw-queryRunner" bean and caches only successful results. getCustFieldsFromMetadata runs that
 * lookup only for tables whose registered metadata has a cust_field column. Query failures are
 * logged and returned as a one-entry error list instead of being thrown.
 */
package com.drarenor.app.sql;

import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.exceptions.DWMetadataException;
import com.drarenor.app.metadata.rdbms.DWRdbmsField;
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

public class CustomizeFieldUtil {

    private static Log log = LogFactory.getLog(CustomizeFieldUtil.class);

    private static String CLASSTAG = "[CustomizeFieldUtil] ";

    /**
     * The tenant column name is fixed once, at class initialization, and spliced into the WHERE
     * clause of custFieldSql.
     */
    private static final String _key_tenantsid = DWTenantUtils.getTenantColumnName();

    private static String FIELD_PLACE_HOLDER_FIELD_CONFIG = "$fieldConfig$";

    private static String SELECT_FIELD_CONFIG = "field_config";

    /**
     * For DM8, field_config is cast to varchar and aliased back to field_config, so the row maps
     * carry the same key on either database.
     */
    private static String SELECT_FIELD_CONFIG_FOR_DM8 ="cast(field_config as varchar) as field_config";

    /**
     * Takes two positional parameters, the table name and then the tenant sid, which is the
     * argument order getMetadataByTenantAndTablename passes.
     */
    private static String custFieldSql = "SELECT config_id, table_name, field_id, field_label, field_type, "+ FIELD_PLACE_HOLDER_FIELD_CONFIG +", tenantsid" +
                                        " FROM dw_customize_field" +
                                        " WHERE table_name = ? AND "+ _key_tenantsid +" = ?";

    /**
     * Returns whatever DWMetadataContainer holds for the current tenant, or an empty map when the
     * profile has no tenant sid.
     */
    public static Object getMetadataCacheByTenant() {

        Map<String, Object> result = new HashMap<>();

        Long tenantsid= getTenantSidValue();

        if(tenantsid!=null){
            result= (Map<String, Object>) DWMetadataContainer.getCustMetadatas(tenantsid);
        }

        return result;
    }


    /**
     * 查詢 Target TableName 的客製欄位，此結構寫到快取中
     * @param targetTableName
     * @return
     */
    public static Object getMetadataByTenantAndTablename(String targetTableName) {

        // Keyed by the table name and holding the list of row maps, whether the list came from the
        // cache or the query; it stays empty when there is no tenant sid.
        Map<String, Object> result = new HashMap<>();

        Long tenantsid= getTenantSidValue() ;

        if(tenantsid!=null){

            Map<String, Object> tenantData = (Map<String, Object>)DWMetadataContainer.getCustMetadatas(tenantsid);

            if(tenantData != null && tenantData.containsKey(targetTableName)) {
                result.put(targetTableName, tenantData.get(targetTableName));
            }else{
                Map<String, Object> custTableFields = new HashMap<>();

                String selectSql;
                // Fills the placeholder with the field_config expression for the active database
                // before the query runs.
                if(DBUtils.isDM8()){
                    selectSql = custFieldSql.replace(FIELD_PLACE_HOLDER_FIELD_CONFIG, SELECT_FIELD_CONFIG_FOR_DM8);
                }else{
                    selectSql = custFieldSql.replace(FIELD_PLACE_HOLDER_FIELD_CONFIG, SELECT_FIELD_CONFIG);
                }
                // A failed query yields a one-element list holding a "dw-message-error" entry, and
                // that list is returned but not cached, so a later call queries again.
                List<Map<String, Object>> custFields = select(selectSql, targetTableName, tenantsid );

                custTableFields.put(targetTableName, custFields);
                if (!(custFields.size() == 1 && custFields.get(0).containsKey("dw-message-error"))) {
                    DWMetadataContainer.addCustMetadatas(tenantsid, custTableFields);
                }

                result = custTableFields;
            }

        }
        return result;
    }


    /**
     * Exceptions thrown by the query itself are caught here. MapListHandler turns each row into a
     * map from column name to value.
     */
    private static List<Map<String, Object>> select(String statement, Object... params) throws DWMetadataException {

        List<Map<String, Object>> result = null;

        QueryRunner queryRunner =((QueryRunner) SpringContextUtils.getBean("dw-queryRunner"));
        try {
            result = queryRunner.query(statement, new MapListHandler(),params);

        } catch (Exception e) {

            String excpMessage = e.getMessage();
            StringBuffer message = new StringBuffer(CLASSTAG+"select customize field failed! ");

            // Exception text is added only when it is not blank, cut by getLimit; for example, an
            // 80-character message keeps its first 60 characters plus "...".
            if (StringUtils.isNotBlank(excpMessage)) {
                message.append(getLimit(excpMessage, 60));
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
     * 客製欄位查詢條件欄位轉換
     * 將 cust_field$.key 轉為 JSON_UNQUOTE(JSON_EXTRACT( cust_field , '$.key'))
     *
     * @param fieldName
     * @return
     */
    public static String convertToSelectConditionColumn(String fieldName){


        // 處理客制欄位
        if( fieldName.startsWith("cust_field$.")){

            // The regex "\$." matches a dollar sign followed by any one character, so
            // "cust_field$.color" splits into ["cust_field", "color"]. In "cust_field$.a$.b", the
            // later segment is dropped and the key becomes "$.a".
            String[] custFieldAndKey = fieldName.split("\\$.");

            if(custFieldAndKey.length >=2 ){

                String searchCustFieldKey = "$."+custFieldAndKey[1];

                // The path is embedded as a SQL literal, so it is escaped first; for example,
                // "cust_field$.size" becomes JSON_UNQUOTE(JSON_EXTRACT( cust_field , '$.size')).
                // Names without the prefix are returned unchanged.
                fieldName=" JSON_UNQUOTE(JSON_EXTRACT( cust_field , '"+escapeSqlLiteral(searchCustFieldKey)+"')) ";

               log.debug(CLASSTAG +" convertToSelectConditionColumn result = '"+fieldName+"'");
            }else{
                log.error(CLASSTAG+ " convertToSelectConditionColumn("+fieldName+") format error");
            }
        }

        return fieldName;
    }


    /**
     * 背景： 客製欄位 要做IN 查詢
     * 轉換結果：
     *      JSON_SEARCH( cust_field , 'one', ?, null, '$.field2')  IS NOT NULL
     *      OR JSON_SEARCH( cust_field , 'one', ?, null, '$.field2')  IS NOT NULL
     *      OR JSON_SEARCH( cust_field , 'one', ?, null, '$.field2')  IS NOT NULL
     *
     *      格式錯誤時維持 fieldName IN (?, ?, ?)
     *
     * @param fieldName
     * @param fieldValue
     * @return
     */
    public static String convertToSelectInConditionColumn(String fieldName, Object fieldValue) {

        // Stays empty for names without the cust_field$. prefix, so ordinary columns get "".
        StringBuffer inSql = new StringBuffer() ;

        if( fieldName.startsWith("cust_field$.")){

            String [] custFieldAndKey = fieldName.split("\\$.");

            if(custFieldAndKey.length >=2 ){

                // cust field keyName = $.生產
                String searchCustFieldKey = "$."+custFieldAndKey[1];

               String searchSyntax = " JSON_SEARCH( cust_field , 'one', ?, null, '"+ escapeSqlLiteral(searchCustFieldKey) +"')  IS NOT NULL ";

               inSql.append(" (");

               // 有幾筆key值 就有幾個 searchSyntax 且用 OR 連接  --> JSON_SEARCH() OR JSON_SEARCH()
               inSql.append(String.join(" OR ",Collections.nCopies( ((Object[])fieldValue).length, searchSyntax)));

               inSql.append(") ");

                log.debug(CLASSTAG + " convertToSelectInConditionColumn("+fieldName+") result = '"+inSql+"'");

            }else{
                log.debug(CLASSTAG + " convertToSelectInConditionColumn("+fieldName+") format error");

                // 維持IN 查詢語法
                inSql.append(fieldName);
                inSql.append(" IN (");

                // 有幾筆值 就有幾個?
                inSql.append(String.join(", ",Collections.nCopies( ((Object[])fieldValue).length, "?")));

                inSql.append(")");
            }

        }
        return inSql.toString();
    }




    /*
        若Table 包函 `cust_field` 客製欄位，則取得 Metadata 中 該業務表 客製欄位 設定
        若不包函，回傳 null
     */
    public static Map<String, Object> getCustFieldsFromMetadata(String tableName) {

        Map<String, Object>  custColumns = null;

        DWRdbmsMetadata metadata = (DWRdbmsMetadata)DWMetadataContainer.get(tableName, DWRdbmsMetadata.class);

        List<String> fieldNames = metadata.getFields().stream().map(DWRdbmsField::getName).collect(Collectors.toList());

        if(fieldNames.contains("cust_field")){
            // Only here does the tenant lookup run, and with it possibly the database query.
            custColumns= (Map<String, Object>)getMetadataByTenantAndTablename(tableName) ;
        }

        return custColumns;
    }



    private static Long getTenantSidValue(){

        Long tenantsid = null;

        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        if(profile.containsKey(DWTenantUtils.getIAMTenantSidKey())){
            // If the IAM tenant sid key is present, its value must be a Long, or the cast throws.
            tenantsid = (Long)profile.get(DWTenantUtils.getIAMTenantSidKey());
        }

        return tenantsid;
    }


    /**
     * 擷取原字串，僅保留 length 個字元，超過後，加註“...”
     * @param value
     * @param length
     * @return
     */
    private static String escapeSqlLiteral(String value) {
        // Backslashes are doubled before quotes; for example, "$.it's" becomes "$.it''s".
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Cuts the value to length characters and appends "..."; shorter values come back unchanged.
     */
    private static String getLimit(String value, int length){
        StringBuffer data = new StringBuffer(value);
        if (data.length() > length) {
            data.setLength(length);
            data.append("...");
        }
        return data.toString();
    }



}
