/*
 * Keeps static per-module caches of interface classes and service infos, keyed by module name. The
 * profile, service and config-file scanners fill them once when the class initializes. Callers
 * read the whole maps or one module's list, and the setters let a lookup handler replace the maps
 * after rescanning. With refreshable set to true, the lookup skips the cache and rescans just that
 * module. The interface path first drops the module's class loader and Spring context. Results
 * from a refresh are returned but never written back into the caches.
 */
package com.drarenor.app.module;

import com.drarenor.app.module.spring.DWModuleSpringUtils;
import com.drarenor.app.module.utils.DWModuleConfigFileScanHelper;
import com.drarenor.app.module.utils.DWProfileScanHelper;
import com.drarenor.app.module.utils.DWServiceScanHelper;

import java.util.List;
import java.util.Map;

/**
 * 服务信息提供器.
 *
 */
public class DWModuleInfoProvider {

    /**
     * 服务接口信息缓存列表.
     */
    private static Map<String, List<Class<?>>> _interfaces = null;

    /**
     * 服务信息缓存列表.
     */
    private static Map<String, List<DWServiceInfo>> _implementations = null;

    static {
        DWProfileScanHelper interfaceScanHelper = new DWProfileScanHelper();
        _interfaces = (Map) interfaceScanHelper.scan();

        DWServiceScanHelper implementationScanHelper = new DWServiceScanHelper();
        _implementations = (Map) implementationScanHelper.scan();

        DWModuleConfigFileScanHelper configFileHelper = new DWModuleConfigFileScanHelper();
        // Any return value of this scan is not kept.
        configFileHelper.scan();
    }

    /**
     * 取得接口信息类列表.
     * @return 所有模块的接口信息类列表
     */
    public static Map<String, List<Class<?>>> getInterfaceInfos() {
        return _interfaces;
    }

    /**
     * 取得服务信息列表.
     * @return 所有模块的服务信息列表
     */
    public static Map<String, List<DWServiceInfo>> getImplementationInfos() {
        return _implementations;
    }

    /**
     * 设置接口信息类列表(服务查找处理器扫描后更新).
     * @param interfaces 所有模块的接口信息类列表
     */
    public static void setInterfaceInfos(Map<String, List<Class<?>>> interfaces) {
        _interfaces = interfaces;
    }

    /**
     * 设置服务信息列表(服务查找处理器扫描后更新).
     * @param implementations 所有模块的服务信息列表
     */
    public static void setImplementations(Map<String, List<DWServiceInfo>> implementations) {
        _implementations = implementations;
    }

    /**
     * 取得接口信息类列表.
     * @param moduleName 模块名称
     * @return 接口信息类列表
     */
    public static List<Class<?>> getInterfaceInfos(String moduleName) {
        return getInterfaceInfos(moduleName, false);
    }

    /**
     * 取得服务信息列表.
     * @param moduleName 模块名称
     * @return 服务信息列表
     */
    public static List<DWServiceInfo> getImplementationInfos(String moduleName) {
        return getImplementationInfos(moduleName, false);
    }

    /**
     * 取得接口信息类列表.
     * @param moduleName 模块名称
     * @param refreshable 是否重载
     * @return 接口信息类列表
     */
    public static List<Class<?>> getInterfaceInfos(String moduleName, boolean refreshable) {
        if (refreshable) {

            // Both resets happen before the rescan. Refresh also closes the old Spring context and
            // clears any recorded load failure, so the next context request rebuilds it from
            // rescanned configs.
            DWModuleClassLoader.removeModuleClassLoader(moduleName);
            DWModuleSpringUtils.refresh(moduleName);

            DWProfileScanHelper interfaceScanHelper = new DWProfileScanHelper();
            Map<String, List<Class<?>>> interfaces = (Map) interfaceScanHelper.scan(moduleName);

            // The fresh list is not stored in _interfaces. Later non-refresh calls still see the
            // startup scan unless setInterfaceInfos is called.
            return interfaces.get(moduleName);
        }
        // With no entry for the module, Map.get gives null.
        return _interfaces.get(moduleName);
    }

    /**
     * 取得服务信息列表.
     * @param moduleName 模块名称
     * @param refreshable 是否重载
     * @return 服务信息列表
     */
    public static List<DWServiceInfo> getImplementationInfos(String moduleName, boolean refreshable) {
        // Unlike the interface refresh, this path leaves the module's class loader and Spring
        // context untouched and only rescans the service infos.
        if (refreshable) {
            DWServiceScanHelper implementationScanHelper = new DWServiceScanHelper();
            Map<String, List<DWServiceInfo>> implementations =
                    (Map) implementationScanHelper.scan(moduleName);

            return implementations.get(moduleName);
        }
        return _implementations.get(moduleName);
    }
}
