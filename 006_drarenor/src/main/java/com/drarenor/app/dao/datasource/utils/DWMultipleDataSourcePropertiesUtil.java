/*
 * Looks up multiple-datasource settings and chooses the source of each value by module name: the
 * module-specific properties provider when a module is known, the application-wide provider
 * otherwise. The module name comes from an explicit argument or, when none is given, from the
 * CurrentModuleNameProvider bean fetched through SpringContextUtils. The config and tenant lookups
 * run in two steps: they read a file name from the properties set named by paramFileName, then
 * strip its extension and load the properties set with that base name through the application
 * provider. paramFileName is static, so a call to paramFileName(...) changes the set used by every
 * later lookup in the process.
 */
package com.drarenor.app.dao.datasource.utils;

import com.obnenia.component.dao.api.ApplicationPropertiesProvider;
import com.obnenia.component.dao.api.CurrentModuleNameProvider;
import com.obnenia.component.dao.api.ModulePropertiesProvider;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWMultipleDataSourcePropertiesUtil {

    private static Log _log = LogFactory.getLog(DWMultipleDataSourcePropertiesUtil.class);
    private static String _CLASSTAG = "[DWMultipleDataSourcePropertiesUtil] ";
    /**
     * Static and shared by all callers; the config, tenant and properties lookups read from the
     * set it names. getSqlByParamKey does not use it and always reads from "module".
     */
    private static String paramFileName = "module";

    /**
     * Returned by the paramFileName setter so calls can be chained; it holds no state of its own,
     * because every field is static.
     */
    private static DWMultipleDataSourcePropertiesUtil multipleDataSourceUtil = new DWMultipleDataSourcePropertiesUtil();

    private static final String APPLICATION_CONFIG_PROPERTIES = "application";

    /**
     * Overwrites the shared name for all later lookups, not just for the caller, and returns the
     * shared instance.
     */
    public static DWMultipleDataSourcePropertiesUtil paramFileName(final String paramFileName) {
        DWMultipleDataSourcePropertiesUtil.paramFileName = paramFileName;
        return multipleDataSourceUtil;
    }

    /**
     * Gets the raw value of key for a module: the first vararg names the module, for example
     * getSqlByParamKey("k", "modA") reads k from module modA's "module" properties.
     */
    public static String getSqlByParamKey(final String key, final String... params) {

        String queryModuleName;
        // A null or empty varargs array falls back to the module that is current in the running
        // context.
        if (params != null && params.length > 0) {
            queryModuleName = params[0];
        } else {
            // 取得CurrentModuleName
            final CurrentModuleNameProvider currentModuleNameProvider
                    = SpringContextUtils.getBean(CurrentModuleNameProvider.class);
            queryModuleName = currentModuleNameProvider.get();
        }


        // properties 名稱
        final String propertiesName = "module";
        String daoMultipleDataSourceSupport = "";

        // Only a null module name switches to the application properties; an empty string still
        // goes through the module provider.
        if (queryModuleName != null) {
            final ModulePropertiesProvider modulePropertiesProvider = SpringContextUtils.getBean(ModulePropertiesProvider.class);
            daoMultipleDataSourceSupport = modulePropertiesProvider.getValue(propertiesName, queryModuleName, key);

        } else {
            final ApplicationPropertiesProvider applicationPropertiesProvider = SpringContextUtils.getBean(ApplicationPropertiesProvider.class);
            daoMultipleDataSourceSupport = applicationPropertiesProvider.getValue(propertiesName, key);
        }

        return daoMultipleDataSourceSupport;
    }

    // 取得 Multiple DataSource 設定
    public static Properties getMultipleDataSourceConfig() {
        // 取得CurrentModuleName
        final CurrentModuleNameProvider currentModuleNameProvider
                = SpringContextUtils.getBean(CurrentModuleNameProvider.class);
        final String currentModuleName = currentModuleNameProvider.get();

        final Properties configData = getMultipleDataSourceConfig(currentModuleName);
        return configData;
    }

    /**
     * 取得多資料來源,設定的properties
     *
     * @param moduleName: 對應到模組名稱
     */
    public static Properties getMultipleDataSourceProperties(final String moduleName) {

        Properties result = null;

        // Unlike the other lookups, this one sends a blank name as well as null to the application
        // branch, which returns the whole "application" properties set.
        if (StringUtils.isNotBlank(moduleName)) {
            // module 專用的 properties 結構
            final ModulePropertiesProvider modulePropertiesProvider = SpringContextUtils.getBean(ModulePropertiesProvider.class);
            result = modulePropertiesProvider.get(paramFileName, moduleName);
        } else {
            final ApplicationPropertiesProvider applicationPropertiesProvider = SpringContextUtils.getBean(ApplicationPropertiesProvider.class);
            result = applicationPropertiesProvider.get(APPLICATION_CONFIG_PROPERTIES);
        }

        return result;
    }

    // 取得 Multiple DataSource 設定
    public static Properties getMultipleDataSourceConfig(final String moduleName) {
        String propertiesFileName = "";
        // Only null selects the application branch. The key daoMultipleDataSourceConfigProperties
        // holds the config file name, and "datasource-config.yaml" is passed as the trailing
        // argument for when that key is not set.
        if (moduleName != null) {
            // module 專用的 properties 結構
            final ModulePropertiesProvider modulePropertiesProvider = SpringContextUtils.getBean(ModulePropertiesProvider.class);
            propertiesFileName  = modulePropertiesProvider.getValue(paramFileName, moduleName,
                    "daoMultipleDataSourceConfigProperties", "datasource-config.yaml");
        } else {
            // multiple-datasource 多數據源管理模式
            final ApplicationPropertiesProvider applicationPropertiesProvider = SpringContextUtils.getBean(ApplicationPropertiesProvider.class);
            propertiesFileName  = applicationPropertiesProvider.getValue(paramFileName,
                    "daoMultipleDataSourceConfigProperties", "datasource-config.yaml");
        }

        // The file name is loaded through the application provider in both branches, after its
        // extension is removed, so "datasource-config.yaml" is looked up as "datasource-config".
        final Properties configData = getProperties(propertiesFileName);
        return configData;
    }

    // 取得 Multiple DataSource Tenant
    public static Properties getMultipleDataSourceTenant() {
        // 取得CurrentModuleName
        final CurrentModuleNameProvider currentModuleNameProvider = SpringContextUtils.getBean(CurrentModuleNameProvider.class);
        final String currentModuleName = currentModuleNameProvider.get();

        final Properties tenantData = getMultipleDataSourceTenant(currentModuleName);
        return tenantData;
    }

    // 取得 Multiple DataSource Tenant
    public static Properties getMultipleDataSourceTenant(final String moduleName) {
        String propertiesFileName = "";
        // Same selection rule as the config lookup, reading key
        // daoMultipleDataSourceTenantProperties with "datasource-tenant.yaml" passed as the
        // trailing argument.
        if (moduleName != null) {
            final ModulePropertiesProvider modulePropertiesProvider = SpringContextUtils.getBean(ModulePropertiesProvider.class);
            propertiesFileName = modulePropertiesProvider.getValue(paramFileName, moduleName,
                    "daoMultipleDataSourceTenantProperties", "datasource-tenant.yaml");

        } else {
            // multiple-datasource
            final ApplicationPropertiesProvider applicationPropertiesProvider = SpringContextUtils.getBean(ApplicationPropertiesProvider.class);
            propertiesFileName = applicationPropertiesProvider.getValue(paramFileName,
                    "daoMultipleDataSourceTenantProperties", "datasource-tenant.yaml");
        }

        // 依據檔案名稱, 取得 Properties 設定
        final Properties tenantData = getProperties(propertiesFileName);
        return tenantData;
    }

    public static String getParamFileName() {
        return DWMultipleDataSourcePropertiesUtil.paramFileName;
    }

    /**
     * A null or blank file name yields an empty Properties rather than null; otherwise the result
     * is whatever the provider returns for the stripped name.
     */
    private static Properties getProperties(final String propertiesFileName) {

        Properties result = new Properties();
        if (StringUtils.isNotBlank(propertiesFileName)) {
            final ApplicationPropertiesProvider applicationPropertiesProvider = SpringContextUtils.getBean(ApplicationPropertiesProvider.class);
            result = applicationPropertiesProvider.get(removeExtensionName(propertiesFileName));
        }

        return result;
    }

    /**
     * Cuts at the first dot, so "a.b.yaml" becomes "a"; a name without a dot is returned
     * unchanged. The argument must not be null, but getProperties only calls this after a
     * non-blank check.
     */
    private static String removeExtensionName(String fileName) {
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.indexOf("."));
        }

        return fileName;
    }

}
