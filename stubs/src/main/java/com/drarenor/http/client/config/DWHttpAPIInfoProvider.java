// Stand-in for the maker's DW HTTP client library (com.drarenor.http): tells what kind of API a request calls.
package com.drarenor.http.client.config;

import org.apache.http.HttpRequest;

public interface DWHttpAPIInfoProvider {

    boolean isEaiApi(HttpRequest request);
}
