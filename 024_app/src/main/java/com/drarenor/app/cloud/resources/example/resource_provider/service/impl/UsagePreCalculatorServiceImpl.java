/*
 * Aggregates one day of example_usage_details rows per appId, callerAppId and tenantId, summing
 * fileSize as usageAmount and counting source rows. Only a DailyCycleType with a non-null
 * usageDate is accepted, and anything else raises DWArgumentException before the database is
 * queried. Page number and size are echoed from the request, and rowCount is set to the number of
 * groups returned.
 */
package com.drarenor.app.cloud.resources.example.resource_provider.service.impl;

import com.drarenor.app.cloud.resources.example.resource_provider.pojo.DailyCycleType;
import com.drarenor.app.cloud.resources.example.resource_provider.pojo.PreCalculatorParams;
import com.drarenor.app.cloud.resources.example.resource_provider.pojo.ResultPojo;
import com.drarenor.app.cloud.resources.example.resource_provider.pojo.UsageCalculatorCycleType;
import com.drarenor.app.cloud.resources.example.resource_provider.service.IUsagePreCalculatorService;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class UsagePreCalculatorServiceImpl implements IUsagePreCalculatorService {
    @Autowired
    private DWDao dao;

    @Override
    public ResultPojo<Map<String, Object>> post(PreCalculatorParams params) throws Exception {
        ResultPojo<Map<String, Object>> calculatorResult = new ResultPojo<>();
        // The page values are copied into the result only and are not applied to the query, so the
        // whole day's aggregate comes back at once.
        calculatorResult.setCurrentPage(params.getPageNumber());
        calculatorResult.setPageSize(params.getPageSize());

        UsageCalculatorCycleType cycleType = params.getCycleType();
        // instanceof is also false for null, so a missing cycleType gets the same rejection.
        if (!(cycleType instanceof DailyCycleType)) {
            throw new DWArgumentException("cycleType", String.format("This Calculator is only support cycleType = %s", DailyCycleType.ID));
        }

        DailyCycleType dailyCycleType = (DailyCycleType)cycleType;
        String usageDate = dailyCycleType.getUsageDate();
        if (usageDate == null) {
            throw new DWArgumentException("cycleType.usageDate", "cycleType.usageDate is null or empty!");
        }

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        // usageDate is bound as a parameter rather than formatted into the SQL
        String sql =
                "SELECT appId, callerAppId, tenantId, sum(fileSize) usageAmount, ? usageDate, COUNT(*) rowCount from\n" +
                "(SELECT appId, callerAppid, fileSize, tenantId FROM example_usage_details\n" +
                "\tWHERE uploadTime BETWEEN ? AND ?) dailyData\n" +
                "\tGROUP BY appId, callerAppId, tenantId;\n";

        // The three placeholders bind in order. The first echoes usageDate as a column, and the
        // next two bound the day. For usageDate D, BETWEEN covers "D 00:00:00" through "D
        // 23:59:59" inclusive.
        List<Map<String, Object>> data = dao.select(option, sql, usageDate, usageDate + " 00:00:00", usageDate + " 23:59:59");

        // rowCount counts aggregated groups; the number of source rows in each group is in that
        // row's rowCount column.
        calculatorResult.setRowCount(data.size());
        calculatorResult.setData(data);

        return calculatorResult;
    }
}
