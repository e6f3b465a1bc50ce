/*
 * Contract that the permission filter uses to map a request to its handler Method and to read auth
 * values. Callers fetch the implementation by BEAN_NAME.
 */
package com.obnenia.component.service.permission.api;

import java.lang.reflect.Method;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 取得當前請求相關資訊（對應的Method與token等）
 * 請確保實作類別在<code>ApplicationContext</code>中的名稱為{@link #BEAN_NAME}
 */
public interface ServicePermissionRequestContextProvider {

    String BEAN_NAME = "servicePermissionRequestContextProvider";

    /**
     * Header name for the caller's token, read by the filter when it builds the subscription
     * check.
     */
    String ORIGIN_TOEKN = "token";

    /**
     * 取得當前request對應的Method物件
     */
    Method getRequestMethod(HttpServletRequest req);

    /**
     * 回傳request header跟securityContext中的authSecretKey
     */
    String getAuthSecretKey();

    /**
     * 回傳request header跟securityContext中的iamUserToken
     */
    String getIamUserToken();

}
