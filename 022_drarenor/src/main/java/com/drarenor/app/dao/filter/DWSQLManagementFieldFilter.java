/*
 * Adds management fields to SQL statements and data rows using a resolver. Whether it runs and
 * whether caller-supplied values are kept come from class-wide defaults read once from the default
 * DAO properties, and each can be overridden per call through option keys. For SQL, tags in the
 * statement are replaced with the resolver's insert columns, with placeholders whose values are
 * appended to the parameters, or with literal update assignments. When enabled, a statement with
 * no tag is rejected. For data rows, management values are written into new or updated rows, and
 * fields of the other kind are stripped unless custom values are ignored.
 */
package com.drarenor.app.dao.filter;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DWSQLManagementFieldFilter implements IDWSQLFilter {

    /**
     * Read once when the class loads. isEnabled(options) lets a per-call option override it.
     */
    private static boolean mgmtFieldEnabled = DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().isMgmtFieldEnabled();

    public static String OPTION_MANAGEMENT_FIELD_ENABLED = "mgmtFieldEnabled";
    public static String OPTION_MANAGEMENT_FIELD_IGNORE_CUSTOM_VALUE = "mgmtFieldIgnoreCustomValue";

    public static String OPTION_MANAGEMENT_FIELD_ALIAS_NAME = "mgmtFieldAliasName";


    public static String PROPERTY_KEY_MGMT_FIELD_RESOLVER = "mgmtFieldResolver";

    public static String TAG_MGMT_FIELD_INSERT_COLUMNS = "${mgmtFieldInsertColumns}";
    public static String TAG_MGMT_FIELD_INSERT_PARAMS = "${mgmtFieldInsertParams}";
    public static String TAG_MGMT_FIELD_UPDATE_COLUMNS = "${mgmtFieldUpdateColumns}";
    /**
     * Its presence alone satisfies the missing-tag check. It is stripped from the SQL whether or
     * not the filter is enabled.
     */
    public static String TAG_DISABLE_MGMT_FIELDS = "-${mgmtField}";


    private IDWManagementFieldResolver mgmtFieldResolver;
    private static boolean ignoreCustomValue = DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().isMgmtFieldIgnoreCustomValue();

    public DWSQLManagementFieldFilter(IDWManagementFieldResolver mgmtFieldResolver) {
        if (mgmtFieldResolver == null) {
            throw new IllegalArgumentException("mgmtFieldResolver is null!");
        }

        this.mgmtFieldResolver = mgmtFieldResolver;

    }


    public static boolean isEnabled() {

        return mgmtFieldEnabled;
    }

    public static boolean isIgnoreCustomValue() {

        return ignoreCustomValue;
    }


    public static void disableInOptions(IDWSQLOptions options) {
        setEnabledInOptions(options, false);
    }


    public static void setEnabledInOptions(IDWSQLOptions options, boolean enabled) {
        options.set(OPTION_MANAGEMENT_FIELD_ENABLED, enabled);
    }


    public static void setIgnoreCustomValueInOptions(IDWSQLOptions options, boolean ignored) {
        options.set(OPTION_MANAGEMENT_FIELD_IGNORE_CUSTOM_VALUE, ignored);
    }

    /**
     * Null options give the class default. Otherwise the option value wins, with the class default
     * as fallback.
     */
    public static boolean isEnabled(IDWSQLOptions options) {
        if (options == null) {
            return mgmtFieldEnabled;
        }

        boolean enabled = options.get(OPTION_MANAGEMENT_FIELD_ENABLED, isEnabled());
        return enabled;
    }

    public static void setManagementFieldAliasName(IDWSQLOptions options, String aliasName) {
        options.set(OPTION_MANAGEMENT_FIELD_ALIAS_NAME, aliasName);
    }

    public static boolean isIgnoreCustomValue(IDWSQLOptions options) {
        if (options == null) {
            return ignoreCustomValue;
        }

        boolean ignored = options.get(OPTION_MANAGEMENT_FIELD_IGNORE_CUSTOM_VALUE, isIgnoreCustomValue());
        return ignored;
    }

    /**
     * An empty string means no alias; the update-column branch tests for exactly that.
     */
    public static String getManagementFieldAliasName(IDWSQLOptions options) {
        if (options == null) {
            return "";
        }

        String managementFieldAliasName = options.get(OPTION_MANAGEMENT_FIELD_ALIAS_NAME, "");
        return managementFieldAliasName;
    }


    @Override
    public void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options) {
        // Inserted field values are appended to this list, and the list is written back together
        // with the SQL at the end.
        String sql = sqlInfo.getSql();
        List<Object> parameters = sqlInfo.getParametersAsList();

        if (isEnabled(options)) {
            String[] insertFields = mgmtFieldResolver.getInsertFields();
            String[] updateFields = mgmtFieldResolver.getUpdateFields();
            boolean insertFieldCountZero = insertFields.length == 0;

            // TODO 這邊程式碼可改用decorator來做各種tag的處理
            // 只有TAG_DISABLE_MGMT_FIELDS搭配其它TAG的排列組合做控制
            // 其它TAG單獨定義為各自的Decorator做替換
            boolean hasTag = false;
            if (sql.contains(TAG_DISABLE_MGMT_FIELDS)) {
                hasTag = true;
                sql = sql.replaceAll(Pattern.quote(TAG_DISABLE_MGMT_FIELDS), "");
            }

            // 以管理欄位名稱清單取代插入欄位標籤
            if (sql.contains(TAG_MGMT_FIELD_INSERT_COLUMNS)) {
                hasTag = true;
                // With insert fields [a, b] this gives ", a, b", so "(x${mgmtFieldInsertColumns})"
                // becomes "(x, a, b)". With no fields the tag simply vanishes.
                String replacedColumnString = (insertFieldCountZero ? "" : ", ") + String.join(", ", insertFields);
                sql = sql.replaceAll(Pattern.quote(TAG_MGMT_FIELD_INSERT_COLUMNS), replacedColumnString);
            }
            // 以對應數量的參數佔位符取代插入參數標籤，並附加管理欄位值至參數清單
            if (sql.contains(TAG_MGMT_FIELD_INSERT_PARAMS)) {
                hasTag = true;
                // With two fields the tag becomes ", ?, ?". Their values go to the end of the
                // parameter list, so they line up only if this tag follows every other placeholder
                // in the statement.
                String replacedParameterString = (insertFieldCountZero ? "" : ", ") + String.join(", ", Collections.nCopies(insertFields.length, "?"));
                sql = sql.replaceAll(Pattern.quote(TAG_MGMT_FIELD_INSERT_PARAMS), replacedParameterString);
                parameters.addAll(mgmtFieldResolver.getInsertFieldValues());
            }

            if (sql.contains(TAG_MGMT_FIELD_UPDATE_COLUMNS)) {
                hasTag = true;
                // generate update string
                List<String> columnValueSetList = new ArrayList<>();
                // Update values are inlined as quoted literals rather than parameters, with single
                // quotes doubled and null written as SQL null. For example, alias "t", field
                // "modifier" and value O'Neil give ", t.modifier='O''Neil'".
                String updateFieldAliasName  = getManagementFieldAliasName(options);

                // 有帶別名時，update欄位以 別名 + "." + 原本欄位名稱 的形式產生
                for (String updateField : updateFields) {
                    String columnValueSet;
                    Object value = mgmtFieldResolver.getFieldValue(updateField);
                    if(!"".equals(updateFieldAliasName)){
                        columnValueSet = updateFieldAliasName + "." + updateField + "=";
                    } else {
                        columnValueSet = updateField + "=";
                    }
                    columnValueSet += ((value == null) ? "null" : "'" + value.toString().replace("'", "''") + "'");
                    columnValueSetList.add(columnValueSet);
                }

                String replacedParameterString = (columnValueSetList.size() == 0 ? "" : ", ") + String.join(", ", columnValueSetList);
                // Quoting is needed because a value containing "$" or "\" would otherwise be read
                // by replaceAll as a group reference or escape.
                replacedParameterString = Matcher.quoteReplacement(replacedParameterString);
                sql = sql.replaceAll(Pattern.quote(TAG_MGMT_FIELD_UPDATE_COLUMNS), replacedParameterString);
            }


            // Only reached when the filter is enabled, so a statement with none of the tags fails
            // with code "13014".
            if (!hasTag) {
                throw new DWDataException("13014",String.format("[DWSQLManagementFieldFilter] related management field tag(%s/%s/%s) is missing in sql.",
                        TAG_MGMT_FIELD_INSERT_COLUMNS, TAG_MGMT_FIELD_INSERT_PARAMS, TAG_MGMT_FIELD_UPDATE_COLUMNS));
            }
        }

        // Also covers the disabled path, so the disable tag never reaches the database.
        sql = sql.replaceAll(Pattern.quote(TAG_DISABLE_MGMT_FIELDS), "");

        sqlInfo.setSqlAndParameters(sql, parameters);
    }

    /**
     * Query objects are passed through unchanged.
     */
    @Override
    public void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options) {
        // do nothing
    }


    @Override
    public void doFilter(DWDataRow dataRow, IDWSQLOptions options) {
        if (!isEnabled(options)) {
            return;
        }

        String targetFields[] = null;
        String oppsiteFields[] = null;

        // For a new row the insert fields are the ones to set and the update fields the ones to
        // strip; for an updated row it is the reverse. A row that is neither is left unchanged.
        // Stripping happens only when custom values are not ignored.
        if (dataRow.isNew()) {
            targetFields = mgmtFieldResolver.getInsertFields();

            if (!isIgnoreCustomValue(options)) {
                oppsiteFields = mgmtFieldResolver.getUpdateFields();
            }
        } else if (dataRow.isUpdate()) {
            targetFields = mgmtFieldResolver.getUpdateFields();

            if (!isIgnoreCustomValue(options)) {
                oppsiteFields = mgmtFieldResolver.getInsertFields();
            }
        }

        // Removal goes straight to the map from getData. It runs before the management values are
        // set, so a field listed in both mappings is still set afterwards.
        if (oppsiteFields != null) {
            Map<String, Object> data = dataRow.getData();
            for (String notAllowedFieldName : oppsiteFields) {
                data.remove(notAllowedFieldName);
            }
        }

        if (targetFields != null) {
            for (String fieldName : targetFields) {
                // Any value the caller already put in the row is overwritten with the resolver's
                // value.
                dataRow.set(fieldName, mgmtFieldResolver.getFieldValue(fieldName));
            }
        }
    }


    public IDWManagementFieldResolver getMgmtFieldResolver() {
        return mgmtFieldResolver;
    }
}
