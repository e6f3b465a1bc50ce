// Stand-in for the maker's DW HTTP client library (com.drarenor.http): an HTTP PUT request.
package com.drarenor.http.client.methods;

import java.net.URI;

import org.apache.http.client.methods.HttpPut;

public class DWHttpPut extends HttpPut {

    public DWHttpPut(URI uri) {
        super(uri);
    }
}
