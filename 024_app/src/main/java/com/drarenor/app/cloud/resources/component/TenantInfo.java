/*
 * Holds one tenant record, which queryTenantInfo fills from IAM JSON through Gson: id, sid, name,
 * team id and a set of apps. The app set is copied when set and handed out read-only, and
 * getAPPIdList builds a new set of ids on each call. Static members map a numeric type to a
 * display name and hold the team id values that checkIsv compares against.
 */
package com.drarenor.app.cloud.resources.component;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TenantInfo {
    private String id;
    private String sid;
    private String name;
    private String teamId;//isv標記
    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    private Set<APPInfo> appInfos = new HashSet<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Read-only view of the live set: callers see later setAPPList replacements only if they fetch
     * again, and cannot add or remove apps.
     */
    public Set<APPInfo> getAPPList() {
        return Collections.unmodifiableSet(appInfos);
    }

    public Set<String> getAPPIdList() {
        return appInfos.stream().map(a -> a.getId()).collect(Collectors.toSet());
    }

    /**
     * Copies the argument, so later changes to it do not reach this tenant; a null argument throws
     * NullPointerException.
     */
    public void setAPPList(Set<APPInfo> appList) {
        appInfos = new HashSet<>(appList);
    }

    /**
     * 從typeMap取type對照的值
     * @param type
     * @return typeName
     */
    public static String getTypeNmae(int type){
        // Returns null for any type outside 1 to 4.
        return typeMap.get(type);
    }

    //型別對應的名稱
    public static Map<Integer, String> typeMap = new HashMap<>();

    static {
        typeMap.put(1, "内部ISV");
        typeMap.put(2, "外部ISV");
        typeMap.put(3, "企业内部开发");
        typeMap.put(4, "开发伙伴");
    }

    /**
     * The argument must be non-null; a tenant with no team id returns false. Pass EXTERNAL_ISV or
     * INTERNAL_ISV.
     */
    public boolean checkIsv(String isvType){
        return isvType.equals(this.getTeamId());
    }
    /**
     * teamId對照type內部外部ISV
     */
    public static final String EXTERNAL_ISV="2";//外部ISV
    public static final String INTERNAL_ISV="1";//內部ISV

}
