/*
 * Exposes the properties held by DWSimplifiedApplicationConfigUtils as a named Spring property
 * source, and instances come only from the factory methods. Both lookups re-read getProperties()
 * on every call, so results follow that map's current contents rather than the object handed to
 * the superclass.
 */
package com.drarenor.resource.simplified.spring;

import com.drarenor.app.common.DWSimplifiedApplicationConfigUtils;

import java.util.Properties;

import org.springframework.core.env.EnumerablePropertySource;

public class DWApplicationConfigUtilsPropertySource extends EnumerablePropertySource<Properties> {

  private static final String[] EMPTY_ARRAY = new String[0];

  private DWApplicationConfigUtilsPropertySource(String name) {
    super(name, DWSimplifiedApplicationConfigUtils.getProperties());
  }

  public static DWApplicationConfigUtilsPropertySource createInstance() {
    return createInstance(DAP_APPLICATION_PROPERTY_SOURCE);
  }

  public static DWApplicationConfigUtilsPropertySource createInstance(String name) {
    DWApplicationConfigUtilsPropertySource propertySource = new DWApplicationConfigUtilsPropertySource(name);
    return propertySource;
  }

  @Override
  public Object getProperty(String name) {
    // Returns null for an unknown name, which lets the environment fall through to later sources.
    return DWSimplifiedApplicationConfigUtils.getProperties().get(name);
  }

  @Override
  public String[] getPropertyNames() {
    Properties allProperties = DWSimplifiedApplicationConfigUtils.getProperties();
    if (allProperties.keySet().isEmpty()) {
      return EMPTY_ARRAY;
    }
    // Each key must be a String, otherwise toArray throws ArrayStoreException.
    return allProperties.keySet().toArray(new String[allProperties.size()]);
  }

  public final static String DAP_APPLICATION_PROPERTY_SOURCE = "dap-application-propertysource";

}
