/*
 * Finds developer service classes on the class path and hands each to a subclass. For every
 * META-INF/dap.info the class loader sees, it reads the group name, locates the jar or class
 * folder holding that file, loads all classes there and, for each concrete class, calls
 * onDeveloperDWServiceFind once per directly declared interface that DWModuleScanHelper accepts as
 * a service interface.
 */
package com.drarenor.app.container.local.developer.definer;

import com.drarenor.app.module.utils.DWModuleScanHelper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 开发者本机模式的服务定义器基类. 开发者的服务工程在类路径上, 其 META-INF/dap.info 的 group.name 为群组名称;
 * 扫描该类路径位置(类文件夹或 jar 包)中实作服务接口(直接继承 DWService 的接口)的类, 每找到一个即调用
 * {@link #onDeveloperDWServiceFind(String, Class, Class)}.
 */
public abstract class DWDeveloperBaseRepositoryDefiner {

    private static Log log = LogFactory.getLog(DWDeveloperBaseRepositoryDefiner.class);

    private static final String DAP_INFO = "META-INF/dap.info";
    private static final String KEY_GROUP_NAME = "group.name";

    protected void scanDeveloperDWService() throws Exception {
        ClassLoader classLoader = this.getClass().getClassLoader();
        // getResources returns every dap.info on the class path, so several developer projects
        // each contribute their own group.
        for (URL dapInfo : Collections.list(classLoader.getResources(DAP_INFO))) {
            Properties properties = new Properties();
            try (InputStream in = dapInfo.openStream()) {
                properties.load(in);
            }
            String group = properties.getProperty(KEY_GROUP_NAME);
            // A file without a non-blank group.name is skipped, so the classes beside it are never
            // scanned.
            if (group == null || group.trim().isEmpty()) {
                continue;
            }
            // Inside a jar the location is the jar file itself; for a folder URL such as
            // .../classes/META-INF/dap.info the two getParentFile calls climb to META-INF and then
            // to the classes folder that class names are relative to.
            File location = "jar".equals(dapInfo.getProtocol())
                    ? new File(((JarURLConnection) dapInfo.openConnection()).getJarFileURL().toURI())
                    : new File(dapInfo.toURI()).getParentFile().getParentFile();
            List<Class<?>> classes = new ArrayList<>();
            // Classes are collected into a list first and inspected only after the scan has
            // finished.
            DWModuleScanHelper.forEachClass(location, classLoader, classes::add);
            for (Class<?> implementClass : classes) {
                // Interfaces and abstract classes cannot be instantiated as services, so only
                // concrete classes are checked.
                if (implementClass.isInterface() || Modifier.isAbstract(implementClass.getModifiers())) {
                    continue;
                }
                // getInterfaces lists only the interfaces this class declares itself, not those of
                // superclasses; a class implementing two service interfaces is reported twice.
                for (Class<?> interfaceType : implementClass.getInterfaces()) {
                    if (DWModuleScanHelper.isServiceInterface(interfaceType)) {
                        log.info("developer service found: group=" + group.trim() + ", " + interfaceType.getName());
                        // The group is trimmed, so spaces around group.name do not reach the
                        // subclass.
                        this.onDeveloperDWServiceFind(group.trim(), interfaceType, implementClass);
                    }
                }
            }
        }
    }

    /**
     * 找到一个开发者服务(接口与其实作类)时调用
     */
    protected abstract void onDeveloperDWServiceFind(String group, Class<?> interfaceType, Class<?> implementClass) throws Exception;
}
