/*
 * Answers service group queries from the group names registered in the simplified resource
 * manager. A group counts as loaded exactly when it exists, and any name gets the one Spring
 * context from SpringContextUtils.
 */
package com.drarenor.resource.simplified;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceGroupInfoProvider;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.ApplicationContext;

/**
 * This class is Simplified platform implement of DWServiceGroupInfoProvider.
 */
public class DWSimplifiedServiceGroupInfoProvider implements DWServiceGroupInfoProvider {

    @Override
    public boolean isLoaded(String groupName) {

        return isExists(groupName);
    }

    @Override
    public Set<String> getNames() {

        // getGroupNameList checks the initialization status, so these calls throw before
        // registration completes unless this thread has suspended the check.
        return new HashSet<>(DWSimplifiedResourceManager.getGroupNameList());
    }

    @Override
    public boolean isExists(String groupName) {

        return DWSimplifiedResourceManager.getGroupNameList().contains(groupName);
    }

    @Override
    public ApplicationContext getSpringContext(String groupName) {

        return SpringContextUtils.getContext();
    }
}
