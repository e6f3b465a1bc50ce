/*
 * Runs SQL against the dw_schedule_contact table through the injected DWDao. It lists and deletes
 * contacts by schedule ID, with a tenant clause appended from the static tenantSqlTag, and offers
 * a cross-tenant delete that binds the tenant value itself. The SQL strings are built per instance
 * from the static tenant settings, so those must be set before the bean is created.
 */
package com.drarenor.app.schedule.dbservice;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 排程聯絡人的數據庫服務類
 */
public class DWScheduleContactDBService {
    /**
     * 取得該數據庫服務的名稱
     */
    public static final String BEAN_NAME = "DWScheduleContactDBService";
    @Autowired
    private DWDao dao;


    /**
     * Read into querySQL and deleteSQL when an instance is constructed. If it is unset then, Java
     * string concatenation puts the text 'null' into both statements, and a later call affects
     * only instances created afterwards.
     */
    private static String tenantSqlTag;

    private static String tenantColumnName;

    //#region ==========SQL==========

    //獲取排程聯絡人列表
    private final String querySQL = "select * from " + "dw_schedule_contact" +
            " where schedule_id = ? " + tenantSqlTag;

    //刪除指定排程聯絡人
    private final String deleteSQL = "delete from " + "dw_schedule_contact" +
            " where schedule_id = ? " + tenantSqlTag;

    //刪除指定排程聯絡人(跨租户)
    private final String deleteCrossTenantSQL = "delete from " + "dw_schedule_contact" +
            " where schedule_id = ? " + "  and " + tenantColumnName + " = ? ";


    //#endregion

    /**
     * 根據ID刪除特定任務的聯絡人
     *
     * @param scheduleId 指定預約ID
     * @return 更新筆數
     */
    public int deleteScheduleContact(String scheduleId) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Management fields are turned off for this delete; the tenant option stays at its
        // default, unlike in the cross-tenant delete.
        option.setManagementFieldEnabled(false);
        return dao.update(option, this.deleteSQL, new Object[]{scheduleId});
    }

    /**
     * 根據ID刪除特定任務的聯絡人(跨租户)
     *
     * @param scheduleId 指定預約ID
     * @param tenantId   适用客户
     * @return 更新筆數
     */
    public int deleteScheduleContactCrossTenant(String scheduleId, Object tenantId) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        // The DAO's tenant handling is turned off because the statement binds tenantId itself as
        // its second parameter.
        option.setTenantEnabled(false);
        return dao.update(option, this.deleteCrossTenantSQL, new Object[]{scheduleId, tenantId});
    }


    /**
     * 取得特定任務的聯絡人列表
     *
     * @param scheduleId 指定預約ID
     * @return 聯絡人列表
     * @throws Exception 異常
     */
    public Object queryScheduleContactList(String scheduleId) throws Exception {
        return dao.select(this.querySQL, new Object[]{
                scheduleId});
    }

    public static void setTenantColumnName(String tenantTagByColumnName) {
        DWScheduleContactDBService.tenantColumnName = tenantTagByColumnName;
    }

    public static void setTenantSqlTag(String tenantSqlTag) {
        DWScheduleContactDBService.tenantSqlTag = tenantSqlTag;
    }
}
