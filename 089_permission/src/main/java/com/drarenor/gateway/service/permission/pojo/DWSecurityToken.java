/*
 * Serializable pair of a security context and its expiry. The token util turns it into JSON and
 * encrypts it, and the filter decrypts it to decide whether to restore the context.
 */
package com.drarenor.gateway.service.permission.pojo;

import com.drarenor.gateway.service.permission.DWSecurityContext;

import java.io.Serializable;

/**
 * 安全token对象
 **/
public class DWSecurityToken implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 时效时间
     */
    private long expirationTime;
    /**
     * 安全context
     */
    private DWSecurityContext context;

    public long getExpirationTime() {

        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {

        this.expirationTime = expirationTime;
    }

    public DWSecurityContext getContext() {

        return context;
    }

    public void setContext(DWSecurityContext context) {

        this.context = context;
    }

}
