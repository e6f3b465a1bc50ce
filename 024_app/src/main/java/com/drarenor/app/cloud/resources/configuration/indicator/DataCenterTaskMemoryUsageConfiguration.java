/*
 * Builds and registers, as a Spring bean, the storage-type usage indicator "72-dc". Its usage
 * amounts come from the allocatedMemory column of a details table, and a stats table is built on
 * top of that table. Unlike the sibling configurations in this package, it also sets up
 * collection: per-environment query URLs read from the Spring Environment, a POST request
 * supplier, a response wrapper and a named details collector. The bean method fills in the details
 * info first, then builds the stats info and data source from it and attaches the collection info.
 * Last, it registers both table names with the DAOs and returns the indicator.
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
public class DataCenterTaskMemoryUsageConfiguration {

    /**
     * The constructor and both property-key lookups below use this one id, so the indicator id and
     * the collector URL keys cannot drift apart.
     */
    public static String INDICATOR_ID_DC_TASK_MEMORY_USAGE = "72-dc";

    /**
     * Injected into the configuration instance and read only inside the bean method, to resolve
     * the collector URLs.
     */
    @Autowired
    private Environment environment;

    @Bean
    public UsageIndicator dataCenterTaskMemoryUsageIndicator(StandardUsageStatsDao standardUsageStatsDao,
                                                             StandardUsageDetailsDao standardUsageDetailsDao,
                                                             @Qualifier(value = "dataCenterStandardDetailsCollector") DataCenterIndicatorUtils.DataCenterStandardDetailsCollector dataCenterServiceInvocationDetailsCollector,
                                                             DataCenterIndicatorUtils.DataCenterStandardHttpResponseDataWrapper httpResponseDataWrapper) {

        // 可取用资源 - 数据中台任务内存用量(72-dc)
        StandardUsageIndicator indicator = new StandardUsageIndicator(INDICATOR_ID_DC_TASK_MEMORY_USAGE, "數據中台任務內存用量", UsageType.STORAGE);
        // Four area/environment pairs are enabled: huawei and azure get prod only, and only aliyun
        // gets test.
        indicator.addSupportArea("aliyun", "test");
        indicator.addSupportArea("aliyun", "prod");
        indicator.addSupportArea("huawei", "prod");
        indicator.addSupportArea("azure", "prod");

        // 设置排程时间
        indicator.setDefaultScheduleCalculateTime("00,47,00");
        indicator.setDefaultScheduleClearTime("00,24,00");
        // Only default schedule times are set, with no per-environment overrides like those in the
        // EMC, ESP and LMC configurations.
        indicator.setDefaultScheduleCollectTime("*/1,12,0");

        indicator.setOrder(88);

        // 使用量计量单位
        indicator.setUsageUnit("kilobyte");

        // 设置 明细资料 资讯(固定配置)
        String detailsTableName = "details_data_center_task_memory_usage";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        detailsTableInfo.setISVTenantIdColumnName(null);
        detailsTableInfo.setAppIdColumnName("callerAppId");
        detailsTableInfo.setUsageDateTimeColumnName("createTime");
        // The usage amount is read from allocatedMemory rather than counted as one per row through
        // setUsageAmountPerRow, as the EMC, ESP and KMO beans do.
        detailsTableInfo.setUsageAmountColumnName("allocatedMemory");

        // 设置 统计资料 资讯
        String statsTableName = "stats_data_center_task_memory_usage";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);

        // 设置使用的数据源资讯
        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);

        // 设置 资料收集 资讯
        DataCollectionInfo dci = new DataCollectionInfo();
        // Environment.getProperty returns null for an absent key, so a missing property stores a
        // null URL rather than failing at startup. Only prod and test receive URLs, with keys from
        // getDetailsCollectorUrlKey("72-dc", "prod") and ("72-dc", "test").
        dci.setDetailsQueryUrl("prod", this.environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_TASK_MEMORY_USAGE, "prod")));
        dci.setDetailsQueryUrl("test", this.environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_DC_TASK_MEMORY_USAGE, "test")));
        dci.setResponseDataWrapper(httpResponseDataWrapper);
        // Passed as a method reference, so request objects come from createPostStandardRequest
        // whenever the supplier is called instead of being built here.
        dci.setHttpRequestBaseSupplier(DataCenterIndicatorUtils::createPostStandardRequest);
        dci.setDetailsCollector(dataCenterServiceInvocationDetailsCollector);
        ds.setCollectionInfo(dci);

        indicator.setDataSourceInfo(ds);

        // 添加计算结果的同义词表名
        standardUsageStatsDao.addAcceptableName(statsTableName, true);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);
        return indicator;
    }

}
