/*
 * A java.util.Properties subclass whose getProperty lookups and name listings come from functions
 * and a key set supplied at construction. Other Hashtable methods such as get are not overridden
 * and see only entries put into this object directly.
 */
package com.drarenor.app.schedule;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

public class QuartzProperties extends java.util.Properties {
    private static final long serialVersionUID = 5344642341800405987L;

    private Function<String, String> get;
    private BiFunction<String, String, String> getOrDefault;
    private Set<String> keys;

    public QuartzProperties(Function<String, String> get, BiFunction<String, String, String> getOrDefault, Set<String> keys) {
        this.get = get;
        this.getOrDefault = getOrDefault;
        this.keys = keys;
    }

    @Override
    public String getProperty(String key){
        // Returns whatever the supplied function returns for the key, including null if the
        // function returns null.
        return this.get.apply(key);
    }
    @Override
    public String getProperty(String key, String defaultValue){
        return this.getOrDefault.apply(key, defaultValue);
    }
    @Override
    public Enumeration<?> propertyNames() {
        return Collections.enumeration(this.keys);
    }
    @Override
    public Set<String> stringPropertyNames() {
        // Returns the supplied set itself, so any change a caller makes to it changes the names
        // this object reports.
        return this.keys;
    }
}
