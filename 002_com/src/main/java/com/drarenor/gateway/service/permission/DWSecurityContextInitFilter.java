/*
 * Resets the security context at the start of every request and then tries to rebuild it from the
 * security-token header. When the header is present and not blank, the token is parsed, and its
 * context and that context's profile are installed before the request goes on. A parse or restore
 * error is only logged, and the request continues with whatever context remains.
 */
package com.drarenor.gateway.service.permission;

import com.drarenor.gateway.service.permission.util.DWSecurityTokenUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWSecurityContextInitFilter implements Filter {

    private static final Log log = LogFactory.getLog(DWSecurityContextInitFilter.class);

    public static final String KEY_SECURITY_TOKEN = "security-token";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;

        //每次開始呼叫前，先移除Security Context
        DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
        // Clearing first means that a request without a usable token never sees values left in the
        // context by an earlier request.
        securityContext.remove();

        //從Request Header取得Security Token資料
        String securityToken = req.getHeader(KEY_SECURITY_TOKEN);

        //從Security Token還原安全上下文
        if(null!=securityToken && !securityToken.trim().isEmpty()) {
            try {
                // 還原的安全上下文
                DWSecurityToken securityTokenBean = DWSecurityTokenUtil.parseSecurityToken(securityToken);
                DWSecurityContext context = securityTokenBean.getContext();
                DWSecurityContext.setSecurityContext(context);
                log.debug("還原安全上下文。" + context.toString());

                //將Profile資料放回安全上下文
                Map<String, Object> profile = context.getProfile();
                // The profile is read from the restored context and set again on the context the
                // static getter now returns.
                DWSecurityContext.getSecurityContext().setProfile(profile);
            }catch (Exception e){
                // Every exception is caught here, so a malformed token never blocks the request.
                log.warn("還原安全上下文時出錯, 使用平台默認安全上下文", e);

            }
        }

        // The chain runs in every case, whether or not a context was restored.
        chain.doFilter(request,response);
    }

}
