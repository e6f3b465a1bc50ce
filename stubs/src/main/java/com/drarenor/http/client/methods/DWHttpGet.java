// Stand-in for the maker's DW HTTP client library (com.drarenor.http): an HTTP GET request.
package com.drarenor.http.client.methods;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

public class DWHttpGet extends HttpGet {

    public DWHttpGet(URI uri) {
        super(uri);
    }
}
