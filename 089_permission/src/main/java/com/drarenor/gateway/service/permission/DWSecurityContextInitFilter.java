/*
 * Servlet filter that resets the per-thread security context at the start of each request. When
 * the injected config enables the trust chain, it restores the context from an encrypted
 * security-token header before the request goes on. A valid unexpired token replaces the whole
 * context, and an expired one contributes only its profile. A token that cannot be parsed is
 * logged and ignored, which leaves the fresh empty context. The chain always continues; this
 * filter rejects no request.
 */
package com.drarenor.gateway.service.permission;

import com.drarenor.gateway.service.permission.config.DWServicePermissionConfig;
import com.drarenor.gateway.service.permission.pojo.DWSecurityToken;
import com.drarenor.gateway.service.permission.util.DWSecurityTokenUtil;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * 安全上下文初始化过滤器</br>
 * 
 * */
public class DWSecurityContextInitFilter implements Filter{

    private static final Log log = LogFactory.getLog(DWSecurityContextInitFilter.class);

    /**
     * Header name shared with the outgoing interceptor, which writes it on calls that this filter
     * later reads.
     */
    public static final String KEY_SECURITY_TOKEN = "security-token";
    public static final String KEY_USER_TOKEN = "token";
    public static final String KEY_APP_TOKEN = "digi-middleware-auth-app";

    @Autowired
    @Qualifier("dw-service-permission-config")
    DWServicePermissionConfig servicePermissionConfig;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
        DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
        // Drops whatever a pooled thread kept from its previous request; the next
        // getSecurityContext call creates a fresh context.
        securityContext.remove();
        String securityToken = req.getHeader(KEY_SECURITY_TOKEN);
        boolean openTrustChain = servicePermissionConfig.isOpenTrustChain();
        if(openTrustChain && null != securityToken && !securityToken.trim().isEmpty()){
            //securityToken非空时,使用之进行恢复容器
            try {
                DWSecurityToken securityTokenBean = DWSecurityTokenUtil.parseSecurityToken(securityToken);
                DWSecurityContext context = securityTokenBean.getContext();
                // The expiry is in epoch milliseconds, set by the token util to the creation time
                // plus ten minutes.
                Instant expirationTime = Instant.ofEpochMilli(securityTokenBean.getExpirationTime());
                if(expirationTime.isBefore(Instant.now())){
                    // securityToken已经过期时,仅沿用其中的用户信息
                    Map<String, Object> profile = context.getProfile();
                    // After the remove above, this call creates a new empty context, so the
                    // verification flags and app token carried in the expired token are discarded.
                    DWSecurityContext.getSecurityContext().setProfile(profile);
                }else{
                    // 使用securityToken进行容器恢复
                    DWSecurityContext.setSecurityContext(context);
                }
            } catch (Exception e) {
                // 如果解析出错,则使用默认的安全上下文
                log.warn(String.format("使用[%s]還原安全上下文時出錯, 使用平台默認安全上下文", securityToken), e);
            }
        }
        chain.doFilter(request, response);
    }
}
