/*
 * Builds the IAM call headers from the current service request. The user token, app token and
 * routerKey come from DWServiceContext's request headers, gaps are filled from fallbacks, and the
 * current locale is added as Accept-Language.
 */
package com.drarenor.app.cloud.resources.component.emc;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.service.DWServiceContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;

public class DWHttpHeaderUtils
{
    
    public static Map<String, String> getIamRequestHeaders()
    {
        Locale locale = LocaleContextHolder.getLocale();
        // Each header value is cast to String, so the stored values are expected to be Strings or
        // null.
        Map<String, Object> requestHeaderMap = DWServiceContext.getContext().getRequestHeader();
        String userToken = (String)requestHeaderMap.get("digi-middleware-auth-user");
        String appToken = (String)requestHeaderMap.get("digi-middleware-auth-app");
        String routerKey = (String)requestHeaderMap.get("routerKey");
        if (StringUtils.isEmpty(userToken))
        {
            // Falls back to the plain "token" header; if both are missing, the map carries a null
            // user token.
            userToken = (String)requestHeaderMap.get("token");
        }
        
        if (StringUtils.isEmpty(appToken))
        {
            // The app token falls back to the iamApToken configuration property.
            appToken = DWApplicationConfigUtils.getProperty("iamApToken");
        }
        
        Map<String, String> iamHeaders = new HashMap<>();
        iamHeaders.put("digi-middleware-auth-user", userToken);
        iamHeaders.put("digi-middleware-auth-app", appToken);
        // toLanguageTag yields e.g. "zh-TW" for Locale.TRADITIONAL_CHINESE.
        iamHeaders.put("Accept-Language", locale.toLanguageTag());
        if (StringUtils.hasText(routerKey))
        {
            // routerKey is forwarded only when it contains non-whitespace text.
            iamHeaders.put("routerKey", routerKey);
        }

        return iamHeaders;
    }
}
