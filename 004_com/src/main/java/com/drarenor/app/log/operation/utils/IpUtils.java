package com.drarenor.app.log.operation.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class IpUtils {

    private static final Log log_ = LogFactory.getLog(IpUtils.class);

    /**
     * Read once when the class loads, so a later change to the log level does not affect these
     * debug messages.
     */
    private static final boolean isDebugEnabled = log_.isDebugEnabled();

    // 检索这些key
    private static final List<String> headersPattern = Arrays.asList("x-forwarded-for",
                                                                "proxy-client-ip",
                                                                "wl-proxy-client-ip",
                                                                "http_x_forwarded_for",
                                                                "http_x_forwarded",
                                                                "http_x_cluster_client_ip",
                                                                "http_client_ip",
                                                                "http_forwarded_for",
                                                                "http_forwarded",
                                                                "http_via",
                                                                "remote_addr");

    /**
     * 取得請求的Client IP
     * @return ip string
     */
    public static String getRequestIpAddr() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if(requestAttributes == null){
            return "0.0.0.0";
        }
        // Assumes the attributes are servlet-based; any other RequestAttributes implementation
        // causes a ClassCastException.
        HttpServletRequest request = ((ServletRequestAttributes)requestAttributes).getRequest();
        return getRequestIpAddr(request);
    }

    /**
     * 由request中取得客户端IP
     * @param request
     */
    public static String getRequestIpAddr(HttpServletRequest request) {
        if (request == null)
        {
            if (isDebugEnabled)
            {
                log_.debug("[IpUtils.getRequestIpAddr] request=null");
            }
            return "unknown";
        }

        // The header loop returns directly on success, so this stays empty whenever the
        // remote-address fallback below is reached.
        String ip = "";
        // 塞Client之HttpHeaderName
        List httpHeaderNames = Collections.list(request.getHeaderNames()).stream()
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toList()); // http header attributes list

        // if common elements exists
        if (!Collections.disjoint(headersPattern, httpHeaderNames)) {
            // 可取得成功
            String headerIp = "";
            // List order sets priority: with both x-forwarded-for and proxy-client-ip present,
            // x-forwarded-for wins. The value is returned unchanged, so a forwarded chain such as
            // "a, b" comes back whole.
            for (String header : headersPattern) {
                headerIp = request.getHeader(header);
                // Empty values and "unknown" in any letter case are skipped, and the next header
                // name is tried.
                if (headerIp != null && headerIp.length() != 0 && !"unknown".equalsIgnoreCase(headerIp)) {
                    if (isDebugEnabled) {
                        log_.debug("[IpUtils] clientIp:headerIp=" + headerIp);
                    }
                    return headerIp;
                }
            }

        } else {
            // not common elements exist
            if (isDebugEnabled) {
                log_.debug("[IpUtils] clientIp: did not matched any header-list, trying request.getRemoteAddr()");
            }
        }

        // 未从header取得时改用remoteAddr
        if (StringUtils.isEmpty(ip)) {
            // Reached when no listed header exists or every listed header was empty or "unknown".
            ip = request.getRemoteAddr();
            if (isDebugEnabled) {
                log_.debug(String.format("[IpUtils] clientIp:request.getRemoteAddr=%s", ip));
            }
            // if it was local developing mode.
            ip = "0:0:0:0:0:0:0:1".equals(ip) ? "127.0.0.1" : ip;
        }
        return ip;
    }
}
