// Stand-in for the maker's DW HTTP client library (com.drarenor.http): API information. The maker's version reads it from the
// metadata center (mdcUrl); this stand-in contacts no server and tells an EAI call by the request
// itself: a "digi-service" header or a path ending in "/eai".
package com.drarenor.http.client.config.apollo;

import com.drarenor.http.client.config.DWHttpAPIInfoProvider;

import java.net.URI;

import org.apache.http.HttpRequest;

public class DWApolloHttpAPIInfoProvider implements DWHttpAPIInfoProvider {

    public DWApolloHttpAPIInfoProvider(String mdcUrl) {
    }

    @Override
    public boolean isEaiApi(HttpRequest request) {
        if (request.containsHeader("digi-service")) {
            return true;
        }
        String path = URI.create(request.getRequestLine().getUri()).getPath();
        return path != null && path.endsWith("/eai");
    }
}
