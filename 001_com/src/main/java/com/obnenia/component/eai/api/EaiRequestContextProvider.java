package com.obnenia.component.eai.api;

import java.util.Map;

/**
 * Request-scoped values that DWEAI copies into outgoing headers. Each getter taking a String
 * receives that String as its argument. DWEAI passes "" for the request id, then passes the id it
 * got back to get the parent request id.
 */
public interface EaiRequestContextProvider {
    public static final String BEAN_NAME = "eaiRequestContextProvider";

    public String getToken();

    public String getTenantId(String tenantId);

    public String getRequestHeaderDigiReqid(String digi_reqid);

    public String getRequestHeaderCallbackParentDigiReqid(String digi_reqid);

    public String getRequestHeaderCallbackServicenameurl(String digi_callback_servicenameurl);

    public String getRequestHeaderCallbackUrl(String digi_callback_url);

    public String getRequestHeaderCallbackLocalUrl(String digi_callback_localurl);

    /**
     * <pre>
     * 取回 webframework 的 HTTP request header(包含digi_reqid, digi_user, digi_trancode...)
     *
     * 備註: digim_capacity 暫不取回
     * </pre>
     *
     * @return webframework 的 HTTP request header
     */
    Map<String, Object> getRequestHeader();
}
