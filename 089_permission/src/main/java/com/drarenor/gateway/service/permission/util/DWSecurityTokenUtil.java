/*
 * Converts a security context to and from the encrypted security-token string. Generation stamps a
 * ten-minute expiry, serializes the token to JSON with the shared Gson instance and AES-encrypts
 * it, and parsing reverses those steps. The user and tenant sid entries of the profile travel as
 * strings and are turned back into longs on parse, so their exact digits pass through JSON.
 */
package com.drarenor.gateway.service.permission.util;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.gateway.service.permission.DWSecurityContext;
import com.drarenor.gateway.service.permission.pojo.DWSecurityToken;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

public final class DWSecurityTokenUtil {

    /**
     * security token的生效时间为10分钟
     */
    static final long EFFECTIVE_TIME = 1000L * 60 * 10;
    /**
     * Profile keys whose values get the string-to-long treatment; other profile entries are
     * serialized without conversion.
     */
    static final String KEY_USER_SID = "userSid";
    static final String KEY_TENANT_SID = "tenantSid";

    DWSecurityTokenUtil(){
    }

    /**
     * 根据security context对象创建security token
     * @param context security context对象
     * @return 根据传入security context对象创建的security token
     */
    public static String generateSecurityToken(DWSecurityContext context) throws Exception {
        DWSecurityToken securityToken = new DWSecurityToken();
        Map<String, Object> profile = context.getProfile();
        Object userSid = null;
        Object tenantSid = null;
        //如果用户信息存在,则暂时将sid转为字符串再序列化,完成后还原
        if(Objects.nonNull(profile)) {
            if(Objects.nonNull(profile.get(KEY_USER_SID))) {
                userSid = profile.get(KEY_USER_SID);
                // This changes the live context's own profile map in place; for example, a userSid
                // of 42L becomes "42" here and is put back as 42L after encryption.
                profile.put(KEY_USER_SID, Objects.toString(userSid));
            }
            if(Objects.nonNull(profile.get(KEY_TENANT_SID))) {
                tenantSid = profile.get(KEY_TENANT_SID);
                profile.put(KEY_TENANT_SID, Objects.toString(tenantSid));
            }
        }
        securityToken.setContext(context);
        // The expiry is the creation time in epoch milliseconds plus 600000, which the filter
        // compares with the current time.
        securityToken.setExpirationTime(Instant.now().toEpochMilli() + EFFECTIVE_TIME);
        String result = AESUtil.encrypt(DWGsonProvider.getGson().toJson(securityToken));
        if(Objects.nonNull(profile)) {
            if(Objects.nonNull(userSid))
                profile.put(KEY_USER_SID, userSid);
            if(Objects.nonNull(tenantSid))
                profile.put(KEY_TENANT_SID, tenantSid);
        }
        return result;
    }

    /**
     * 解析根据当前类的方法创建的security token，解析失败时抛出DWRuntimeException
     * @param securityToken 根据当前类的方法创建的security token
     * @return 解析后的security token
     */
    public static DWSecurityToken parseSecurityToken(String securityToken) throws Exception {
        try {
            String decryptToken = AESUtil.decrypt(securityToken);
            DWSecurityToken token = DWGsonProvider.getGson().fromJson(decryptToken, DWSecurityToken.class);
            DWSecurityContext context = token.getContext();
            Map<String, Object> profile = context.getProfile();
            //如果用户信息存在,则将sid还原为long类型
            if(Objects.nonNull(profile)) {
                if(Objects.nonNull(profile.get(KEY_USER_SID)))
                    profile.put(KEY_USER_SID, Long.parseLong(Objects.toString(profile.get(KEY_USER_SID))));
                if(Objects.nonNull(profile.get(KEY_TENANT_SID)))
                    profile.put(KEY_TENANT_SID, Long.parseLong(Objects.toString(profile.get(KEY_TENANT_SID))));
            }
            return token;
        }catch (Exception e){
            // Every failure, whether in decryption, JSON parsing or sid conversion, is replaced by
            // this one exception, and the cause is not attached.
            throw new DWRuntimeException("无效的security-token！！");
        }
    }

}
