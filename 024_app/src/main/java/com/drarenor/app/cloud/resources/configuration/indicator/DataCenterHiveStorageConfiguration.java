/*
 * Sets up, as a Spring bean, the data-center Hive storage indicator in kilobytes, available on
 * aliyun test and prod, huawei prod and azure prod. Collection runs through the qualified standard
 * details collector, the injected standard response wrapper and the createPostStandardRequest
 * supplier. Prod and test query URLs are taken from the Spring Environment. The bean method maps
 * callerAppId, createTime and storageSize in the details table, derives the stats table from it
 * and registers both table names.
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
public class DataCenterHiveStorageConfiguration {

    /**
     * The indicator id, reused by getDetailsCollectorUrlKey to form the property keys for the
     * query URLs.
     */
    public static String INDICATOR_ID_DC_HIVE_STORAGE = "34-hive";

    /**
     * Consulted only at bean creation; a missing property leaves that environment's URL null.
     */
    @Autowired
    private Environment environment;


    @Bean
    public UsageIndicator dataCenterHive(StandardUsageStatsDao standardUsageStatsDao,
                                                       StandardUsageDetailsDao standardUsageDetailsDao,
                                                       @Qualifier("dataCenterStandardDetailsCollector") DataCenterIndicatorUtils.DataCenterStandardDetailsCollector dataCenterServiceInvocationDetailsCollector,
                                                       DataCenterIndicatorUtils.DataCenterStandardHttpResponseDataWrapper httpResponseDataWrapper ) {

        StandardUsageIndicator indicator = new StandardUsageIndicator(INDICATOR_ID_DC_HIVE_STORAGE, "數據中台Hive存儲量", UsageType.STORAGE);
        indicator.addSupportArea("aliyun","test");
        indicator.addSupportArea("aliyun","prod");
        indicator.addSupportArea("huawei","prod");
        indicator.addSupportArea("azure","prod");
        indicator.setDefaultScheduleCalculateTime("00,43,00");
        indicator.setDefaultScheduleClearTime("00,12,00");
        indicator.setDefaultScheduleCollectTime("*/1,27,0");
        // Order 50 sits between ES (40) and HBase (85) among these indicators.
        indicator.setOrder(50);
        indicator.setUsageUnit("kilobyte");

        String detailsTableName = "details_data_center_hive_storage";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        detailsTableInfo.setISVTenantIdColumnName(null);
        detailsTableInfo.setAppIdColumnName("callerAppId");
        detailsTableInfo.setUsageDateTimeColumnName("createTime");
        detailsTableInfo.setUsageAmountColumnName("storageSize");

        String statsTableName = "stats_data_center_hive_storage";
        // The stats table info takes the details info, so it builds on the column names set just
        // above.
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);

        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);


        DataCollectionInfo dci = new DataCollectionInfo();
        dci.setDetailsQueryUrl("prod", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_HIVE_STORAGE, "prod")));
        dci.setDetailsQueryUrl("test", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_HIVE_STORAGE,  "test")));
        dci.setResponseDataWrapper(httpResponseDataWrapper);
        dci.setHttpRequestBaseSupplier(DataCenterIndicatorUtils::createPostStandardRequest);
        dci.setDetailsCollector(dataCenterServiceInvocationDetailsCollector);
        ds.setCollectionInfo(dci);

        indicator.setDataSourceInfo(ds);

        // The stats table is registered with the true flag, matching ES and HBase.
        standardUsageStatsDao.addAcceptableName(statsTableName, true);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);

        return indicator;
    }

}
