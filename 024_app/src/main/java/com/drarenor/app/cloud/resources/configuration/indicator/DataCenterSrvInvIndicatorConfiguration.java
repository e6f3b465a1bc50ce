/*
 * Defines the data-center service invocation indicator as a Spring bean; it counts each collected
 * detail row as one use instead of reading an amount column. It shares the data-center collector,
 * response wrapper and POST builder with the other data-center indicators. Its prod and test
 * collection URLs are read from Environment properties while the bean is built, and its stats and
 * details table names are then registered with the DAOs.
 */
package com.drarenor.app.cloud.resources.configuration.indicator;

import com.drarenor.app.cloud.resources.dao.StandardUsageDetailsDao;
import com.drarenor.app.cloud.resources.dao.StandardUsageStatsDao;
import com.drarenor.app.cloud.resources.indicator.StandardUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.constant.UsageType;
import com.drarenor.app.cloud.resources.indicator.pojo.DataCollectionInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.DataSourceInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class DataCenterSrvInvIndicatorConfiguration {
    /**
     * {@link UsageIndicator#getId()}.
     */
    public static String INDICATOR_ID_DC_SERVICE_INVOCATIONS = "11-dc";

    @Autowired
    private Environment environment;

    /**
     * The collector bean named dataCenterStandardDetailsCollector parses createTime, which matches
     * the usage date-time column set below.
     */
    @Bean
    public UsageIndicator dataCenterSrvInvIndicator(
            StandardUsageStatsDao standardUsageStatsDao,
            StandardUsageDetailsDao standardUsageDetailsDao,
            @Qualifier("dataCenterStandardDetailsCollector") DataCenterIndicatorUtils.DataCenterStandardDetailsCollector dataCenterServiceInvocationDetailsCollector,
            DataCenterIndicatorUtils.DataCenterStandardHttpResponseDataWrapper httpResponseDataWrapper){

        // Usage is recorded under UsageType.RUNTIME_TIME, with the unit set below to time.
        StandardUsageIndicator indicator = new StandardUsageIndicator(INDICATOR_ID_DC_SERVICE_INVOCATIONS, "數據中台服務調用次數", UsageType.RUNTIME_TIME);
        indicator.addSupportArea("aliyun", "test");
        indicator.addSupportArea("aliyun", "prod");

        indicator.addSupportArea("huawei", "prod");
        indicator.addSupportArea("azure", "prod");

        indicator.setDefaultScheduleCalculateTime("00,40,00");//每天00,40,00執行計算
        indicator.setDefaultScheduleClearTime("00,18,00");//每天00,18,00執行明細資料清除
        indicator.setDefaultScheduleCollectTime("*/1,6,0");//每小時的第6分鐘執行資料收集
        // Order 70 sits between the Kafka storage indicator's 60 and the task execution time
        // indicator's 80.
        indicator.setOrder(70); // 排程中的順序

        indicator.setUsageUnit("time");

        String detailsTableName = "details_data_center_service_invocations";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);

        // 不紀錄商戶相關資訊
        detailsTableInfo.setISVTenantIdColumnName(null);

        detailsTableInfo.setAppIdColumnName("callerAppId");
        detailsTableInfo.setUsageDateTimeColumnName("createTime");
        // usageAmount - 每筆明細計為一次用量
        detailsTableInfo.setUsageAmountPerRow();

        String statsTableName = "stats_data_center_service_invocations";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);

        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);
        DataCollectionInfo dci = new DataCollectionInfo();

        // Only prod and test get URLs, and a property that is absent gives a null URL for that
        // environment.
        dci.setDetailsQueryUrl("prod", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_SERVICE_INVOCATIONS, "prod")));
        dci.setDetailsQueryUrl("test", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_SERVICE_INVOCATIONS, "test")));

        dci.setResponseDataWrapper(httpResponseDataWrapper);
        // The request builder sends startTime and endTime as UTC strings and adds one second to
        // the end.
        dci.setHttpRequestBaseSupplier(DataCenterIndicatorUtils::createPostStandardRequest);
        dci.setDetailsCollector(dataCenterServiceInvocationDetailsCollector);
        ds.setCollectionInfo(dci);

        indicator.setDataSourceInfo(ds);

        // Unlike the Kafka storage indicator, the stats name is registered without the extra true
        // flag.
        standardUsageStatsDao.addAcceptableName(statsTableName);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);
        return indicator;
    }
}
