/*
 * Defines the Kafka storage usage indicator as a Spring bean. It wires schedules, a details table
 * whose storageSize values are the usage amounts, a stats table built from it, and HTTP collection
 * through the shared data-center collector, response wrapper and POST request builder. Collection
 * URLs are read from Environment properties once, while the bean is created. Both table names are
 * registered with their DAOs before the indicator is returned.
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
public class DataCenterKafkaStorageConfiguration{
    /**
     * {@link UsageIndicator#getId()}.
     */
    public static String INDICATOR_ID_DC_KAFKA_STORAGE = "37-kafka";

    @Autowired
    private Environment environment;

    /**
     * The collector is picked by bean name. That collector was built to convert createTime, the
     * same column set below as the usage date-time column, so stored usage times are Dates.
     */
    @Bean
    public UsageIndicator dataCenterKafkaStorageIndicator(
            StandardUsageStatsDao standardUsageStatsDao,
            StandardUsageDetailsDao standardUsageDetailsDao,
            @Qualifier("dataCenterStandardDetailsCollector") DataCenterIndicatorUtils.DataCenterStandardDetailsCollector dataCenterServiceInvocationDetailsCollector,
            DataCenterIndicatorUtils.DataCenterStandardHttpResponseDataWrapper httpResponseDataWrapper){
        StandardUsageIndicator indicator = new StandardUsageIndicator(INDICATOR_ID_DC_KAFKA_STORAGE, "數據中台Kafka存儲量", UsageType.STORAGE);
        // Each area is a pair of a cloud and an environment; four pairs are supported here.
        indicator.addSupportArea("aliyun", "test");
        indicator.addSupportArea("aliyun", "prod");
        indicator.addSupportArea("huawei", "prod");
        indicator.addSupportArea("azure", "prod");

        indicator.setDefaultScheduleCalculateTime("00,43,00");//每天00,43,00執行計算
        indicator.setDefaultScheduleClearTime("00,15,00");//每天00,15,00執行明細資料清除
        indicator.setDefaultScheduleCollectTime("*/1,9,0");//每小時的第9分鐘執行資料收集
        indicator.setOrder(60); // 排程中的順序

        // Amounts read from storageSize are counted in kilobytes.
        indicator.setUsageUnit("kilobyte");

        String detailsTableName = "details_data_center_kafka_storage";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);

        // 不紀錄商戶相關資訊
        detailsTableInfo.setISVTenantIdColumnName(null);

        detailsTableInfo.setAppIdColumnName("callerAppId");
        detailsTableInfo.setUsageDateTimeColumnName("createTime");
        detailsTableInfo.setUsageAmountColumnName("storageSize");

        String statsTableName = "stats_data_center_kafka_storage";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);

        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);

        DataCollectionInfo dci = new DataCollectionInfo();
        // URLs are keyed only by environment. prod and test cover every supported area here, and a
        // property that is absent leaves a null URL for that environment.
        dci.setDetailsQueryUrl("prod", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_KAFKA_STORAGE, "prod")));
        dci.setDetailsQueryUrl("test", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_KAFKA_STORAGE, "test")));

        dci.setResponseDataWrapper(httpResponseDataWrapper);
        // The request builder is passed as a direct method reference, not through the shared
        // supplier bean. It sends startTime and endTime as UTC strings, with one second added to
        // the end.
        dci.setHttpRequestBaseSupplier(DataCenterIndicatorUtils::createPostStandardRequest);
        dci.setDetailsCollector(dataCenterServiceInvocationDetailsCollector);
        ds.setCollectionInfo(dci);

        indicator.setDataSourceInfo(ds);

        // The stats name is registered with an extra true flag that the other data-center
        // indicators here do not pass.
        standardUsageStatsDao.addAcceptableName(statsTableName, true);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);

        return indicator;
    }
}
