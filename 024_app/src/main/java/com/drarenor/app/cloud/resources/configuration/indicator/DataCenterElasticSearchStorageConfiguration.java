/*
 * Configures, as a Spring bean, the data-center ElasticSearch storage indicator in kilobytes.
 * Unlike the combined-storage and CU indicators, it relies on the qualified standard details
 * collector, an injected standard response wrapper and
 * DataCenterIndicatorUtils::createPostStandardRequest for requests. It sets no custom query
 * parameters and no row consumer. Query URLs for prod and test come from the Spring Environment,
 * and both table names are registered with the DAOs.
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
public class DataCenterElasticSearchStorageConfiguration {

    /**
     * The indicator id, also fed to getDetailsCollectorUrlKey to form the URL property keys.
     */
    public static String INDICATOR_ID_DC_ES_STORAGE = "36-es";

    /**
     * An absent URL property makes getProperty return null for that environment.
     */
    @Autowired
    private Environment environment;


    @Bean
    public UsageIndicator dataCenterESStorageIndicator(StandardUsageStatsDao standardUsageStatsDao,
                                                       StandardUsageDetailsDao standardUsageDetailsDao,
                                                       @Qualifier("dataCenterStandardDetailsCollector") DataCenterIndicatorUtils.DataCenterStandardDetailsCollector dataCenterServiceInvocationDetailsCollector,
                                                       DataCenterIndicatorUtils.DataCenterStandardHttpResponseDataWrapper httpResponseDataWrapper ) {

        StandardUsageIndicator indicator = new StandardUsageIndicator(INDICATOR_ID_DC_ES_STORAGE, "數據中台ElasticSearch存儲量", UsageType.STORAGE);
        // Aliyun test and prod are supported here; the combined-storage and CU indicators do not
        // list them.
        indicator.addSupportArea("aliyun","test");
        indicator.addSupportArea("aliyun","prod");
        indicator.addSupportArea("huawei","prod");
        indicator.addSupportArea("azure","prod");
        indicator.setDefaultScheduleCalculateTime("00,42,00");
        // A clear schedule is set here, which the combined-storage and CU indicators do not set.
        indicator.setDefaultScheduleClearTime("00,09,00");
        indicator.setDefaultScheduleCollectTime("*/1,7,0");
        indicator.setOrder(40);
        indicator.setUsageUnit("kilobyte");

        String detailsTableName = "details_data_center_es_storage";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        detailsTableInfo.setISVTenantIdColumnName(null);
        detailsTableInfo.setAppIdColumnName("callerAppId");
        detailsTableInfo.setUsageDateTimeColumnName("createTime");
        detailsTableInfo.setUsageAmountColumnName("storageSize");

        String statsTableName = "stats_data_center_es_storage";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);

        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);


        DataCollectionInfo dci = new DataCollectionInfo();
        dci.setDetailsQueryUrl("prod", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_ES_STORAGE, "prod")));
        dci.setDetailsQueryUrl("test", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_ES_STORAGE,  "test")));
        dci.setResponseDataWrapper(httpResponseDataWrapper);
        // Passes a method reference, so building the request is deferred until the supplier is
        // invoked.
        dci.setHttpRequestBaseSupplier(DataCenterIndicatorUtils::createPostStandardRequest);
        dci.setDetailsCollector(dataCenterServiceInvocationDetailsCollector);
        ds.setCollectionInfo(dci);

        indicator.setDataSourceInfo(ds);

        // The stats registration passes true, as do the combined-storage, HBase and Hive
        // indicators; only the CU indicator omits it.
        standardUsageStatsDao.addAcceptableName(statsTableName, true);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);

        return indicator;
    }
}
