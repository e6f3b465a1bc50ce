/*
 * Turns a successful login result into a JSON body holding the original data and a generated
 * token. A DWTokenBean is used as is, and a DWLoginResult is converted into one from its profile
 * and result; any other value goes to the next handler. The token's subject holds the profile as
 * JSON, and its expiration is the issue time plus serverTokenExpiredTime milliseconds. The body is
 * wrapped in the standard envelope before Gson serializes it.
 */
package com.drarenor.gateway.result;

import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.service.DWLoginResult;
import com.drarenor.app.service.DWTokenBean;
import com.drarenor.gateway.token.JwtTokenBean;
import com.drarenor.gateway.token.TokenService;
import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class DWLoginResultHandler extends DWResultHandler {

    private Gson gson = new Gson();

    @Autowired
    private TokenService tokenService;
    /**
     * Defaults to 600000 ms, which is ten minutes. It is kept as a string and parsed on each
     * login, so a bad value only fails when a token is built.
     */
    private String serverTokenExpiredTime = "600000";

    // 產出TokenService需要的時間
    @Value("${serverTokenExpiredTime:600000}")
    public void setServerTokenExpiredTime(String serverTokenExpiredTime) {
        this.serverTokenExpiredTime = serverTokenExpiredTime;
    }

    @Override
    public Object process(Object result) throws Exception {
        DWTokenBean<?> tokenBean = null;

        // 登入成功 將token回應給前端使用者
        if (result instanceof DWTokenBean) {
            tokenBean = (DWTokenBean) result;
        } else if (result instanceof DWLoginResult) {
            DWLoginResult <Object> loginResult = (DWLoginResult) result;
            tokenBean = new DWTokenBean<Object>(loginResult.getProfile(), loginResult.getResult());
        } else {
            return super.process(result);
        }

        return this.convertToJSONString(tokenBean);
    }

    private String convertToJSONString(DWTokenBean<?> tokenBean) throws Exception{

        Map<String, Object> profile = tokenBean.getProfile();
        Object result = tokenBean.getResult();
        JwtTokenBean<Object> jwtTokenBean = new JwtTokenBean<Object>(profile, result);

        JSONObject subject = new JSONObject();
        subject.put("profile", new JSONObject(profile));
        jwtTokenBean.setSubject(subject.toString());

        Long tokenExpiredMillis = null;
        try {
            tokenExpiredMillis = Long.parseLong(serverTokenExpiredTime);
            Date issuedAt = jwtTokenBean.getIssuedAt();
            long issuedAtMillis = issuedAt.getTime();
            // Example: a token issued at 1000 ms with the default 600000 expires at 601000 ms.
            long expiredMillis = issuedAtMillis + tokenExpiredMillis;
            Date expiration = new Date(expiredMillis);
            jwtTokenBean.setExpiration(expiration);
        } catch (NumberFormatException e) {
            // A non-numeric setting is reported as a DWException that names the offending value.
            throw new DWException("serverTokenExpiredTime format exception, value is " + serverTokenExpiredTime);
        }

        // generateToken reads the bean after its subject and expiration have been set, so those
        // steps come first.
        String token = tokenService.generateToken(jwtTokenBean);
        Map<String, Object> loginContent = new HashMap<>();
        loginContent.put("data", result);
        loginContent.put("token", token);
        // The envelope stores this map as its response, so clients find data and token under
        // response.
        Object standardResult = DWServiceStandardResult.create(loginContent);
        return this.gson.toJson(standardResult);

    }


}
