/*
 * Authenticator whose two verification methods only write a debug log line and return normally, so
 * every user and app service-permission check passes.
 */
package com.drarenor.gateway.service.permission.authentication;

import com.drarenor.gateway.service.permission.pojo.DWServicePermissionParam;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 默认的授权验证提供者</br>
 * 目前仅记录日志,不做实际验证
 * */
public class DWDefaultAuthenticator implements DWAuthenticator {

    private static final Log log = LogFactory.getLog(DWDefaultAuthenticator.class);

    @Override
    public void verifyUserServicePermission(DWServicePermissionParam servicePermissionParam) throws Exception {
        if(log.isDebugEnabled()){
            log.debug("驗證用戶服務權限");
        }
    }

    @Override
    public void verifyAppServicePermission(DWServicePermissionParam servicePermissionParam) throws Exception {
        if(log.isDebugEnabled()){
            log.debug("驗證應用服務權限");
        }
    }

    /**
     * Copies the user token, app token, app id, URL and method from the parameter into a new map
     * under fixed keys; null values stay as null entries, which HashMap allows.
     */
    private Map<String,Object> generateIamParams(DWServicePermissionParam param){
        Map<String,Object> params = new HashMap<>();
        params.put("userToken",param.getUserToken());
        params.put("appToken", param.getAppToken());
        params.put("appId", param.getAppId());
        params.put("url", param.getUrl());
        params.put("method", param.getMethod());
        return params;
    }

}
