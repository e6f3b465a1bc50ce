/*
 * Answers each DaoConfigProvider query from a Drarenor utility: application config for single
 * flags, module and application property files for keyed values, tenant utilities for tenant
 * switches and SQL tag names, and the service context for the data source. The class holds no
 * fields, so instances are interchangeable and calls need no order. Each default-taking overload
 * maps to the matching overload of the same utility, so that utility decides when the fallback
 * applies.
 */
package dap.framework.service.component.dao;

import com.obnenia.component.dao.api.DaoConfigProvider;
import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.app.common.DWPropertiesUtils;
import com.drarenor.app.module.DWModulePropertiesUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;

import java.util.Properties;

/**
 * Adapts the DAO component's DaoConfigProvider to the Drarenor utilities; every method only
 * delegates, so defaults, null results and caching are whatever the wrapped utility does.
 */
public class DapDaoConfigProvider implements DaoConfigProvider {

    @Override
    public String getSeataEnabled(String defaultValue) {
        // The key is fixed as seata.enabled and the value comes back as a string, so parsing it to
        // a boolean is left to the caller; defaultValue is handed on unchanged as the utility's
        // fallback.
        String seataEnabled = DWApplicationConfigUtils.getProperty("seata.enabled", defaultValue);
        return seataEnabled;
    }

    @Override
    public String getAppId(String defaultValue) {
        // Reads the appId key from the same application config as the Seata flag.
        String appId = DWApplicationConfigUtils.getProperty("appId", defaultValue);
        return appId;
    }

    @Override
    public String getModuleLayerValue(String propertiesName, String moduleName, String key) {
        // Module-layer lookups name both a properties file and a module; this overload passes no
        // fallback, so the result for a missing key is whatever DWModulePropertiesUtils returns.
        String value = DWModulePropertiesUtils.getProperty(propertiesName, moduleName, key);
        return value;
    }

    @Override
    public String getModuleLayerValue(String propertiesName, String moduleName, String key, String defaultValue) {
        String value = DWModulePropertiesUtils.getProperty(propertiesName, moduleName, key, defaultValue);
        return value;
    }

    @Override
    public Properties getModuleLayerProperties(String propertiesName, String moduleName) {
        // The whole module-layer set comes from DWPropertiesUtils, not from the module utility
        // used for single keys.
        Properties properties = DWPropertiesUtils.getApplicationModuleProperties(propertiesName, moduleName);
        return properties;
    }

    @Override
    public String getApplicationLayerValue(String propertiesName, String key) {
        // The application layer drops the module name but otherwise mirrors the module-layer
        // getters.
        String value = DWApplicationPropertiesUtils.getProperty(propertiesName, key);
        return value;
    }

    @Override
    public String getApplicationLayerValue(String propertiesName, String key, String defaultValue) {
        String value = DWApplicationPropertiesUtils.getProperty(propertiesName, key, defaultValue);
        return value;
    }

    @Override
    public Properties getApplicationLayerProperties(String propertiesName) {
        Properties properties = DWPropertiesUtils.getApplicationProperties(propertiesName);
        return properties;
    }

    @Override
    public boolean isTenantenabled() {
        // Tenant answers are not cached here, so each call gets DWTenantUtils' answer at that
        // moment.
        boolean tenantEnabled = DWTenantUtils.isTenantenabled();
        return tenantEnabled;
    }

    @Override
    public String getIAMTenantSidKey() {
        String iamTenantSid = DWTenantUtils.getIAMTenantSidKey();
        return iamTenantSid;
    }

    @Override
    public String getTenantColumnName() {
        String tenantColumnName = DWTenantUtils.getTenantColumnName();
        return tenantColumnName;
    }

    @Override
    public String getTenantTagByColumnName() {
        // The SQL tag getters come in two matching sets, one for tenant tags and one for
        // ignore-tenant tags, each with a column-based tag plus name and value tags.
        String sqlTenantTag = DWTenantUtils.getTenantTagByColumnName();
        return sqlTenantTag;
    }

    @Override
    public String getSqlTenantNameTag() {
        String sqlTenantNameTag = DWTenantUtils.getSqlTenantNameTag();
        return sqlTenantNameTag;
    }

    @Override
    public String getSqlTenantValueTag() {
        String sqlTenantValueTag = DWTenantUtils.getSqlTenantValueTag();
        return sqlTenantValueTag;
    }

    @Override
    public String getTenantIgnoreTagByColumnName() {
        String sqlIgnoreTenantTag = DWTenantUtils.getTenantIgnoreTagByColumnName();
        return sqlIgnoreTenantTag;
    }

    @Override
    public String getSqlIgnoreTenantNameTag() {
        String sqlIgnoreTenantNameTag = DWTenantUtils.getSqlIgnoreTenantNameTag();
        return sqlIgnoreTenantNameTag;
    }

    @Override
    public String getSqlIgnoreTenantValueTag() {
        String sqlIgnoreTenantValueTag = DWTenantUtils.getSqlIgnoreTenantValueTag();
        return sqlIgnoreTenantValueTag;
    }
    @Override
    public String getDataSource(){
        // Unlike the other getters, this reads the current service context rather than
        // configuration, so its value depends on the context in effect when it is called.
        return DWServiceContext.getContext().getDataSource();
    }
}
