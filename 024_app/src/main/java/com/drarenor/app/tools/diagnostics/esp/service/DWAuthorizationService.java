/*
 * Guards the diagnostics APIs: verifyToken takes a token, or falls back to the current request's
 * "token" header when the token is null or empty. It verifies the token through the gateway
 * TokenService, then rejects any caller whose service-context tenantId differs from the single
 * fixed tenant.
 */
package com.drarenor.app.tools.diagnostics.esp.service;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.token.TokenService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class DWAuthorizationService {
    @Autowired
    private TokenService tokenService;

    public void verifyToken(String token) throws Exception{

        if(token==null||token.isEmpty()){
            // Spring throws IllegalStateException when no request is bound to the thread, so an
            // empty token outside a web request fails here.
            RequestAttributes requestAttributes =  RequestContextHolder.currentRequestAttributes();
            HttpServletRequest request = ((ServletRequestAttributes)requestAttributes).getRequest();
            token = request.getHeader("token");
        }

        // The token is verified before the tenant is checked, and any verification failure ends
        // the call before that check.
        this.tokenService.verifyIamToken(token);
        //僅允許指定租戶使用
        if(!"99990000".equals(DWServiceContext.getContext().getProfile().get("tenantId"))){
            throw new Exception("This API is not allow none Northwind user to use!");
        }
    }
}
