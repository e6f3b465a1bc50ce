/*
 * Builds a per-group list of DWServiceInfo entries for developer services and makes sure each
 * group that is found has a module class loader registered. getDeveloperServices replaces the map
 * with an empty one, runs the inherited scanDeveloperDWService and returns the map that the
 * onDeveloperDWServiceFind override filled. For each reported service, that override also
 * registers a DWModuleClassLoader under the group name when DWModuleClassLoader has none for it
 * yet.
 */
package com.drarenor.app.container.local.developer.definer;

import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.module.DWServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWDeveloperServiceDefiner extends DWDeveloperBaseRepositoryDefiner {
    /**
     * Keyed by group name, and each value holds every service reported for that group in the order
     * it was reported.
     */
    private Map<String, List<DWServiceInfo>> developerServices;

    public DWDeveloperServiceDefiner() {
        this.developerServices = new HashMap<>();
    }

    public Map<String, List<DWServiceInfo>> getDeveloperServices() throws Exception {
        // Each scan starts from fresh per-group lists, so repeated calls do not add duplicates.
        this.developerServices = new HashMap<>();
        super.scanDeveloperDWService();
        return this.developerServices;
    }
    /**
     * 实现自 {@link DWDeveloperBaseRepositoryDefiner#onDeveloperDWServiceFind(String, Class, Class)}
     * 决定各个头(Group, 或者是 DWService)的处理原则
     * @param group
     * @param interfaceType
     * @param implementClass
     */
    @Override
    protected void onDeveloperDWServiceFind(
        String group, Class<?> interfaceType, Class<?> implementClass) throws Exception{
        //Step1. 头资讯(DWServiceInfo), 注册到 developerServices(Map<GroupName,List<DWServiceInfo>>)
        DWServiceInfo basicDWServiceInfo = new DWServiceInfo(group, interfaceType, implementClass);

        List<DWServiceInfo> orgServices;
        // An existing list is reused so that services of one group accumulate, and the put below
        // stores a newly created list for a group seen for the first time.
        if(this.developerServices.containsKey(group)){
            orgServices = this.developerServices.get(group);
        } else {
            orgServices = new ArrayList<>();
        }
        orgServices.add(basicDWServiceInfo);
        this.developerServices.put(group, orgServices);

        //Step2. ClassLoader(必备), 注册到 ModuleClassLoaders
        DWModuleClassLoader moduleClassLoader = DWModuleClassLoader.getModuleClassLoaderByModuleName(group);
        // A loader that is already registered for the group is kept, and only a missing one is
        // created around the class loader that loaded this definer.
        if(moduleClassLoader == null){
            ClassLoader classLoader = this.getClass().getClassLoader();
            moduleClassLoader = new DWModuleClassLoader(classLoader);
            DWModuleClassLoader.addModuleClassLoader(group, moduleClassLoader);
        }
    }
}
