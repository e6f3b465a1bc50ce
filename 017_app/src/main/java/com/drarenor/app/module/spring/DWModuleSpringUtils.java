/*
 * Builds and caches one Spring XML application context per module, each a child of
 * SpringContextUtils.getContext(). The XML config paths come from pluggable scanners. Constructing
 * an instance installs the scanner list and scans every module into the static config map.
 * getModuleSpringContext then creates a context lazily under the module's class loader. It records
 * any refresh failure, so later requests for that module throw DWModuleSusspendedException at
 * once. refresh discards a module's context and failure mark and rescans its configs. getBean
 * finds the caller's module from its class loader. All state is static and shared by every
 * instance.
 */
package com.drarenor.app.module.spring;

import com.drarenor.app.container.exceptions.DWModuleSusspendedException;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.module.spring.scanner.SpringConfigScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Spring Module Support.
 *
 */
public final class DWModuleSpringUtils {

    /**
     * 日志组件.
     */
    private static Log _log = LogFactory.getLog(DWModuleSpringUtils.class);

    /**
     * 模块名称=> Spring配置文件
     */
    private static Map<String,String[]> _moduleSpringConfigs = new HashMap<>();

    /**
     * 模块上下文列表.
     */
    private static Map<String, ApplicationContext> _moduleContexts = new  HashMap<String, ApplicationContext>();

    /**
     * 载入失败模块列表
     */
    private static Map<String, Exception> _springConfigLoadFailedModuleList = new HashMap<>();

    /**
     * spring配置文件扫描器列表.
     */
    private static List<SpringConfigScanner> springConfigScanners = new ArrayList<>();

    /**
     * 设置扫描器并扫描所有模块的spring配置文件.
     * @param springConfigScanners spring配置文件扫描器列表
     */
    public DWModuleSpringUtils(List<SpringConfigScanner> springConfigScanners) {
        DWModuleSpringUtils.springConfigScanners = springConfigScanners;
        doScan();
    }

    /**
     * 扫描模块的spring配置文件
     */
    private static void doScan() {

        for (SpringConfigScanner springConfigScanner: springConfigScanners) {
            Map<String, String[]> moduleSpringConfig = springConfigScanner.doScan();
            // putAll lets a later scanner replace an earlier scanner's entry for the same module
            // name.
            _moduleSpringConfigs.putAll(moduleSpringConfig);
        }
    }

    /**
     * 扫描模块的spring配置文件.
     * @param moduleName 模块名称
     */
    private static void doScan(String moduleName) {

        for (SpringConfigScanner springConfigScanner: springConfigScanners) {
            Map<String, String[]> moduleSpringConfig = springConfigScanner.doScan(moduleName);
            // Only the entries this scan returns are replaced. Config paths of other modules stay
            // as they were.
            _moduleSpringConfigs.putAll(moduleSpringConfig);
        }
    }

    /**
     * 取得模块的Spring上下文.
     * @param moduleName 模块名称
     * @return Spring上下文
     */
    public static synchronized ApplicationContext getModuleSpringContext(String moduleName) {

        //如果已标记启动失败,显示异常.
        if (_springConfigLoadFailedModuleList.containsKey(moduleName)) {
            // The recorded failure keeps the module suspended until refresh removes the mark.
            throwModuleSusspendException(moduleName, _springConfigLoadFailedModuleList.get(moduleName));
        }

        // containsKey also matches a module cached with a null context. In that case null is
        // returned without another build attempt.
        if (_moduleContexts.containsKey(moduleName)) {
            return _moduleContexts.get(moduleName);
        }

        String[] configs = _moduleSpringConfigs.get(moduleName);
        AbstractApplicationContext context = null;

        DWModuleClassLoader classLoader = DWModuleClassLoader.getModuleClassLoaderByModuleName(moduleName);
        if (classLoader != null) {
            // The thread context class loader is switched to the module's loader while the
            // context refreshes and is restored afterwards.
            ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(classLoader);
            // Passing false defers the refresh, so the class loader can be set on the context
            // first.
            context = new FileSystemXmlApplicationContext(configs, false, SpringContextUtils.getContext());
            context.setClassLoader(classLoader);

            try {
                context.refresh();
            } catch (Exception e) {
                // The failure is recorded before throwing, so the next call fails fast at the
                // first check instead of reloading.
                _springConfigLoadFailedModuleList.put(moduleName, e);
                _log.error("Module Config Load failed! moduleName = " + moduleName, e);

                throwModuleSusspendException(moduleName, e);
            } finally {
                // Runs after the throw too, so the calling thread gets its own context class
                // loader back either way.
                Thread.currentThread().setContextClassLoader(previousLoader);
            }
        }
        // Reached on success, or when the module has no class loader. In the latter case null is
        // cached, and getBean reports that no Spring configuration is set.
        _moduleContexts.put(moduleName, context);

        return context;
    }


    /**
     * 取得指定名称的服务.
     * @param moduleService 服务实例
     * @param name 服务名称
     * @return 服务
     */
    public static <T> T getBean(Object moduleService, String name) {

        // The module is identified by the class loader of the service instance's class, so
        // moduleService must be non-null.
        ClassLoader loader = moduleService.getClass().getClassLoader();

        String moduleName = DWModuleClassLoader.getModuleName(loader);

        ApplicationContext moduleContext = getModuleSpringContext(moduleName);

        if (moduleContext == null) {

            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("This Module '").append(moduleName).append("'")
                    .append(" has not set any Spring Configurations.");

            throw new IllegalStateException(errorMessage.toString());
        }

        Object bean = moduleContext.getBean(name);

        if (bean == null) {
            return null;
        }

        // Unchecked cast: a type mismatch surfaces as ClassCastException where the caller assigns
        // the result.
        return (T) bean;
    }

    /**
     * 抛出模块停用异常.
     */
    private static void throwModuleSusspendException(String moduleName, Throwable cause) {
        // Always throws. The void signature only lets callers write the throw as a statement.
        throw new DWModuleSusspendedException(moduleName, cause);
    }

    /**
     * 取得所有模块的Spring配置文件路径列表.
     * @return Spring配置文件路径列表
     */
    public static Map<String,String[]> getSpringConfigs() {
        // Returns the live static map rather than a copy, so changes made by callers affect every
        // module lookup.
        return _moduleSpringConfigs;
    }

    /**
     * 取得所有模块的Spring上下文.
     * @return Spring上下文
     */
    public static Map<String, ApplicationContext> getSpringContexts() {
        // Also the live cache map: removing an entry here forces the next request to rebuild that
        // context.
        return _moduleContexts;
    }

    /**
     * 重置某个模块.
     * @param moduleName 模块名称
     */
    public static synchronized void refresh(String moduleName) {
        // The failure mark is cleared together with the context, so the next
        // getModuleSpringContext call rebuilds the context from freshly scanned configs. This
        // method is synchronized, like getModuleSpringContext.
        ApplicationContext oldContext = _moduleContexts.remove(moduleName);
        // A null result (no cached context) fails instanceof, so nothing is closed.
        if (oldContext instanceof AbstractApplicationContext) {
            ((AbstractApplicationContext) oldContext).close();
        }
        _springConfigLoadFailedModuleList.remove(moduleName);
        doScan(moduleName);
    }

}
