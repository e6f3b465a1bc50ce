package com.drarenor.app.dao.mybatis;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.dao.filter.IDWManagementFieldResolver;
import com.drarenor.app.dao.filter.IDWSQLFilter;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DWMybatisSqlManagementField implements IDWSQLFilter {

    private static String DWMybatisMgmtAffix = "%%";

    /**
     * Both defaults are read once at class load; later property changes only take effect per call
     * through the options.
     */
    private static boolean mgmtFieldEnabled = DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().isMgmtFieldEnabled();

    public static String OPTION_MANAGEMENT_FIELD_ENABLED = "mgmtFieldEnabled";

    public static String OPTION_MANAGEMENT_FIELD_IGNORE_CUSTOM_VALUE = "mgmtFieldIgnoreCustomValue";

    public static String OPTION_MANAGEMENT_FIELD_ALIAS_NAME = "mgmtFieldAliasName";

    public static String PROPERTY_KEY_MGMT_FIELD_RESOLVER = "mgmtFieldResolver";

    public static String TAG_MGMT_FIELD_INSERT_COLUMNS = DWMybatisMgmtAffix + "{mgmtFieldInsertColumns}" + DWMybatisMgmtAffix;

    public static String TAG_MGMT_FIELD_INSERT_PARAMS = DWMybatisMgmtAffix + "{mgmtFieldInsertParams}" + DWMybatisMgmtAffix;

    public static String TAG_MGMT_FIELD_UPDATE_COLUMNS = DWMybatisMgmtAffix + "{mgmtFieldUpdateColumns}" + DWMybatisMgmtAffix;

    public static String TAG_DISABLE_MGMT_FIELDS = DWMybatisMgmtAffix + "-${mgmtField}" + DWMybatisMgmtAffix;

    private IDWManagementFieldResolver mgmtFieldResolver;

    private static boolean ignoreCustomValue = DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().isMgmtFieldIgnoreCustomValue();

    /**
     * DWMybatisSqlManagementField constructor.
     *
     * @param mgmtFieldResolver
     */
    public DWMybatisSqlManagementField(IDWManagementFieldResolver mgmtFieldResolver) {
        if (mgmtFieldResolver == null)
            throw new IllegalArgumentException("mgmtFieldResolver is null!");

        this.mgmtFieldResolver = mgmtFieldResolver;
    }

    public static boolean isEnabled() {
        return mgmtFieldEnabled;
    }

    public static boolean isIgnoreCustomValue() {
        return ignoreCustomValue;
    }

    /**
     * disable Management field for the options.
     *
     * @param options
     */
    public static void disableInOptions(IDWSQLOptions options) {
        setEnabledInOptions(options, false);
    }

    public static void setEnabledInOptions(IDWSQLOptions options, boolean enabled) {
        //store the value into the options
        options.set(OPTION_MANAGEMENT_FIELD_ENABLED, enabled);
    }
    
    public static void setIgnoreCustomValueInOptions(IDWSQLOptions options, boolean ignored) {
        //store the value into the options
        options.set(OPTION_MANAGEMENT_FIELD_IGNORE_CUSTOM_VALUE, ignored);
    }

    /**
     * check whether the management field is enabled or not.
     *
     * @param options management filed can be specified in the options or the default mgmtFieldEnabled is used.
     * @return the whether it is enabled or not
     */
    public static boolean isEnabled(IDWSQLOptions options) {
        if (options == null)
            return mgmtFieldEnabled;
        else {

            //from the options get the fields needs to react
            boolean enabled = (boolean) options.get(OPTION_MANAGEMENT_FIELD_ENABLED, isEnabled());

            return enabled;
        }
    }
    
    public static void setManagementFieldAliasName(IDWSQLOptions options, String aliasName) {
        //store the value into the options
        options.set(OPTION_MANAGEMENT_FIELD_ALIAS_NAME, aliasName);
    }

    /**
     * check whether to ignore the custom getManagementField() or not.
     *
     * @param options the options can be specified in the options or the default ignoreCustomValue is used.
     * @return the whether it is enabled or not
     */
    public static boolean isIgnoreCustomValue(IDWSQLOptions options) {
        if (options == null)
            return ignoreCustomValue;
        else {

            //from the options get the fields needs to react
            boolean ignored = (boolean) options.get(OPTION_MANAGEMENT_FIELD_IGNORE_CUSTOM_VALUE, isIgnoreCustomValue());

            return ignored;
        }
    }

    /**
     * get the alias name prepended to the update management fields.
     *
     * @param options the options the alias name can be specified in.
     * @return the alias name, or an empty string if none is specified
     */
    public static String getManagementFieldAliasName(IDWSQLOptions options) {
        if (options == null)
            return "";
        else {

            //from the options get the fields needs to react
            String managementFieldAliasName = options.get(OPTION_MANAGEMENT_FIELD_ALIAS_NAME, "");

            return managementFieldAliasName;
        }
    }

    @Override
    public void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options) {
        String sql = sqlInfo.getSql();
        //get the parameters
        List<Object> parameters = sqlInfo.getParametersAsList();

        if (isEnabled(options)) {
            //let the specific IManagementFieldResolver provide the necessary fields information
            String[] insertFields = mgmtFieldResolver.getInsertFields();
            String[] updateFields = mgmtFieldResolver.getUpdateFields();

            boolean insertFieldCountZero = insertFields.length == 0;
            boolean hasTag = false; //存在程式辨識標記，如果不存在會視為開發者可能疏漏未加入標記

            //the sql is like : insert into blog(k1111, %%... %%) values(777, %%...%%) or update blog set title = 'title', %%....%%
            if (sql.contains(TAG_DISABLE_MGMT_FIELDS)) {
                //disable management field
                hasTag = true;
                // Removing this tag first means a statement that only opts out still counts as
                // tagged and passes the missing-tag check below.
                sql = sql.replaceAll(Pattern.quote(TAG_DISABLE_MGMT_FIELDS), "");
            }

            if (sql.contains(TAG_MGMT_FIELD_INSERT_COLUMNS)) {
                //replace with the management field with insert fields
                hasTag = true;
                // The leading comma joins onto existing columns; with no insert fields it becomes
                // empty, so "(a, %%{...}%%)" turns into "(a)" rather than "(a, )".
                String replacedColumnString = (insertFieldCountZero ? "" : ", ") + String.join(", ", insertFields);
                sql = sql.replaceAll(Pattern.quote(TAG_MGMT_FIELD_INSERT_COLUMNS), replacedColumnString);

            }
            if (sql.contains(TAG_MGMT_FIELD_INSERT_PARAMS)) {
                hasTag = true;
                //replace with the related counts of the management field
                String replacedParameterString = (insertFieldCountZero ? "" : ", ") + String.join(", ", Collections.nCopies(insertFields.length, "?"));
                sql = sql.replaceAll(Pattern.quote(TAG_MGMT_FIELD_INSERT_PARAMS), replacedParameterString);

                //append the values of the insertFields into the parameters
                parameters.addAll(mgmtFieldResolver.getInsertFieldValues());
            }
            if (sql.contains(TAG_MGMT_FIELD_UPDATE_COLUMNS)) {
                //replace with the management field with update fields
                hasTag = true;
                List<String> columnValueSetList = new ArrayList<String>();

                //check if update field needs to append an alias name
                String updateFieldAliasName = getManagementFieldAliasName(options);

                for (String updateField : updateFields) {
                    Object value = mgmtFieldResolver.getFieldValue(updateField);
                    //create the columnValueSet
                    String columnValueSet;
                    //handle with the alias name
                    if (!"".equals(updateFieldAliasName)) {
                        columnValueSet = updateFieldAliasName + "." + updateField + "=";
                    } else {
                        columnValueSet = updateField + "=";
                    }
                    //handle for the value, escaping single quotes in the literal
                    columnValueSet += value == null ? "null" : "'" + value.toString().replace("'", "''") + "'";
                    columnValueSetList.add(columnValueSet);
                }

                String replacedParameterString = (columnValueSetList.size() == 0 ? "" : ", ") + String.join(", ", columnValueSetList);
                sql = sql.replaceAll(Pattern.quote(TAG_MGMT_FIELD_UPDATE_COLUMNS), replacedParameterString);
            }

            // Enabled filtering with no tag at all is treated as a tag the developer forgot, so
            // the statement is rejected instead of running without management fields.
            if (hasTag == false) {
                // 開發者疏漏未加上 TAG 程式表達式，拋出例外
                throw new DWDataException("13014", String.format("[DWSQLManagementFieldFilter] related management field tag(%s/%s/%s) is missing in sql.", TAG_MGMT_FIELD_INSERT_COLUMNS,
                                TAG_MGMT_FIELD_INSERT_PARAMS, TAG_MGMT_FIELD_UPDATE_COLUMNS));
            }

        }

        //if the tag exists in the sql and not enabled, remove these tags
        sql = sql.replaceAll(Pattern.quote(TAG_DISABLE_MGMT_FIELDS), "");

        //set the sql and parameters
        sqlInfo.setSqlAndParameters(sql, parameters);
    }

    @Override
    public void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options) {
    }

    @Override
    public void doFilter(DWDataRow dataRow, IDWSQLOptions options) {
        if (!isEnabled(options))
            return;

        //fields can be only be anyone of not null
        String[] targetFields = null;
        String[] oppsiteFields = null;

        // New rows receive insert fields and updated rows receive update fields; other row states
        // get neither.
        if (dataRow.isNew()) {
            targetFields = mgmtFieldResolver.getInsertFields();
            //if the resolver needs to ignore the custom value from the property
            if (!isIgnoreCustomValue(options)) {
                oppsiteFields = mgmtFieldResolver.getUpdateFields();
            }
        } else if (dataRow.isUpdate()) {
            targetFields = mgmtFieldResolver.getUpdateFields();
            //if the resolver needs to ignore the custom value from the property
            if (!isIgnoreCustomValue(options)) {
                oppsiteFields = mgmtFieldResolver.getInsertFields();
            }
        }
        if (oppsiteFields != null) {
            Map<String, Object> data = dataRow.getData();
            //delete the oppsite fields from the data
            for (String notAllowedFieldName : oppsiteFields) {
                data.remove(notAllowedFieldName);
            }
        }

        if (targetFields != null) {
            for (String fieldName : targetFields) {
                // Resolver values overwrite anything the caller put in these fields.
                dataRow.set(fieldName, mgmtFieldResolver.getFieldValue(fieldName));
            }
        }
    }

    public IDWManagementFieldResolver getMgmtFieldResolver() {
        return mgmtFieldResolver;
    }

}
