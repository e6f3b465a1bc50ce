/*
 * Defines, as a Spring bean, the usage indicator for combined data-center storage, measured in
 * kilobytes. The bean method wires a StandardUsageIndicator to a details table and to a stats
 * table built from it. It then attaches collection settings: prod and test query URLs read from
 * the Spring Environment, the injected custom full details collector, and a query-parameter
 * source. While collecting, getValue fills in the time-window parameters and afterCollectDetails
 * stamps each fetched row before storage.
 */
package com.drarenor.app.cloud.resources.configuration.indicator;

import com.drarenor.app.cloud.resources.dao.StandardUsageDetailsDao;
import com.drarenor.app.cloud.resources.dao.StandardUsageStatsDao;
import com.drarenor.app.cloud.resources.example.resource_provider.pojo.KVQueryParams;
import com.drarenor.app.cloud.resources.indicator.StandardUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.calculator.HttpResponseDataWrapper;
import com.drarenor.app.cloud.resources.indicator.collector.AbstractDetailsCollector;
import com.drarenor.app.cloud.resources.indicator.collector.UsageDetailsCollectContext;
import com.drarenor.app.cloud.resources.indicator.constant.UsageType;
import com.drarenor.app.cloud.resources.indicator.pojo.DataCollectionInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.DataSourceInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class DataCenterAllStorageConfiguration {

    /**
     * Serves as the indicator id and, through getDetailsCollectorUrlKey, as part of the property
     * keys that hold the query URLs.
     */
    public static String INDICATOR_ID_DC_ALL_STORAGE = "38-all-storage";

    /**
     * Read during bean creation; Environment.getProperty returns null for an absent key, which
     * leaves that environment's URL null.
     */
    @Autowired
    private Environment environment;


    @Bean
    public UsageIndicator dataCenterAllStorageIndicator(StandardUsageStatsDao standardUsageStatsDao,
                                                        StandardUsageDetailsDao standardUsageDetailsDao,
                                                        AbstractDetailsCollector customFullDetailsCollector) {

        StandardUsageIndicator indicator = new StandardUsageIndicator(INDICATOR_ID_DC_ALL_STORAGE, "數據中台存儲量合并指标", UsageType.DC_STORAGE);
        // Each area pairs a cloud provider with an environment; there is no aliyun entry here,
        // unlike the ES, HBase and Hive indicators.
        indicator.addSupportArea("huawei","prod");
        indicator.addSupportArea("huawei","test");
        indicator.addSupportArea("azure","prod");
        indicator.setDefaultScheduleCalculateTime("00,52,00");
        indicator.setDefaultScheduleCollectTime("*/1,14,0");
        indicator.setOrder(89);
        indicator.setUsageUnit("kilobyte");

        String detailsTableName = "details_data_center_all_storage";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        detailsTableInfo.setISVTenantIdColumnName(null);
        detailsTableInfo.setAppIdColumnName("appId");
        // createTime is also the key that afterCollectDetails writes into each row, so the two
        // names must change together.
        detailsTableInfo.setUsageDateTimeColumnName("createTime");
        detailsTableInfo.setUsageAmountColumnName("storageSize");

        String statsTableName = "stats_data_center_all_storage";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);

        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);


        DataCollectionInfo dci = new DataCollectionInfo();
        dci.setDetailsQueryUrl("prod", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_ALL_STORAGE, "prod")));
        dci.setDetailsQueryUrl("test", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_ALL_STORAGE,  "test")));
        dci.setResponseDataWrapper(new HttpResponseDataWrapper());
        dci.setDetailsCollector(customFullDetailsCollector);
        ds.setCollectionInfo(dci);

        KVQueryParams queryParams = new KVQueryParams();
        // Each name maps to the index later passed to getValue: startTime to 0 and endTime to 1.
        queryParams.addParma("startTime", 0).addParma("endTime", 1);
        queryParams.setGetVlueFunction(this::getValue);
        dci.setQueryParams(queryParams);

        dci.setDeatilsConsume(this::afterCollectDetails);
        ds.setCollectionInfo(dci);
        indicator.setDataSourceInfo(ds);


        // Registers both tables with their DAOs; the stats call passes true, which the CU
        // indicator's call omits.
        standardUsageStatsDao.addAcceptableName(statsTableName, true);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);

        return indicator;
    }
    @SneakyThrows
    private Object getValue(Integer index, UsageDetailsCollectContext context) {
        Object value = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        switch (index) {
            case 0:
                value =  format.format(context.getTimePeriod().getStartTime());
                break;
            case 1:
                value =  format.format(context.getTimePeriod().getEndTime());
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Replaces createTime in every collected row with the period start, so all rows from one run
     * share one usage time whatever the source returned; an empty list changes nothing.
     */
    public void afterCollectDetails(UsageDetailsCollectContext context, List<Map<String, Object>> details) throws Exception {
        Date startTime = context.getTimePeriod().getStartTime();
        details.forEach((detail) -> {
            detail.put("createTime", startTime);
        });
    }

}
