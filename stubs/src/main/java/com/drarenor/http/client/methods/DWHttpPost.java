// Stand-in for the maker's DW HTTP client library (com.drarenor.http): an HTTP POST request.
package com.drarenor.http.client.methods;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

public class DWHttpPost extends HttpPost {

    public DWHttpPost(URI uri) {
        super(uri);
    }
}
