/*
 * Parses the current request's Cookie header into a name-to-value map used as routing conditions,
 * then adds routerKey from the profile's tenantSid when the cookies lack it and the sid is
 * non-empty.
 */
package com.drarenor.app.persistconn;

import com.drarenor.app.service.DWServiceContext;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>route condition built from the request cookies; routerKey falls back to the profile's tenantSid</p>
 *
 */
public class RouteCondition {

    private Map<String,String> map = new HashMap<>();

    public RouteCondition(){
        Map<String, Object> requestHeader = DWServiceContext.getContext().getRequestHeader();
        if(requestHeader.containsKey("Cookie") || requestHeader.containsKey("cookie")){
            // When both spellings are present the Cookie key wins; otherwise the lowercase entry
            // is used.
            String cookieFromHeader = String.valueOf(requestHeader.getOrDefault("Cookie", requestHeader.get("cookie")));
            String[] cookies = cookieFromHeader.split(";");
            for (String cookie : cookies) {
                // Limit 2 keeps any later '=' in the value, so "a=b=c" gives name a and value b=c;
                // parts without '=' are skipped, and a repeated name keeps its last value.
                String[] cookieParts = cookie.split("=", 2);
                if (cookieParts.length < 2) {
                    continue;
                }
                String name = cookieParts[0].trim();
                String value = cookieParts[1].trim();
                this.map.put(name, value);
            }
        }

        // no routerKey cookie: use tenantSid from the profile
        if (!this.map.containsKey("routerKey")) {
            Map<String, Object> profile = DWServiceContext.getContext().getProfile();
            if (profile != null) {
                String tenantSid = String.valueOf(profile.getOrDefault("tenantSid", ""));
                if(!tenantSid.isEmpty()){
                    this.map.put("routerKey", tenantSid);
                }
            }
        }
    }

    public String get(String key) {
        return this.map.get(key);
    }

    public void set(String key, String value){
        this.map.put(key, value);
    }

    /**
     * Returns the live map, so a caller's changes show up in get; setCondition replaces it
     * wholesale.
     */
    public Map<String, String> getCondition(){ return this.map; }
    public void setCondition(Map<String,String> map){
        this.map = map;
    }

}
