/*
 * Defines the task execution time indicator and its own details collector as Spring beans. Rows
 * come back from the data-center POST query with startTime and endTime as ISO-8601 strings. The
 * inner collector parses both, stores their difference in whole seconds in the table's usage
 * amount column, drops id and then hands the page to the standard collector. The indicator dates
 * each usage by endTime, and its prod and test collection URLs are read from Environment
 * properties when the bean is built.
 */
package com.drarenor.app.cloud.resources.configuration.indicator;

import com.drarenor.app.cloud.resources.dao.StandardUsageDetailsDao;
import com.drarenor.app.cloud.resources.dao.StandardUsageStatsDao;
import com.drarenor.app.cloud.resources.indicator.StandardUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.collector.StandardDetailsCollector;
import com.drarenor.app.cloud.resources.indicator.collector.UsageDetailsCollectContext;
import com.drarenor.app.cloud.resources.indicator.constant.UsageType;
import com.drarenor.app.cloud.resources.indicator.pojo.DataCollectionInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.DataSourceInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class DataCenterTaskExecutionTimeConfiguration {
    /**
     * Also forms the URL property keys, such as 71-dc.prod.collectDetailsUrl.
     */
    public static String INDICATOR_ID_DC_TASK_EXECUTION_TIME = "71-dc";

    @Autowired
    private Environment environment;

    /**
     * Takes this file's collector by bean name instead of the shared createTime collector, because
     * rows here need two timestamps parsed and a duration computed.
     */
    @Bean
    public UsageIndicator dataCenterTaskExecutionTimeIndicator(StandardUsageStatsDao standardUsageStatsDao,
                                                               StandardUsageDetailsDao standardUsageDetailsDao,
                                                               @Qualifier("dataCenterTaskExecutionTimeCollector") DataCenterTaskExecutionTimeCollector dataCenterTaskExecutionTimeCollector,
                                                               DataCenterIndicatorUtils.DataCenterStandardHttpResponseDataWrapper httpResponseDataWrapper){
        StandardUsageIndicator indicator = new StandardUsageIndicator(INDICATOR_ID_DC_TASK_EXECUTION_TIME, "任務執行時長", UsageType.RUNTIME_TIME);
        indicator.addSupportArea("aliyun", "test");
        indicator.addSupportArea("aliyun", "prod");

        indicator.addSupportArea("huawei", "prod");
        indicator.addSupportArea("azure", "prod");

        indicator.setDefaultScheduleCalculateTime("00,45,00");//每天00,45,00執行計算
        indicator.setDefaultScheduleClearTime("00,21,00");//每天00,21,00執行明細資料清除
        indicator.setDefaultScheduleCollectTime("*/1,30,0");//每小時的第30分鐘執行資料收集
        indicator.setOrder(80); // 排程中的順序

        indicator.setUsageUnit("second");

        String detailsTableName = "details_data_center_task_exe_time";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);

        // 不紀錄商戶相關資訊
        detailsTableInfo.setISVTenantIdColumnName(null);

        detailsTableInfo.setAppIdColumnName("callerAppId");
        // endTime equals KEY_END_TIME, the key the collector converts to a Date, so the usage
        // date-time column holds a Date rather than the raw string.
        detailsTableInfo.setUsageDateTimeColumnName("endTime");
        // duration不是時間日期，是秒數
        detailsTableInfo.setUsageAmountColumnName("duration");

        String statsTableName = "stats_data_center_task_exe_time";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);

        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);

        DataCollectionInfo dci = new DataCollectionInfo();
        // Only prod and test get URLs, and a property that is absent yields null for that
        // environment.
        dci.setDetailsQueryUrl("prod", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_TASK_EXECUTION_TIME, "prod")));
        dci.setDetailsQueryUrl("test", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_TASK_EXECUTION_TIME, "test")));

        dci.setResponseDataWrapper(httpResponseDataWrapper);
        // The POST body carries the query window as UTC strings, with one second added to its end.
        dci.setHttpRequestBaseSupplier(DataCenterIndicatorUtils::createPostStandardRequest);
        dci.setDetailsCollector(dataCenterTaskExecutionTimeCollector);
        ds.setCollectionInfo(dci);

        indicator.setDataSourceInfo(ds);

        standardUsageStatsDao.addAcceptableName(statsTableName);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);

        return indicator;
    }

    /**
     * Built as a bean so the indicator above can get it by the qualifier name
     * dataCenterTaskExecutionTimeCollector. As an inner class, each instance is tied to this
     * configuration object.
     */
    @Bean
    public DataCenterTaskExecutionTimeCollector dataCenterTaskExecutionTimeCollector(){
        return new DataCenterTaskExecutionTimeCollector();
    }

    public class DataCenterTaskExecutionTimeCollector extends StandardDetailsCollector {
        @Override
        protected void afterCollectCurrentPageDetails(int pageNumber, UsageDetailsCollectContext context, List<Map<String, Object>> details) throws Exception {
            // The column name comes from the context's table info, which must be a
            // StandardDetailsTableInfo; for this indicator it is duration.
            String usageAmountColumn = ((StandardDetailsTableInfo)context.getDetailsTableInfo()).getUsageAmountColumnName();
            for(Map<String, Object> row : details) {
                //用startTime、endTime兩個日期來算duration，所以直接在這裡轉換
                String startTimeUTCString = (String)row.get(DataCenterIndicatorUtils.KEY_START_TIME);
                Date startTime = DataCenterIndicatorUtils.convertUTCStringToDate(startTimeUTCString);
                // The parsed Dates replace the strings in the row, so startTime and endTime are
                // stored as Dates.
                row.put(DataCenterIndicatorUtils.KEY_START_TIME, startTime);

                String endTimeUTCString = (String)row.get(DataCenterIndicatorUtils.KEY_END_TIME);
                Date endTime = DataCenterIndicatorUtils.convertUTCStringToDate(endTimeUTCString);
                row.put(DataCenterIndicatorUtils.KEY_END_TIME, endTime);

                long duration = endTime.getTime() - startTime.getTime();
                // Integer division truncates: a start of 10:00:00.000 and an end of 10:01:30.900
                // give 90900 ms and a duration of 90 seconds.
                row.put(usageAmountColumn, duration/1000);// 毫秒轉秒
                // The id key is removed as in the shared collector. Unlike that collector, this
                // one leaves any createTime value as it was received.
                row.remove("id");
            }

            // The superclass receives rows that already hold Dates and the computed duration.
            super.afterCollectCurrentPageDetails(pageNumber, context, details);
        }
    }
}
