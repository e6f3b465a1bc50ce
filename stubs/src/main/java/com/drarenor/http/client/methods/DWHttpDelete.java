// Stand-in for the maker's DW HTTP client library (com.drarenor.http): an HTTP DELETE request.
package com.drarenor.http.client.methods;

import java.net.URI;

import org.apache.http.client.methods.HttpDelete;

public class DWHttpDelete extends HttpDelete {

    public DWHttpDelete(URI uri) {
        super(uri);
    }
}
