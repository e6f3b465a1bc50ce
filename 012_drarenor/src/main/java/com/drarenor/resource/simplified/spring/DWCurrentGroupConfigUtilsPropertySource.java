/*
 * Exposes group-specific configuration to Spring as a property source resolved at lookup time.
 * Each lookup reads the group name from the current DWServiceContext and asks
 * DWSimplifiedResourceUtils for that group's ordered list of config file names. It then checks
 * each file's Properties, fetched from the shared ConfigPool under the classpath prefix, and stops
 * at the first file that has the key. The map passed to the superclass is never read here, so
 * answers follow whichever group the context reports at call time.
 */
package com.drarenor.resource.simplified.spring;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.resource.simplified.DWSimplifiedResourceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.env.PropertySource;

public class DWCurrentGroupConfigUtilsPropertySource extends PropertySource<Object> {
    /**
     * Name used by the no-argument createInstance.
     */
    public static final String DAP_GROUP_PROPERTY_SOURCE = "dap-group-propertysource";

    private DWCurrentGroupConfigUtilsPropertySource(String name, Map<String, Properties> groupProperties) {
        super(name, groupProperties);
    }

    public static DWCurrentGroupConfigUtilsPropertySource createInstance() {
        return DWCurrentGroupConfigUtilsPropertySource.createInstance(DAP_GROUP_PROPERTY_SOURCE);
    }

    public static DWCurrentGroupConfigUtilsPropertySource createInstance(String propertySourceName) {
        return new DWCurrentGroupConfigUtilsPropertySource(propertySourceName, new HashMap<>());
    }

    /**
     * Returns null when no group is set or no layer defines the key, which Spring treats as not
     * found.
     */
    public Object getProperty(String name) {
        String currentGroupName = DWServiceContext.getContext().getGroupName();
        if (currentGroupName == null) {
            return null;
        }

        String value = null;

        List<String> currentGroupConfigOverrideNameList = DWSimplifiedResourceUtils.getGroupFileNameOverrideList(currentGroupName, "config", null, null);
        // Precedence follows list order: if layers A then B both define the key, A's value is
        // returned and B is never loaded.
        for(String currentLayerConfigName : currentGroupConfigOverrideNameList) {
            Properties currentLayerProperties = ConfigPool.getInstance().getProperties("classpath:", currentLayerConfigName);
            value = currentLayerProperties.getProperty(name);
            if (value != null) {
                break;
            }
        }

        return value;
    }

    public boolean containsProperty(String name) {
        String currentGroupName = DWServiceContext.getContext().getGroupName();
        if (currentGroupName == null) {
            return false;
        }

        boolean exists = false;
        // Unlike getProperty, this passes properties as the fourth argument, so the layer list may
        // differ.
        List<String> currentGroupConfigOverrideNameList = DWSimplifiedResourceUtils.getGroupFileNameOverrideList(currentGroupName, "config", null, "properties");
        for(String currentLayerConfigName : currentGroupConfigOverrideNameList) {
            Properties currentLayerProperties = ConfigPool.getInstance().getProperties("classpath:", currentLayerConfigName);
            exists = currentLayerProperties.containsKey(name);
            if (exists) {
                break;
            }
        }

        return exists;
    }
}
