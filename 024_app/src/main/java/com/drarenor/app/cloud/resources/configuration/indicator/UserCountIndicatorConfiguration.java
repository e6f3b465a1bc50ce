/*
 * Registers a Spring bean for a usage indicator that counts authorized users, storing collected
 * rows in the details_te_user_count table and aggregates in the stats_te_user_count table.
 * Collection is an HTTP POST to a URL read from the environment for the "prod" area, with a
 * response wrapper and an injected collector. The two query parameters are filled in through
 * getValue, and each collected batch passes through afterCollectDetails before it is kept. The
 * bean method also tells both DAOs to accept the two table names, so the tables and the indicator
 * are set up together.
 */
package com.drarenor.app.cloud.resources.configuration.indicator;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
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
import com.drarenor.app.service.restful.DWRequestMethod;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class UserCountIndicatorConfiguration {
  @Autowired
  private Environment environment;

  @Autowired
  private ISVInfoProvider isvInfoProvider;

  private static Log log = LogFactory.getLog(UserCountIndicatorConfiguration.class);

  /**
   * Serves both as the indicator id and as part of the key used to look up the collector URL
   * property.
   */
  public static final String INDICATOR_ID_UESR_COUNT = "63-athena-user-count";
  /**
   * Platform id passed to isvInfoProvider in getValue to list the applications whose users are
   * counted.
   */
  public static final String Athena_Platform_Id = "Athena";

  @Bean
  public UsageIndicator userCountIndicator(StandardUsageStatsDao standardUsageStatsDao
    ,StandardUsageDetailsDao standardUsageDetailsDao
    ,AbstractDetailsCollector customFullDetailsCollector) throws Exception {
    // Order 160 and unit "user" are set below, and the indicator is only usable in the huawei and
    // azure "prod" areas added next.
    StandardUsageIndicator indicator = new StandardUsageIndicator(INDICATOR_ID_UESR_COUNT,"智驱中台授权用户数量", UsageType.STORAGE);

    indicator.addSupportArea("huawei", "prod");
    indicator.addSupportArea("azure", "prod");

    //触发计算时间
    indicator.setDefaultScheduleCalculateTime("01,10,00");

    //触发清空表时间
     indicator.setDefaultScheduleClearTime("00,50,00");

    // The "prod" area overrides the default calculate time, while its collect time below is the
    // same string as the default.
    indicator.setScheduleCalculateTime("prod", "00,40,00");

    indicator.setDefaultScheduleCollectTime("*/1,18,0");

    indicator.setScheduleCollectTime("prod", "*/1,18,0");

    indicator.setOrder(160);
    indicator.setUsageUnit("user");

//创建details表
    String detailsTableName = "details_te_user_count";
    StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
    // A null tenant column means details rows carry only an app id, a user count and a query time.
    detailsTableInfo.setISVTenantIdColumnName(null);
    detailsTableInfo.setAppIdColumnName("appId");
    // "userCount" and "queryTime" must match the keys that afterCollectDetails filters on and
    // fills in, otherwise stored rows would lack amount or date.
    detailsTableInfo.setUsageAmountColumnName("userCount");
    detailsTableInfo.setUsageDateTimeColumnName("queryTime");

    //创建stats表
    String statsTableName = "stats_te_user_count";
    StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);

    //DataSourceInfo
    DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);

    //数据收集信息
    DataCollectionInfo dci = new DataCollectionInfo();
      // Only "prod" gets a URL; if the property is absent, getProperty returns null and that null
      // is what gets stored.
      dci.setDetailsQueryUrl("prod", environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_UESR_COUNT, "prod")));
    dci.setResponseDataWrapper(new HttpResponseDataWrapper<>());
    dci.setDetailsCollector(customFullDetailsCollector);
    dci.setMethod(DWRequestMethod.POST);

    KVQueryParams queryParams = new KVQueryParams();
    // The values 0 and 1 match the two cases of getValue, which is registered as the value
    // function: 0 yields the Athena app id set and 1 yields false.
    queryParams.addParma("appIds", 0).addParma("includeExpireTenants", 1);
    queryParams.setGetVlueFunction(this::getValue);
    dci.setQueryParams(queryParams);

    // Registered as the consumer of each collected details batch, so filtering and stamping happen
    // before rows reach the details table.
    dci.setDeatilsConsume(this::afterCollectDetails);

    ds.setCollectionInfo(dci);
    indicator.setDataSourceInfo(ds);

    // Both tables are registered with the DAOs; only the stats registration passes the extra true
    // flag.
    standardUsageStatsDao.addAcceptableName(statsTableName, true);
    standardUsageDetailsDao.addAcceptableName(detailsTableName);

    return indicator;
  }



  @SneakyThrows
  private Object getValue(Integer index,  UsageDetailsCollectContext context)  {
    Object value = null;
    switch (index) {
    case 0: {
      Set<String> appids = isvInfoProvider.getAppIdListByPlatformIdFromGMC(Athena_Platform_Id);
      // An empty app set fails the collection with a RuntimeException instead of querying with no
      // applications.
      if (appids.size() == 0) {
        throw new RuntimeException("未获取到 " + Athena_Platform_Id + " 下的应用。");
      }
      value = appids;
      break;
    }
    case 1: {
      value = false;
      break;
    }
    }
    return value;

  }

  /**
   * Mutates the batch in place. It drops rows whose userCount is null or 0.0, which requires the
   * value to be a Double or the cast throws. It then strips four source fields and stamps every
   * kept row with the period start. For example, {appId:a, userCount:0.0} is removed, and
   * {appId:b, userCount:12.0, appName:x} becomes {appId:b, userCount:12.0, queryTime:start}.
   */
  public void afterCollectDetails(UsageDetailsCollectContext context, List<Map<String, Object>> details) throws Exception {
    //获取本次从数据源收集的数据（原始）所对应的time period 起始时间
    Date startTime = context.getTimePeriod().getStartTime();

    //有时从数据源api返回的数据中存在没有用量值的数据项，可以根据特定规则根据达到放弃存储，比如直接移除数据项
    details.removeIf(detail -> detail.get("userCount") == null || (Double)detail.get("userCount") == 0.0);
    //或者根据details属性id给具体属性设置值，比如设置当前用量值所关联的iso datetime，以便根据这个属性对用量值做特定分组group by
    details.forEach(detail -> {
      //删除数据源返回的多余参数
      detail.remove("appName");
      detail.remove("productLineId");
      detail.remove("productLineName");
      detail.remove("tenantCount");
      //Details表专用日期字段
      detail.put("queryTime", startTime);
    });

  }
}
