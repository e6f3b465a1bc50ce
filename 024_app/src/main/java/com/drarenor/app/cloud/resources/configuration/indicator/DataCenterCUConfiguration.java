/*
 * Registers a Spring bean for the data-center compute (CU) usage indicator, counted in seconds. It
 * maps a details table whose app id column is callerAppId and whose amount column is amount, and
 * derives a stats table from it. Collection uses prod and test URLs from the Spring Environment
 * plus the injected custom full details collector. getValue supplies the startTime and endTime
 * request values from the collection period, and afterCollectDetails dates each fetched row to the
 * period start.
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
public class DataCenterCUConfiguration {

    /**
     * Used as the indicator id and as input to getDetailsCollectorUrlKey when the URL property
     * keys are built.
     */
    public static String INDICATOR_ID_DC_CU = "73-cu";

    /**
     * Queried while the bean is built; an unset property gives a null URL for that environment.
     */
    @Autowired
    private Environment environment;


    @Bean
    public UsageIndicator dataCenterCUIndicator(StandardUsageStatsDao standardUsageStatsDao,
                                                        StandardUsageDetailsDao standardUsageDetailsDao,
                                                        AbstractDetailsCollector customFullDetailsCollector) {

        StandardUsageIndicator indicator = new StandardUsageIndicator(INDICATOR_ID_DC_CU, "數據中台算力指标", UsageType.CU);
        indicator.addSupportArea("huawei","prod");
        indicator.addSupportArea("huawei","test");
        indicator.addSupportArea("azure","prod");
        indicator.setDefaultScheduleCalculateTime("00,54,00");
        indicator.setDefaultScheduleCollectTime("*/1,23,0");
        indicator.setOrder(89);
        indicator.setUsageUnit("second");

        String detailsTableName = "details_data_center_cu_storage";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        detailsTableInfo.setISVTenantIdColumnName(null);
        // The app id comes from callerAppId here, whereas the combined-storage indicator reads
        // appId.
        detailsTableInfo.setAppIdColumnName("callerAppId");
        // Must stay equal to the key that afterCollectDetails writes, since that method fills this
        // column in every row.
        detailsTableInfo.setUsageDateTimeColumnName("createTime");
        detailsTableInfo.setUsageAmountColumnName("amount");

        String statsTableName = "stats_data_center_cu_storage";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);

        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);


        DataCollectionInfo dci = new DataCollectionInfo();
        dci.setDetailsQueryUrl("prod", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_CU, "prod")));
        dci.setDetailsQueryUrl("test", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_CU,  "test")));
        dci.setResponseDataWrapper(new HttpResponseDataWrapper());
        dci.setDetailsCollector(customFullDetailsCollector);
        ds.setCollectionInfo(dci);

        KVQueryParams queryParams = new KVQueryParams();
        // The numbers are indices passed to getValue, not literal values: startTime resolves
        // through index 0 and endTime through index 1.
        queryParams.addParma("startTime", 0).addParma("endTime", 1);
        queryParams.setGetVlueFunction(this::getValue);
        dci.setQueryParams(queryParams);

        // Registers afterCollectDetails as the row consumer; the data source then receives the
        // same dci again, now with these settings in place.
        dci.setDeatilsConsume(this::afterCollectDetails);
        ds.setCollectionInfo(dci);
        indicator.setDataSourceInfo(ds);


        // Unlike the other data-center indicators here, this one registers the stats table without
        // the extra true argument.
        standardUsageStatsDao.addAcceptableName(statsTableName);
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
     * Sets createTime on every row to the period start, replacing any value the source returned,
     * so the whole batch falls on one usage time; an empty list is a no-op.
     */
    public void afterCollectDetails(UsageDetailsCollectContext context, List<Map<String, Object>> details) throws Exception {
        Date startTime = context.getTimePeriod().getStartTime();
        details.forEach((detail) -> {
            detail.put("createTime", startTime);
        });
    }

}
