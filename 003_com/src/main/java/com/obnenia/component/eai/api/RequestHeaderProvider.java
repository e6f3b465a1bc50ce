package com.obnenia.component.eai.api;

import java.util.Map;

/**
 * parameter/environment config provider
 * it would be convert into implemented bean of spring context
 */
public interface RequestHeaderProvider {
    /**
     *
     * @return request headers
     */
    Map<String,Object> get();
}
