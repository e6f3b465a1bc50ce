// Stand-in for the maker's DW HTTP client library (com.drarenor.http): tells which app a host serves.
package com.drarenor.http.client;

import org.apache.http.HttpHost;

public interface DWHTTPHostAppIdMapper {

    /** The app id served at this host, or null when unknown. */
    String getAppId(HttpHost host);
}
