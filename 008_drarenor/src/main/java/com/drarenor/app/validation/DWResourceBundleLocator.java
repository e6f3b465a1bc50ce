/*
 * Holds the framework's validation message bundle type, a ResourceBundle whose lookups read from a
 * Properties object that was loaded beforehand.
 */
package com.drarenor.app.validation;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Validation message bundles of the framework.
 */
public final class DWResourceBundleLocator {

    private DWResourceBundleLocator() {
    }

    /**
     * A resource bundle over already loaded message properties.
     */
    public static class DWPropertyResourceBundle extends ResourceBundle {

        private final Properties properties;

        public DWPropertyResourceBundle(Properties properties) {
            // A null Properties becomes an empty one, so the bundle then has no keys instead of
            // failing on lookup.
            this.properties = properties == null ? new Properties() : properties;
        }

        @Override
        protected Object handleGetObject(String key) {
            // Returning null for an absent key lets ResourceBundle try its parent bundle and throw
            // MissingResourceException if none has it.
            return properties.getProperty(key);
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public Enumeration<String> getKeys() {
            // Properties keys are typed as Object, so the raw cast is needed to hand them out as
            // Strings; only this bundle's own keys are listed.
            return (Enumeration) Collections.enumeration(properties.keySet());
        }
    }
}
