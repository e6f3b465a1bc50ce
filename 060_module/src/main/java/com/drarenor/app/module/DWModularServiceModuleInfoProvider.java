/*
 * Adapts the module registry kept by DWModuleSpringUtils to the service-group lookup interface,
 * treating each module name as a group name. A group can exist, because it is named in the module
 * list, without being loaded, because no Spring context is registered for it yet.
 */
package com.drarenor.app.module;

import com.drarenor.app.module.spring.DWModuleSpringUtils;
import com.drarenor.app.service.DWServiceGroupInfoProvider;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.ApplicationContext;

public class DWModularServiceModuleInfoProvider implements DWServiceGroupInfoProvider {
    @Override
    public boolean isExists(String groupName) {
        return DWModuleSpringUtils.getModuleNameList().contains(groupName);
    }

    @Override
    public boolean isLoaded(String groupName) {
        return DWModuleSpringUtils.getSpringContexts().containsKey(groupName);
    }

    @Override
    public Set<String> getNames() {
        // A new set is built on each call, so duplicate module names collapse and changing the
        // result leaves the module list untouched.
        return new HashSet<>(DWModuleSpringUtils.getModuleNameList());
    }

    @Override
    public ApplicationContext getSpringContext(String groupName) {
        return DWModuleSpringUtils.getModuleSpringContext(groupName);
    }
}
