/*
 * Supplies a user token, taken from the service context and otherwise from a static value set
 * through setToken, and an app token, taken from the IAM properties and otherwise from a request
 * header.
 */
package com.drarenor.app.persistconn;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.iam.IAMHttpRequester;

import org.apache.commons.lang3.StringUtils;

public class TokenProvider {

    private static String _token = "";

    public static String getToken() throws Exception {
        String token = DWServiceContext.getContext().getToken();
        if(!StringUtils.isBlank(token)){
            return token;
        }
        if(!StringUtils.isBlank(_token)){
            return _token;
        }

        return _token;
    }

    public static void setToken(String token){
        _token = token;
    }

    public static String getAppToken(){
        String appToken = IAMHttpRequester.getProperties().getAppToken();
        if(!StringUtils.isBlank(appToken)){
            return appToken;
        }

        //从header中取app token
        appToken = (String) DWServiceContext.getContext().getRequestHeader().getOrDefault("digi-middleware-auth-app", "");
        return appToken;
    }
}
