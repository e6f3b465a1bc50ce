/*
 * Writes collected detail rows into the area's details table. As the cleaner, it deletes that
 * table's rows for the collection's time range before collecting. When one instance serves as both
 * writer and cleaner, a rerun for the same range replaces the earlier rows instead of adding to
 * them. Both operations switch tenant handling off.
 */
package com.drarenor.app.cloud.resources.indicator.collector;

import com.drarenor.app.cloud.resources.indicator.pojo.DetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.service.time.RangeTimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.DWDataTableBuilder;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StandardUsageDetailsWriter implements UsageDetailsWriter, UsageDetailsCleaner {
    private static Log log = LogFactory.getLog(StandardUsageDetailsWriter.class);
    
    @Autowired
    private DWDao dao;
    
    @Override
    public boolean write(UsageDetailsCollectContext context, List<Map<String, Object>> detailsData) throws Exception {
        String tableName = context.getDetailsTableInfo().getName(context.getArea());
        
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        
        // Each call inserts one batch, either a page or the full result depending on the
        // collector, with rows flagged "C"; it returns true whenever no exception is thrown.
        DWDataTable dt = new DWDataTableBuilder()
            .setName(tableName)
            .addRowOrgDatas(detailsData, "C")
            .create();
        
        dao.execute(dt.getDataSet(), option);
        
        return true;
    }

    @Override
    public void clear(UsageDetailsCollectContext context) throws Exception {
        TimePeriod timePeriod = context.getTimePeriod();
        // Only a RangeTimePeriod is accepted; any other period type throws before any SQL runs.
        if(!(timePeriod instanceof RangeTimePeriod )) {
            throw new DWRuntimeException(String.format("StandardUsageDetailsWriter.clear is not support this timePeriod=%s", timePeriod.getClass().getSimpleName()) );
        }
        DetailsTableInfo tableInfo = context.getDetailsTableInfo();
        // The table info must be a StandardDetailsTableInfo, since the delete condition uses its
        // usage date-time column; another type throws ClassCastException.
        StandardDetailsTableInfo standardTableInfo = (StandardDetailsTableInfo)tableInfo;

        DWSqlInfo timePeriodConditionSQL = timePeriod.parseDateCondition(standardTableInfo.getUsageDateTimeColumnName());

        StringBuilder sql = new StringBuilder();
        // Only the table name is concatenated into the SQL; the time bounds stay bind parameters
        // from parseDateCondition, giving DELETE FROM <table> WHERE <condition on that column>.
        sql.append("DELETE FROM ").append( tableInfo.getName(context.getArea()) ).append(" WHERE ")
           .append(timePeriodConditionSQL.getSql());
        
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // Management fields are also switched off for this raw delete.
        option.setManagementFieldEnabled(false);

        dao.update(option, sql.toString(),  timePeriodConditionSQL.getParameters());
    }
    
}
