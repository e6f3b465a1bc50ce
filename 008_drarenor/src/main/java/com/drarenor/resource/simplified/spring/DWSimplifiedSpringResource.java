/*
 * Presents an in-memory XML string as a Spring classpath resource, so a bean definition reader can
 * parse configuration text that exists only as a string. The name is used only in the description
 * and for identity, and the text is returned as UTF-8 bytes each time a stream is requested.
 */
package com.drarenor.resource.simplified.spring;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.ClassPathResource;

public class DWSimplifiedSpringResource extends ClassPathResource {

    private String xmlName;
    private String xmlString;

    @Override
    public InputStream getInputStream() throws IOException {
        // Null or whitespace-only content is replaced by the empty string, so the reader gets an
        // empty stream instead of a NullPointerException.
        if( StringUtils.isBlank(xmlString) ) {
            xmlString = "";
        }
        byte[] byteArray = xmlString.getBytes(StandardCharsets.UTF_8);
        InputStream inputStream = new ByteArrayInputStream(byteArray);
        return inputStream;
    }

    @Override
    public String getDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append("resource [");
        builder.append(xmlName);
        builder.append(']');
        return builder.toString();
    }

    @Override
    public boolean equals(Object other) {
        if( this == other ) {
            return true;
        }
        if( !(other instanceof DWSimplifiedSpringResource) ) {
            return false;
        }
        DWSimplifiedSpringResource that = (DWSimplifiedSpringResource) other;
        // The superclass comparison adds ClassPathResource's own state, which here is the empty
        // path and the class loader.
        return Objects.equals(xmlName, that.xmlName) && Objects.equals(xmlString, that.xmlString) && super.equals(other);
    }

    @Override
    public int hashCode() {
        // Only the name is hashed; equal objects share a name, so this stays consistent with
        // equals.
        return Objects.hashCode(xmlName);
    }

    public DWSimplifiedSpringResource(String xmlName, String xmlString, ClassLoader classLoader) {
        // The classpath path is empty because content never comes from the class loader.
        super("", classLoader);

        this.xmlName = xmlName;
        this.xmlString = xmlString;
    }

}
