/*
 * Holds one thread's security state for a request: flags for whether the token, user and app were
 * verified, the app token, a profile map and a suspend switch. Callers get the current thread's
 * instance through getSecurityContext, which creates one when none is set, or replace it with
 * setSecurityContext. The incoming filter rebuilds it from a header, and the outgoing HTTP
 * interceptor writes it into one. Work run on another thread sees a different context unless the
 * object is handed over, and deepClone gives an independent copy for that.
 */
package com.drarenor.gateway.service.permission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * 安全上下文
 * */
public class DWSecurityContext implements Serializable {

    /**
     * use {@link DWSecurityContext#getSecurityContext()} method.
     * */
    DWSecurityContext(){

    }

    /**
     * Static, so it is not part of the serialized form; each thread sees only the instance it set
     * or created.
     */
    private static ThreadLocal<DWSecurityContext> currentSecurityContext = new ThreadLocal<DWSecurityContext>();

    /**
     * token是否被验证过
     * */
    private boolean tokenVerified;

    /**
     * 用户是否被验证过
     * */
    private boolean userVerified;

    /**
     * 应用是否被验证过
     * */
    private boolean appVerified;

    private String appToken;



    /**
     * 身份信息
     * */
    private Map<String,Object> profile;

    /**
     * 获取当前安全容器
     * return 当前安全上下文容器
     * */
    public static DWSecurityContext getSecurityContext(){
        // When no context is set, an empty one is created and stored, so this never returns null.
        DWSecurityContext securityContext = currentSecurityContext.get();
        if(null == securityContext){
            securityContext = new DWSecurityContext();
            currentSecurityContext.set(securityContext);
        }
        return securityContext;
    }

    /**
     * 移除安全上下文
     * */
    public void remove(){
        // Clears the calling thread's slot whichever instance it is called on; the next
        // getSecurityContext on this thread returns a new empty context.
        currentSecurityContext.remove();
    }

    /**
     * 设置当前安全容器
     * @param securityContext 安全上下文
     * */
    public static void setSecurityContext(DWSecurityContext securityContext){
        currentSecurityContext.set(securityContext);
    }

    /**
     * 设置Token已得到验证
     * */
    public void setTokenVerified(){
        this.tokenVerified = true;
    }

    /**
     * 设置用户已得到验证
     * */
    public void setUserVerified(){
        this.userVerified = true;
    }

    /**
     * 设置应用已得到验证
     * */
    public void setAppVerified(){
        this.appVerified = true;
    }

    /**
     * 设置身份
     * @param profile 身份
     * */
    public void setProfile(Map<String,Object> profile){
        this.profile = profile;
    }

    /**
     * 设置当前应用Token
     * */
    public void setAppToken(String appToken){
        this.appToken = appToken;
    }

    /**
     * 获取Token是否被验证过
     * */
    public boolean isTokenVerified() {
        return tokenVerified;
    }

    /**
     * 获取用户是否被验证过
     * */
    public boolean isUserVerified() {
        return userVerified;
    }

    /**
     * 获取应用是否被验证过
     * */
    public boolean isAppVerified() {
        return appVerified;
    }

    /**
     * 获取当前应用的Token
     * */
    public String getAppToken() {
        return appToken;
    }

    /**
     * 获取当前身份信息
     * */
    public Map<String, Object> getProfile() {
        return profile;
    }

    /**
     * When true, the outgoing interceptor adds no security-token header; resume sets it back to
     * false.
     */
    private boolean suspend = false;

    public boolean isSuspend() {
        return suspend;
    }

    public void suspend(){
        this.suspend = true;
    }

    public void resume(){
        this.suspend = false;
    }

    /**
     * Copies by writing this object to an in-memory byte stream with Java serialization and
     * reading it back, so every value in the profile map must itself be serializable or
     * writeObject throws.
     */
    public DWSecurityContext deepClone() throws Exception{
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ObjectOutputStream objOutput = new ObjectOutputStream(output);
        objOutput.writeObject(this);
        ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
        ObjectInputStream objInput = new ObjectInputStream(input);
        return (DWSecurityContext) objInput.readObject();
    }

}
