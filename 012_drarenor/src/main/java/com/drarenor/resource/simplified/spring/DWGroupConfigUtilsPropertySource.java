/*
 * Serves group-level configuration as one Spring property source, asking
 * DWSimplifiedResourceManager for the group list and whether initialization has finished. For each
 * group it merges the standard business layer with every extension layer. Each lookup rebuilds
 * that merge, so nothing is cached here.
 */
package com.drarenor.resource.simplified.spring;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.resource.simplified.DWSimplifiedResourceManager;
import com.drarenor.resource.simplified.utils.DWSimplifiedConfigPropertiesUtils;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.util.List;
import java.util.Properties;

import org.springframework.core.env.EnumerablePropertySource;

public class DWGroupConfigUtilsPropertySource extends EnumerablePropertySource<ConfigPool> {

  private static final String[] EMPTY_ARRAY = new String[0];

  private DWGroupConfigUtilsPropertySource(String name) {
    super(name, ConfigPool.getInstance());
  }

  public static DWGroupConfigUtilsPropertySource createInstance() {
    return createInstance(DAP_GROUP_PROPERTY_SOURCE);
  }

  public static DWGroupConfigUtilsPropertySource createInstance(String propertySourceName) {
    return new DWGroupConfigUtilsPropertySource(propertySourceName);
  }

  /**
   * Builds a fresh merged view: the standard layer first, then extension layers 0 up to the max
   * index inclusive, each putAll overwriting earlier keys; e.g. standard a=1 and layer 0 a=2
   * yields a=2.
   */
  private Properties getGroupProperties(String groupName) {
    Properties allProperties = new Properties();
    Properties standardProperties = DWSimplifiedConfigPropertiesUtils.getGroupProperties(
        groupName, DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD);
    if (standardProperties != null) {
      allProperties.putAll(standardProperties);
    }
    for (int i = 0; i <= DWSimplifiedResourceUtils.getBusinessExtensionMaxLayerIndex(); i++) {
      Properties extensionProperties = DWSimplifiedConfigPropertiesUtils.getGroupProperties(
          groupName, i);
      allProperties.putAll(extensionProperties);
    }
    return allProperties;
  }

  @Override
  public Object getProperty(String name) {
    // Until the resource manager reports initialization complete, every lookup answers null so
    // other sources supply the value.
    if (!DWSimplifiedResourceManager.isInitializationCompleted(name)) {
      return null;
    }
    List<String> groupNameList = DWSimplifiedResourceManager.getGroupNameList();
    Object value = null;
    // Groups are tried in list order and the first non-null value wins, so an earlier group
    // shadows later ones.
    for (String groupName : groupNameList) {
      value = getGroupProperties(groupName).get(name);
      if (value != null) {
        break;
      }
    }
    return value;
  }

  @Override
  public String[] getPropertyNames() {
    if (!DWSimplifiedResourceManager.isInitializationCompleted("DWGroupConfigUtilsPropertySource.getPropertyNames"))
      return EMPTY_ARRAY;
    // Names from all groups are merged, and duplicates across groups collapse to one key.
    Properties allProperties = new Properties();
    List<String> groupNameList = DWSimplifiedResourceManager.getGroupNameList();
    for (String groupName : groupNameList) {
      allProperties.putAll(getGroupProperties(groupName));
    }
    if (allProperties.keySet().isEmpty()) {
      return EMPTY_ARRAY;
    }
    return allProperties.keySet().toArray(new String[allProperties.size()]);
  }

  public final static String DAP_GROUP_PROPERTY_SOURCE = "dap-group-propertysource";

}
