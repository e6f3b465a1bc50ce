/*
 * Supplies the bean-validation message bundle for a locale by stacking the application's "message"
 * properties from ConfigPool over Hibernate Validator's built-in default messages. The application
 * properties are fetched again on every call rather than kept in a field.
 */
package com.drarenor.app.validation.simplified;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.validation.DWResourceBundleLocator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.hibernate.validator.resourceloading.AggregateResourceBundleLocator;
import org.hibernate.validator.resourceloading.PlatformResourceBundleLocator;
import org.hibernate.validator.spi.resourceloading.ResourceBundleLocator;

public class DWSimplifiedResourceBundleLocator implements ResourceBundleLocator {
    /**
     * Holds Hibernate Validator's own default messages, such as the texts for its standard
     * constraints.
     */
    private PlatformResourceBundleLocator hibernateRbLocator = new PlatformResourceBundleLocator("org.hibernate.validator.ValidationMessages");

    @Override
    public ResourceBundle getResourceBundle(Locale locale) {
        // Bundle of default messages for the requested locale.
        ResourceBundle rb = hibernateRbLocator.getResourceBundle(locale);
        // application layer messages take precedence over the hibernate validator defaults
        Properties applicationI18nProperties = ConfigPool.getInstance().getApplicationI18nProperties("message",locale);
        ResourceBundle applicationRb = new DWResourceBundleLocator.DWPropertyResourceBundle(applicationI18nProperties);

        // List order sets lookup order: a key is taken from the application bundle when present
        // there, and otherwise from the Hibernate defaults.
        List<ResourceBundle> rsList = Arrays.asList(applicationRb,rb);
        return new AggregateResourceBundleLocator.AggregateBundle(rsList);
    }
}
