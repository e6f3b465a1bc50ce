package com.drarenor.app.module;

import com.drarenor.app.module.spring.DWModuleSpringUtils;
import com.drarenor.app.module.utils.DWProfileScanHelper;
import com.drarenor.app.module.utils.DWServiceScanHelper;
import com.drarenor.app.service.DWAbstractServiceProcessor;
import com.drarenor.app.service.DWServiceDefinitionParser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds services under the platform and application module paths and hands them to the definition
 * parsers. process scans every group, finding interfaces with DWProfileScanHelper and
 * implementations with DWServiceScanHelper. It merges in the optional common maps, which must be
 * set before the call. Each parser then receives both maps, and DWModuleInfoProvider stores them.
 * process(groupName) removes that group's module class loader, calls DWModuleSpringUtils.refresh
 * for the group, rescans only that group and parses it again, but it does not update
 * DWModuleInfoProvider.
 */
public class DWModuleServiceProcessor extends DWAbstractServiceProcessor {
    private static Log _log = LogFactory.getLog(DWModuleServiceProcessor.class);

    /**
     * These are optional extra interfaces and implementations keyed by group, and they are merged
     * only into full scans run after the setters are called.
     */
    private Map<String, List<Class<?>>> commonsInterfaces;
    private Map<String, List<DWServiceInfo>> commonsImplements;

    public DWModuleServiceProcessor(List<DWServiceDefinitionParser> parsers) {
        super(parsers);
    }

    @Override
    public void process() {
        _log.info("DWModuleDWServiceProcessor start to search DWService...");

        //平台模块路径
        List<String> platformModulePaths = DWModuleSpringUtils.getPlatformModulePaths();

        //应用模块路径
        List<String> applicationModulePaths = DWModuleSpringUtils.getApplicationModulePaths();

        //Interface
        DWProfileScanHelper interfaceScanHelper = new DWProfileScanHelper(platformModulePaths, applicationModulePaths);
        Map<String, List<Class<?>>> interfaces = interfaceScanHelper.scan();

        if (this.commonsInterfaces != null && this.commonsInterfaces.size() > 0) {
            // putAll replaces whole entries, so a common group with the same name as a scanned
            // group overwrites the scanned list instead of extending it.
            interfaces.putAll(this.commonsInterfaces);
        }

        //log
        int totalCount = 0;
        // totalCount continues the numbering across groups, so three interfaces in the first group
        // iterated and two in the next are logged as 1 to 3 and then 4 to 5.
        for (Map.Entry<String, List<Class<?>>> item : interfaces.entrySet()) {
            this.log(item.getKey(), item.getValue(), totalCount);
            totalCount += item.getValue().size();
        }

        //Implementation
        DWServiceScanHelper implementationScanHelper = new DWServiceScanHelper(platformModulePaths, applicationModulePaths);
        Map<String, List<DWServiceInfo>> implementations = implementationScanHelper.scan();

        if (this.commonsImplements != null && this.commonsImplements.size() > 0) {
            implementations.putAll(this.commonsImplements);
        }

        //Parse
        for (DWServiceDefinitionParser parser : this.parsers) {
            // Parsers run in list order, and each one receives the interfaces before the
            // implementations.
            parser.parseInterface(interfaces);
            parser.parseImplementation(implementations);
        }

        //DWModuleInfoProvider
        DWModuleInfoProvider.setInterfaceInfos(interfaces);
        // The merged maps are stored here, and only the full scan stores them.
        DWModuleInfoProvider.setImplementations(implementations);
    }

    @Override
    public void process(String groupName) {
        _log.info("DWModuleDWServiceProcessor start to search module = " + groupName + " DWService...");

        // The group's loader is removed before the rescan, so the next registration for this group
        // creates a new one.
        DWModuleClassLoader.removeModuleClassLoader(groupName);

        DWModuleSpringUtils.refresh(groupName);
        //平台模块路径
        List<String> platformModulePaths = DWModuleSpringUtils.getPlatformModulePaths();

        //应用模块路径
        List<String> applicationModulePaths = DWModuleSpringUtils.getApplicationModulePaths();

        //Interface
        DWProfileScanHelper interfaceScanHelper = new DWProfileScanHelper(platformModulePaths, applicationModulePaths);
        Map<String, List<Class<?>>> interfaces = interfaceScanHelper.scan(groupName);

        //Implementation
        DWServiceScanHelper implementationScanHelper = new DWServiceScanHelper(platformModulePaths, applicationModulePaths);
        Map<String, List<DWServiceInfo>> implementations = implementationScanHelper.scan(groupName);

        //log
        // A group without scanned interfaces gets an empty list, which the log and the parsers
        // iterate.
        List<Class<?>> groupInterfaceList = interfaces.getOrDefault(groupName, Collections.emptyList());
        // A null start index makes the numbering begin at 1 for this single group.
        this.log(groupName, groupInterfaceList, null);

        //Parse
        for (DWServiceDefinitionParser parser : this.parsers) {
            parser.parseInterface(groupName, groupInterfaceList);
            // implementations.get returns null for a group with no scanned implementations, and
            // that value goes to every parser as it is.
            parser.parseImplementation(groupName, implementations.get(groupName));
        }
    }

    private void log(String groupName, List<Class<?>> interfaceList, Integer startIndex) {
        StringBuilder message = new StringBuilder();

        // The counter is pre-incremented, so the first line logged is numbered startIndex + 1.
        int i = (startIndex == null) ? 0 : startIndex;
        for (Class<?> interfaceClass : interfaceList) {
            // The same builder is reused for each line, so it is cleared before each message is
            // built.
            message.setLength(0);
            message.append(">>> Found Header ").append(++i).append(".");
            message.append("group=").append(groupName);
            message.append(", service name=").append(interfaceClass.getSimpleName());
            message.append(", type=").append(interfaceClass.getName());
            _log.info(message.toString());
        }
    }

    public Map<String, List<Class<?>>> getCommonsInterfaces() {
        return commonsInterfaces;
    }

    public void setCommonsInterfaces(Map<String, List<Class<?>>> commonsInterfaces) {
        this.commonsInterfaces = commonsInterfaces;
    }

    public Map<String, List<DWServiceInfo>> getCommonsImplements() {
        return commonsImplements;
    }

    public void setCommonsImplements(Map<String, List<DWServiceInfo>> commonsImplements) {
        this.commonsImplements = commonsImplements;
    }

}
