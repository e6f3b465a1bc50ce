/*
 * Loads layered configuration as classpath Properties from a shared ConfigPool, taking file base
 * names from DWSimplifiedResourceUtils; application properties vary with the business layer,
 * platform properties do not.
 */
package com.drarenor.resource.simplified;

import com.drarenor.app.common.config.ConfigPool;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWSimplifiedPropertiesUtils {

    private static Log log = LogFactory.getLog(DWSimplifiedPropertiesUtils.class);
    private static ConfigPool pool = ConfigPool.getInstance();

    public static final String GROUP_CONFIG_PREFIX = "config";

    /**
     * application properties of the given business layer
     *
     * @param businessLayer the index of business extension layers
     */
    public static Properties getApplicationProperties(int businessLayer) {
        // Layer -1 gives application and layer 1 of layers [A,B] gives application_A_B; an index
        // past the last layer throws IllegalArgumentException.
        String resourceName = DWSimplifiedResourceUtils.getApplicationPropertiesName(businessLayer, false);
        if (resourceName == null) {
            return null;
        }
        return pool.getProperties("classpath:", resourceName);
    }


    /**
     * platform properties
     */
    public static Properties getPlatformProperties() {
        String propertiesName = DWSimplifiedResourceUtils.CATEGORY_PLATFORM;
        return pool.getProperties("classpath:", propertiesName);
    }


    //fileName: E.g. config-G_{group name}{layer id}.properties
    public static String getServiceGroupConfigFileName(String groupName, int businessLayer, boolean extensionName) {
        // Group sales at layer 0 of [A], with extensionName true, gives
        // config-G_sales_A.properties.
        return DWSimplifiedResourceUtils.getGroupFileName(groupName, businessLayer, GROUP_CONFIG_PREFIX, extensionName?"properties":null);
    }

}
