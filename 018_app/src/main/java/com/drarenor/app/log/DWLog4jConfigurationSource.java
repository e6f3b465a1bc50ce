/*
 * Wraps a log4j2 configuration stream so that its XML is read fully as UTF-8 and the
 * @logFileReservedDay@ and @logLevel@ placeholders are replaced with defaults before parsing. On a
 * reload, resetInputStream takes the XML set through setLog4jXmlContent or else from ConfigPool,
 * falls back to the watched file, and returns a new source of the same kind, so the replacement
 * runs again.
 */
package com.drarenor.app.log;

import com.drarenor.app.common.config.ConfigPool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.core.config.ConfigurationSource;

/**
 * <h2>DWLog4jConfigurationSource</h2>
 * <p>
 * 自定义 log4j configuration source
 *
 * @see org.apache.logging.log4j.core.config.ConfigurationSource
 */
public class DWLog4jConfigurationSource extends ConfigurationSource {

    private static final String DEFAULT_LOG_FILE_RESERVED_DAY = "7d";

    private static final String DEFAULT_LOG_LEVEL = "INFO";

    public DWLog4jConfigurationSource(InputStream inputStream) throws IOException {
        super(generatePlaceHolderReplacedContetInputStream(inputStream));
    }

    public DWLog4jConfigurationSource(InputStream inputStream, File file) {
        super(generatePlaceHolderReplacedContetInputStream(inputStream), file);
    }

    public DWLog4jConfigurationSource(InputStream inputStream, URL url) {
        super(generatePlaceHolderReplacedContetInputStream(inputStream), url);
    }

    /**
     * XML for the next reload; null until set or first fetched from ConfigPool, and kept after
     * placeholder replacement.
     */
    private String log4j2XmlContent = null;

    public String getLatestLog4j2XmlContent() {
        ConfigPool pool = ConfigPool.getInstance();
        String xml =  pool.getLog4j2Xml();
        return xml;
    }

    public void setLog4jXmlContent(String log4j2XmlContent) {
        this.log4j2XmlContent = log4j2XmlContent;
    }

    /**
     * Once fetched, the content is cached, so later reloads reuse it and ask ConfigPool again only
     * after setLog4jXmlContent sets it back to null.
     */
    private String getLog4jXmlContent() {
        if (this.log4j2XmlContent == null) {
            this.log4j2XmlContent = this.getLatestLog4j2XmlContent();
        }

        // Replacing again on later calls changes nothing, since already replaced text has no
        // placeholder left to match.
        this.log4j2XmlContent = replacePlaceHolder(this.log4j2XmlContent);

        return this.log4j2XmlContent;
    }

    @Override
    public ConfigurationSource resetInputStream() throws IOException {
        String xml = this.getLog4jXmlContent();
        // No layered log4j2.xml: the configuration's own file is read again, as log4j2 reloads it;
        // without one, null tells log4j2 to keep the configuration in force.
        if (xml == null && this.getFile() != null) {
            xml = FileUtils.readFileToString(this.getFile(), StandardCharsets.UTF_8);
        }
        if (xml == null) {
            return null;
        }
        // The XML is turned back into a buffered UTF-8 byte stream, matching how the constructors
        // read it.
        byte[] byteArray = xml.getBytes(StandardCharsets.UTF_8);
        InputStream inputStream = new ByteArrayInputStream(byteArray);
        InputStream bufferedInputStream = new BufferedInputStream(inputStream);

        // Reloads read the ConfigPool XML, not the original file; the file is kept so that log4j2
        // goes on watching it (monitorInterval) after this reload too.
        ConfigurationSource dapConfigurationSource = (this.getFile() != null)
                ? new DWLog4jConfigurationSource(bufferedInputStream, this.getFile())
                : new DWLog4jConfigurationSource(bufferedInputStream);

        return dapConfigurationSource;
    }

    private static String replacePlaceHolder(String sourceContent) {

        if (sourceContent == null) {
            return null;
        }

        // Each placeholder that is replaced prints one warning to standard output, naming the
        // default used.
        if(sourceContent.contains("@logFileReservedDay@")){
            sourceContent = sourceContent.replace("@logFileReservedDay@", DEFAULT_LOG_FILE_RESERVED_DAY);
            System.out.println(String.format("Warning! using default logFileReservedDay (%s), please check config center or platform/conf/log4j2.xml", DEFAULT_LOG_FILE_RESERVED_DAY));
        }
        if(sourceContent.contains("@logLevel@")){
            sourceContent = sourceContent.replace("@logLevel@", DEFAULT_LOG_LEVEL);
            System.out.println(String.format("Warning! using default logLevel (%s), please check config center or platform/conf/log4j2.xml", DEFAULT_LOG_LEVEL));
        }

        return sourceContent;
    }
    /**
     * Reads the whole stream into memory, so the returned stream no longer depends on the source;
     * an IOException becomes a RuntimeException, so the constructors that call this inside super
     * need not declare it.
     */
    private static InputStream generatePlaceHolderReplacedContetInputStream(InputStream sourceInputStream) {

        String content = "";

        try {
            content = IOUtils.toString(sourceInputStream, StandardCharsets.UTF_8);
            content = replacePlaceHolder(content);
            if(content==null){
                content="";
            }
            return IOUtils.toInputStream(content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
