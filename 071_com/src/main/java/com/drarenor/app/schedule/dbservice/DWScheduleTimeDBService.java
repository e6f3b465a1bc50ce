/*
 * Deletes and reads rows of dw_schedule_time, and of a deprecated rrule table, for one schedule id
 * through the injected DWDao. The SQL strings are instance fields built from the static
 * tenantSqlTag and tenantColumnName, and they are concatenated when an instance is constructed. So
 * setTenantSqlTag and setTenantColumnName must run before the bean is created, or the strings will
 * contain the text "null".
 */
package com.drarenor.app.schedule.dbservice;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSetOperationOption;

import org.springframework.beans.factory.annotation.Autowired;

public class DWScheduleTimeDBService {

    public static final String BEAN_NAME = "DWScheduleTimeDBService";

    @Autowired
    private DWDao dao;

    /**
     * The tenant tag is appended after the schedule_id condition, with whatever value the static
     * field held when this object was built.
     */
    private final String deleteSQL = "delete from dw_schedule_time where schedule_id = ? " + DWScheduleTimeDBService.tenantSqlTag;

    /**
     * Names the tenant column directly with a second placeholder, so the tenant id is bound as an
     * ordinary parameter instead of going through the tag.
     */
    private final String deleteCrossSQL = "delete from dw_schedule_time where schedule_id = ?  and " + DWScheduleTimeDBService.tenantColumnName + " = ? ";

    @Deprecated
    private final String deleteRRuleSQL = "delete from dw_schedule_time_rrule where schedule_id = ? " + DWScheduleTimeDBService.tenantSqlTag;

    @Deprecated
    private final String querySQL = "select * from dw_schedule_time ";

    @Deprecated
    private final String queryRRuleSQL = "select * from dw_schedule_time_rrule ";

    private final String tableName = "dw_schedule_time";

    /**
     * delete by dw_schedule.schedule_id
     *
     * @param scheduleId
     * @return
     * @throws Exception
     */
    public int deleteScheduleTime(String scheduleId) throws Exception {
        // Returns the row count from dao.update. The option turns off management-field handling
        // and leaves tenant handling at the option's default.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        return this.dao.update(option, this.deleteSQL, scheduleId);
    }

    /**
     * delete by dw_schedule.schedule_id
     * @param scheduleId
     * @param tenantId
     * @return
     * @throws Exception
     */
    public int deleteScheduleTimeCrossTenant(String scheduleId,Object tenantId ) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);
        // Tenant handling is turned off because deleteCrossSQL already binds the tenant column
        // itself from tenantId, the second argument.
        option.setTenantEnabled(false);
        return this.dao.update(option, this.deleteCrossSQL, scheduleId,tenantId);
    }

    /**
     * delete by dw_schedule.schedule_id
     *
     * @param scheduleId
     * @return
     */
    @Deprecated
    public int deleteScheduleTimeRRule(String scheduleId) throws Exception {
        // Uses the dao overload that takes no operation option.
        return this.dao.update(this.deleteRRuleSQL, scheduleId);
    }

    /**
     * get one row data from dw_schedule_time by dw_schedule.schedule_id
     *
     * @param scheduleId
     * @return
     */
    public DWDataRow getScheduleTimeInfo(String scheduleId) throws Exception {
        DWQueryInfo queryInfo = new DWQueryInfo();
        // Builds the query from tableName plus a schedule_id equality condition, and passes a
        // default option to selectOne.
        queryInfo.setTableName(this.tableName);

        queryInfo.addEqualInfo("schedule_id", scheduleId);

        return this.dao.selectOne(queryInfo, new DWDataSetOperationOption());
    }

    /**
     * get one row data from dw_schedule_time_rrule by dw_schedule.schedule_id
     *
     * @param scheduleId
     * @return
     */
    @Deprecated
    public DWDataRow getScheduleTimeRRuleInfo(String scheduleId) throws Exception {
        DWQueryInfo queryInfo = new DWQueryInfo();
        // No table name is set here. The raw select of the rrule table is passed to selectOne
        // together with the equality condition.
        queryInfo.addEqualInfo("schedule_id", scheduleId);

        return this.dao.selectOne(queryInfo, this.queryRRuleSQL, new DWDataSetOperationOption());
    }


    /**
     * Static, so it is shared by every instance. It is read only when an instance's SQL fields are
     * initialised.
     */
    private static String tenantSqlTag;
    private static String tenantColumnName;

    public static void setTenantColumnName(final String tenantTagByColumnName) {
        tenantColumnName = tenantTagByColumnName;
    }

    public static void setTenantSqlTag(final String tenantSqlTag) {
        DWScheduleTimeDBService.tenantSqlTag = tenantSqlTag;
    }

}
