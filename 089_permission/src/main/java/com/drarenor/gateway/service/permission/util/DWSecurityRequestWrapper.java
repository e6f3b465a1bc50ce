/*
 * Adds no behaviour to DWRequestWrapper; wrapping an existing DWRequestWrapper shares its body
 * bytes instead of reading the stream again.
 */
package com.drarenor.gateway.service.permission.util;

import com.drarenor.gateway.http.DWRequestWrapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

/**
 * 权限验证读取请求内容(body)与参数用的请求包装, 读取后请求内容仍可再读
 */
public class DWSecurityRequestWrapper extends DWRequestWrapper {

    public DWSecurityRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
    }
}
