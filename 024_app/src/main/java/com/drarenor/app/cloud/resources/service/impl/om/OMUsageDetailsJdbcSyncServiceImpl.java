/*
 * Runs JDBC data synchronisation for one indicator and lists or reloads the stored sync
 * configurations. post and postByDay check user authority and resolve the indicator. They build a
 * UsageDetailsSyncContext with a time period from CollectorTimePeriodProvider, the area normalised
 * by ValidationUtils and a page size. They run the DataSyncActuator taken from the indicator's own
 * sync configuration and return the count, time and message the actuator left in the context.
 * getAllSyncConfigurations maps every row of the crusc_data_sync_configuration table into a
 * SyncDataInfo with a source and a target side. reloadConfigurations re-runs init on the injected
 * configuration bean.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.configuration.SyncDataConfiguration;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.ValidationUtils;
import com.drarenor.app.cloud.resources.indicator.sync.ConnectionInfo;
import com.drarenor.app.cloud.resources.indicator.sync.DataSyncActuator;
import com.drarenor.app.cloud.resources.indicator.sync.SyncDataInfo;
import com.drarenor.app.cloud.resources.indicator.sync.UsageDetailsSyncContext;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.om.IOMUsageDetailsJdbcSyncService;
import com.drarenor.app.cloud.resources.service.time.CollectorTimePeriodProvider;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWBaseServiceResult;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service("OMUsageDetailsJdbcSyncServiceImpl")
public class OMUsageDetailsJdbcSyncServiceImpl implements IOMUsageDetailsJdbcSyncService {
    private Log log = LogFactory.getLog(OMUsageDetailsJdbcSyncServiceImpl.class);


    /**
     * Result map key for the synced row count taken from the context.
     */
    public static final String DATA_KEY_SYNC_DATA_ROW_COUNT = "syncRowCount";

    /**
     * Result map key for the sync time taken from the context.
     */
    public static final String DATA_KEY_SYNC_DATA_TIME = "syncTime(ms)";

    /**
     * Result map key for the message text the actuator leaves in the context.
     */
    public static final String DATA_KEY_SYNC_DATA_MESSAGE_DETRAIL = "syncMessageDetail";

    @Autowired
    private UsageIndicatorManager manager;
    @Autowired
    private DWDao dao;



    /**
     * Injected configuration bean; only reloadConfigurations uses it, because the sync methods
     * declare a local variable of the same name that shadows it.
     */
    @Autowired
    private SyncDataConfiguration syncDataConfiguration;




    @Override
    public DWBaseServiceResult<Boolean, Map<String, Object>> post(String indicatorId, String area, String dateHour) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();

        DWBaseServiceResult<Boolean, Map<String, Object>> baseServiceResult = new DWBaseServiceResult();
        // 构造比对参数
        UsageIndicator indicator = manager.get(indicatorId);
        // Without an interval type the provider chooses the period from the indicator and dateHour
        // alone; postByDay passes DAY instead.
        TimePeriod rangeTimePeriod = CollectorTimePeriodProvider.getTimePeriod(indicator,dateHour);

        //封装context
        UsageDetailsSyncContext collectContext = new UsageDetailsSyncContext();
        collectContext.setIndicator(indicator);
        // The raw area argument is passed through ValidationUtils before it reaches the actuator.
        collectContext.setArea(ValidationUtils.getArea(area));
        collectContext.setTimePeriod(rangeTimePeriod);
        collectContext.setPageSize(1000);
        //从indicator中获取数据同步配置
        SyncDataConfiguration syncDataConfiguration = indicator.getSyncDataConfiguration();
        // Assert.notNull throws IllegalArgumentException with this message when the indicator has
        // no sync configuration, before any sync starts.
        Assert.notNull(syncDataConfiguration,"获取数据同步配置信息为空");
        DataSyncActuator dataSyncActuator = syncDataConfiguration.getSyncActuator();

        Map<String, Object> collectInfo = new LinkedHashMap<>();
        // The actuator runs first; the count, time and message are read only afterwards because it
        // writes them into the same context.
        dataSyncActuator.sync(collectContext);
        collectInfo.put(DATA_KEY_SYNC_DATA_ROW_COUNT, collectContext.getCollectCount());
        collectInfo.put(DATA_KEY_SYNC_DATA_TIME, collectContext.getCollectTime());
        collectInfo.put(DATA_KEY_SYNC_DATA_MESSAGE_DETRAIL, collectContext.getMessage());
        baseServiceResult.setSuccess(true);
        baseServiceResult.setData(collectInfo);

        return baseServiceResult;
    }

    @Override
    public DWBaseServiceResult<Boolean, Map<String, Object>> postByDay(String indicatorId, String area, String dateHour) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();

        DWBaseServiceResult<Boolean, Map<String, Object>> baseServiceResult = new DWBaseServiceResult();
        // 构造比对参数
        UsageIndicator indicator = manager.get(indicatorId);
        // The same string argument is read with the DAY interval type, so the period spans a day
        // rather than the default interval.
        TimePeriod rangeTimePeriod = CollectorTimePeriodProvider.getTimePeriod(indicator,dateHour, CollectorTimePeriodProvider.CollectorIntervalType.DAY);

        //封装context
        UsageDetailsSyncContext collectContext = new UsageDetailsSyncContext();
        collectContext.setIndicator(indicator);
        collectContext.setArea(ValidationUtils.getArea(area));
        collectContext.setTimePeriod(rangeTimePeriod);
        // Daily sync pages 5000 rows, five times the page size of post.
        collectContext.setPageSize(5000);
        //从indicator中获取数据同步配置
        SyncDataConfiguration syncDataConfiguration = indicator.getSyncDataConfiguration();
        Assert.notNull(syncDataConfiguration,"获取数据同步配置信息为空");
        DataSyncActuator dataSyncActuator = syncDataConfiguration.getSyncActuator();

        Map<String, Object> collectInfo = new LinkedHashMap<>();
        dataSyncActuator.sync(collectContext);
        collectInfo.put(DATA_KEY_SYNC_DATA_ROW_COUNT, collectContext.getCollectCount());
        collectInfo.put(DATA_KEY_SYNC_DATA_TIME, collectContext.getCollectTime());
        collectInfo.put(DATA_KEY_SYNC_DATA_MESSAGE_DETRAIL, collectContext.getMessage());
        baseServiceResult.setSuccess(true);
        baseServiceResult.setData(collectInfo);

        return baseServiceResult;
    }

    /**
     * SneakyThrows lets checked exceptions from dao.select escape although the method declares
     * none.
     */
    @Override
    @SneakyThrows
    public List<SyncDataInfo> getAllSyncConfigurations() {
        List<SyncDataInfo> syncDataInfoList = new ArrayList<>();
        DWQueryInfo queryInfo = new DWQueryInfo("crusc_data_sync_configuration");
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Tenant filtering is switched off, so rows from every tenant are returned.
        option.setTenantEnabled(false);
        DWDataSet resultData = dao.select(queryInfo, option);
        DWDataRowCollection list = resultData.getTable("crusc_data_sync_configuration").getRows();
        // Each row becomes one SyncDataInfo in row order; it is added to the list first and filled
        // in afterwards through the same reference.
        list.forEach(item -> {
            SyncDataInfo syncDataInfo = new SyncDataInfo();
            syncDataInfoList.add(syncDataInfo);
            syncDataInfo.setArea((String) item.get("area"));
            syncDataInfo.setIndicatorId((String) item.get("indicatorId"));
            SyncDataInfo.Source source = new SyncDataInfo.Source();
            syncDataInfo.setSource(source);
            // The URL, user name and password columns are wrapped into one ConnectionInfo for the
            // source side.
            ConnectionInfo sourceConnectionInfo = new ConnectionInfo((String) item.get("sourceUrl"), (String) item.get("sourceUserName"), (String) item.get("sourcePassWord"));
            source.setConnectionInfo(sourceConnectionInfo);
            source.setDbType((String) item.get("sourceDbType"));
            source.setDbName((String) item.get("sourceDbName"));
            source.setSourceTableName((String) item.get("sourceTableName"));
            source.setQuery((String) item.get("sourceQuery"));
            // The comma list is split into column names; a null sourceColumns value throws
            // NullPointerException and aborts the whole listing.
            source.setColumns(((String)item.get("sourceColumns")).split(","));

            SyncDataInfo.Target target = new SyncDataInfo.Target();
            syncDataInfo.setTarget(target);
            ConnectionInfo targetConnectionInfo = new ConnectionInfo((String) item.get("targetUrl"), (String) item.get("targetUserName"), (String) item.get("targetPassWord"));
            target.setConnectionInfo(targetConnectionInfo);
            target.setDbType((String) item.get("targetDbType"));
            target.setTargetTableName((String) item.get("targetTableName"));
            target.setPreSql((String) item.get("targetPreSql"));
            // Target columns are split the same way, and a null value fails in the same manner.
            target.setColumns(((String) item.get("targetColumns")).split(","));

        });

        return syncDataInfoList;
    }

    @Override
    public DWBaseServiceResult reloadConfigurations() {
        // init is called on the injected bean directly, and the fixed success message is returned
        // without checking its outcome.
        syncDataConfiguration.init();
        return new DWBaseServiceResult("数据同步参数重载成功");
    }
}
