/*
 * Registers a log4j2 configuration factory that hands XML configurations to
 * DWLog4jConfigurationSource, which replaces placeholders before log4j2 parses the XML. A source
 * with a file or URL is wrapped in a new source keeping that location, while a stream without a
 * location is parsed as it is.
 */
package com.drarenor.app.log;

import java.io.File;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

/**
 * <h2>DWLog4jConfigurationFactory</h2>
 * <p>
 * 自定义log4j2ConfigurationFactory, 这里实现将配置以自定义得方式读入log4j2.
 * 而不是使用默认的 classpath:log4j2.xml | log2.yml | log4j2-test.xml, ...
 *
 * @see org.apache.logging.log4j.core.config.ConfigurationFactory
 */
@Order(10)
@Plugin(name = "DWLog4jConfigurationFactory", category = ConfigurationFactory.CATEGORY)
public class DWLog4jConfigurationFactory extends ConfigurationFactory {

    /**
     * @see org.apache.logging.log4j.core.config.ConfigurationFactory#getSupportedTypes
     */
    @Override
    protected String[] getSupportedTypes() {
        // Declaring * besides .xml lets log4j2 offer this factory any configuration, which it
        // always parses as XML.
        return new String[] {".xml", "*"};
    }

    /**
     * @see org.apache.logging.log4j.core.config.ConfigurationFactory#getConfiguration(LoggerContext, ConfigurationSource)
     */
    @Override
    public Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource source) {
        File file = source.getFile();
        ConfigurationSource dapConfigurationSource = null;

        if (file == null && source.getURL() == null) {
            // a stream of no location: 056's ConfigurationUpdater, which has set the placeholders itself
            return new XmlConfiguration(loggerContext, source);
        } else if (file != null) {
            // Keeping the file lets log4j2 keep watching it and, on a reload, ask the new source
            // for its resetInputStream.
            dapConfigurationSource = new DWLog4jConfigurationSource(source.getInputStream(), source.getFile());
        } else {
            dapConfigurationSource = new DWLog4jConfigurationSource(source.getInputStream(), source.getURL());
        }

        return new XmlConfiguration(loggerContext, dapConfigurationSource);
    }
}
