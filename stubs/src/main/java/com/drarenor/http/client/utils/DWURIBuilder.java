// Stand-in for the maker's DW HTTP client library (com.drarenor.http): builds a URI from a service
// name and a path (the base URL comes from DWAppUriUtils) or from a whole URL.
package com.drarenor.http.client.utils;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;

public class DWURIBuilder {

    private final URIBuilder builder;

    private DWURIBuilder(String url) throws URISyntaxException {
        this.builder = new URIBuilder(url);
    }

    public static DWURIBuilder create(String url) throws URISyntaxException {
        return new DWURIBuilder(url);
    }

    public static DWURIBuilder create(String serviceName, String path) throws URISyntaxException {
        String base = DWAppUriUtils.getUri(serviceName);
        return new DWURIBuilder(base + (path.startsWith("/") ? path : "/" + path));
    }

    public DWURIBuilder addParameter(String name, Object value) {
        builder.addParameter(name, value == null ? null : value.toString());
        return this;
    }

    public URI build() throws URISyntaxException {
        return builder.build();
    }
}
