/*
 * Apache HttpClient request interceptor that forwards the current thread's security context on
 * outgoing calls as an encrypted security-token header, unless the context is suspended. If
 * building the token fails, the error is logged and the request goes out without the header.
 */
package com.drarenor.gateway.service.permission;

import com.drarenor.gateway.service.permission.util.DWSecurityTokenUtil;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class DWSecurityInterceptor implements HttpRequestInterceptor {

    private static final Log log = LogFactory.getLog(DWSecurityInterceptor.class);

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
        if(securityContext.isSuspend())
            return;
        try {
            // Each call builds a new token with a fresh ten-minute expiry.
            String securityToken = DWSecurityTokenUtil.generateSecurityToken(securityContext);
            request.addHeader(DWSecurityContextInitFilter.KEY_SECURITY_TOKEN, securityToken);
        } catch (Exception e) {
            log.error("create security-token error: "+e.getMessage(), e);
        }
    }
}
