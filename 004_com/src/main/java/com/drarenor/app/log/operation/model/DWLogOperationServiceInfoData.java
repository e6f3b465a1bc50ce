/*
 * Collects service-level data for one logged call: tenant, trace and main log ids, user, module, a
 * free remark, the executed SQL entries and two maps. It is held per thread by
 * DWLogOperationContext, and DWLogOperationDataHelper.putSqlMap appends rows to sqlMap in the
 * order they arrive.
 */
package com.drarenor.app.log.operation.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DWLogOperationServiceInfoData {

    private Long tenantSid;

    private String traceId;

    private String opMainLogId;

    private List<DWLogOperationSqlCommandEntity> sqlInfo;

    private String createUserName;

    private String moduleName;

    /**
     * ConcurrentHashMap rejects null keys and values, so putting a null profile value or a null
     * SQL row throws NullPointerException.
     */
    private Map<String, Object> serviceProfile = new ConcurrentHashMap<>();

    /**
     * Keys are 1-based sequence numbers: putSqlMap uses the size plus one, so an empty map gets
     * key 1 and a map already holding two rows gets key 3.
     */
    private Map<Integer, Object> sqlMap = new ConcurrentHashMap<>();

    private String remark;

    public void setTenantSid(Long tenantSid) {
        this.tenantSid = tenantSid;
    }

    public String getTraceId() {
        return traceId;
    }

    public Long getTenantSid() {
        return tenantSid;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getOpMainLogId() {
        return opMainLogId;
    }

    public void setOpMainLogId(String opMainLogId) {
        this.opMainLogId = opMainLogId;
    }

    public List<DWLogOperationSqlCommandEntity> getSqlInfo() {
        return sqlInfo;
    }

    public void setSqlInfo(List<DWLogOperationSqlCommandEntity> sqlInfo) {
        this.sqlInfo = sqlInfo;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public Map<String, Object> getServiceProfile() {
        return serviceProfile;
    }

    /**
     * Must not receive null: toString calls serviceProfile.toString and sqlMap.toString directly
     * and would then throw NullPointerException; the same holds for setSqlMap.
     */
    public void setServiceProfile(Map<String, Object> serviceProfile) {
        this.serviceProfile = serviceProfile;
    }

    public Map<Integer, Object> getSqlMap() {
        return sqlMap;
    }

    public void setSqlMap(Map<Integer, Object> sqlMap) {
        this.sqlMap = sqlMap;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String toString() {
        return "DWLogOperationServiceInfoData{" +
                "tenantSid=" + tenantSid +
                ", traceId='" + traceId + '\'' +
                ", sqlInfo=" + sqlInfo +
                ", createUserName='" + createUserName + '\'' +
                ", moduleName='" + moduleName + '\'' +
                ", serviceProfile=" + serviceProfile.toString() +
                ", sqlMap=" + sqlMap.toString() +
                ", remark='" + remark + '\'' +
                '}';
    }
}
