/*
 * Declares lookups for a deserialization date format by class and field name, and for the view
 * filter and target source method stored under each context data key.
 */
package com.obnenia.component.json.api;

import com.drarenor.app.json.strategy.DWViewFieldFilter;

import java.lang.reflect.Method;

public interface ConfigProvider {

    String getDeserializationDateFormat(String className, String fieldName);

    void setContextDataKeyTargetSourceMethod(String contextDataKey, Method targetSourceMethod);

    DWViewFieldFilter getContextDataKeyCurrentViewFilter(String key);

    Method getContextDataKeyTargetSourceMethod(String contextDataKey);

    void setContextDataKeyCurrentViewFilter(String key, DWViewFieldFilter currentViewFilter);

    /**
     * Returns plain Object rather than DWViewFieldFilter, so callers must cast.
     */
    Object removeContextDataKeyCurrentViewFilter(String key);
}
