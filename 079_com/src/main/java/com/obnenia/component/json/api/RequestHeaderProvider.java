/*
 * Supplies a String-keyed map of Object values through one get method.
 */
package com.obnenia.component.json.api;

import java.util.Map;

public interface RequestHeaderProvider {

    Map<String, Object> get();
}
