// Stand-in for the maker's DMC (document management center) client library (com.drarenor.dap.middleware.dmc): a share link of a stored file.
package com.drarenor.dap.middleware.dmc.model;

public class ShareInfo {

    private String url;

    public String getUrl() { return url; }
}
