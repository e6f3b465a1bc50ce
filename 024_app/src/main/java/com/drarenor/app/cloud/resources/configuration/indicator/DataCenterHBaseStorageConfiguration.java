/*
 * Provides, as a Spring bean, the data-center HBase storage indicator in kilobytes, supported on
 * aliyun test and prod, huawei prod and azure prod. It follows the same structure as the
 * ElasticSearch indicator: the qualified standard details collector, the standard response wrapper
 * and the createPostStandardRequest supplier handle collection. Prod and test query URLs come from
 * the Spring Environment. Its details table reads usage from fileStorage rather than storageSize.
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
public class DataCenterHBaseStorageConfiguration {

    /**
     * Used as the indicator id and as the source of the URL property keys via
     * getDetailsCollectorUrlKey.
     */
    public static String INDICATOR_ID_DC_HBASE_STORAGE = "35-hbase";

    /**
     * URL lookups return null when a property is not set for an environment.
     */
    @Autowired
    private Environment environment;


    @Bean
    public UsageIndicator dataCenterHBaseStorageIndicator(StandardUsageStatsDao standardUsageStatsDao,
                                                       StandardUsageDetailsDao standardUsageDetailsDao,
                                                       @Qualifier("dataCenterStandardDetailsCollector") DataCenterIndicatorUtils.DataCenterStandardDetailsCollector dataCenterServiceInvocationDetailsCollector,
                                                       DataCenterIndicatorUtils.DataCenterStandardHttpResponseDataWrapper httpResponseDataWrapper ) {

        StandardUsageIndicator indicator = new StandardUsageIndicator(INDICATOR_ID_DC_HBASE_STORAGE, "數據中台HBase存儲量", UsageType.STORAGE);
        indicator.addSupportArea("aliyun","test");
        indicator.addSupportArea("aliyun","prod");
        indicator.addSupportArea("huawei","prod");
        indicator.addSupportArea("azure","prod");
        indicator.setDefaultScheduleCalculateTime("00,46,00");
        // The clear, calculate and collect schedules each differ from those of the ES and Hive
        // indicators.
        indicator.setDefaultScheduleClearTime("00,06,00");
        indicator.setDefaultScheduleCollectTime("*/1,16,0");
        indicator.setOrder(85);
        indicator.setUsageUnit("kilobyte");

        String detailsTableName = "details_data_center_hbase_storage";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        detailsTableInfo.setISVTenantIdColumnName(null);
        detailsTableInfo.setAppIdColumnName("callerAppId");
        detailsTableInfo.setUsageDateTimeColumnName("createTime");
        // Usage amounts are read from fileStorage, unlike the storageSize column in the ES and
        // Hive tables.
        detailsTableInfo.setUsageAmountColumnName("fileStorage");

        String statsTableName = "stats_data_center_hbase_storage";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);

        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);


        DataCollectionInfo dci = new DataCollectionInfo();
        dci.setDetailsQueryUrl("prod", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_HBASE_STORAGE, "prod")));
        dci.setDetailsQueryUrl("test", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_HBASE_STORAGE,  "test")));
        dci.setResponseDataWrapper(httpResponseDataWrapper);
        // Supplies the request-building method as a reference rather than as a request that is
        // already built.
        dci.setHttpRequestBaseSupplier(DataCenterIndicatorUtils::createPostStandardRequest);
        dci.setDetailsCollector(dataCenterServiceInvocationDetailsCollector);
        ds.setCollectionInfo(dci);

        indicator.setDataSourceInfo(ds);

        // Registers both table names; the stats table gets the true flag that ES and Hive also
        // pass.
        standardUsageStatsDao.addAcceptableName(statsTableName, true);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);

        return indicator;
    }

}
