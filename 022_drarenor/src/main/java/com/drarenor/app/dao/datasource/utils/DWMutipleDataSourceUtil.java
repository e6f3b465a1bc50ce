/*
 * Builds a module's tenant data source reflectively. It reads the configured class name for the
 * module, loads that class through the application class loader and creates it with its
 * no-argument constructor. It returns null when no class name is configured, and it logs any
 * loading or creation failure and rethrows it as DWRuntimeException.
 */
package com.drarenor.app.dao.datasource.utils;

import com.drarenor.app.common.DWApplicationClassLoader;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.datasource.DWAbstractTenantDataSource;
import com.drarenor.app.dao.datasource.ITenantDataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWMutipleDataSourceUtil {

    private static Log _log = LogFactory.getLog(DWMutipleDataSourceUtil.class);
    private static String _CLASSTAG = "[MutipleDataSourceUtil] ";

    /**
     * 创建TenantDataSource的实例<br>
     * @param moduleName - 构件名称
     * @return TenantDataSource实例，未配置类型时为null
     */
    public static ITenantDataSource getTenantDataSourceInstance(String moduleName){
        ITenantDataSource tenantDataSource = null;
        String tenantDataSourceClazz = DWMultipleDataSourcePropertiesUtil.getMultipleDataSourceConfigType(moduleName);
        try {
            // A blank class name returns null without touching the class loader.
            if(StringUtils.isNotBlank(tenantDataSourceClazz)) {
                _log.debug(_CLASSTAG + "post-process for '" + moduleName + "', creating " + tenantDataSourceClazz);
                Class<? extends ITenantDataSource> resolverClass = (Class<? extends ITenantDataSource>) DWApplicationClassLoader.getInstance().loadClass(tenantDataSourceClazz);
                // The cast requires the class to extend DWAbstractTenantDataSource, so a class
                // that only implements ITenantDataSource raises ClassCastException, which the
                // catch below converts.
                tenantDataSource = (DWAbstractTenantDataSource) resolverClass.newInstance();
            }

        }catch(Exception e) {
            String message = "create " + tenantDataSourceClazz + " failed";
            _log.error(message, e);
            throw new DWRuntimeException(message, e);
        }

        return tenantDataSource;
    }
}
