/*
 * Loads usage indicator definitions from the crusc indicator tables, caches them, and writes
 * changes back to those tables. At startup, init first fills primaryList with rows whose parent is
 * null. It then converts every other row, with its cascaded child rows, into a
 * StandardUsageIndicator; primaryList must come first because convert resolves each parent through
 * loadPrimary. Each converted indicator is copied onto the same-id indicator held by
 * UsageIndicatorInstanceLoader, and virtual ones are gathered into a list shared with that loader.
 * update and delete rewrite the child tables with raw SQL, execute the data set, then refresh or
 * prune the cached lists so that later load calls see the new state.
 */
package com.drarenor.app.cloud.resources.indicator;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.component.TenantInfo;
import com.drarenor.app.cloud.resources.dao.StandardUsageDetailsDao;
import com.drarenor.app.cloud.resources.indicator.calculator.HttpResponseDataWrapper;
import com.drarenor.app.cloud.resources.indicator.collector.AbstractDetailsCollector;
import com.drarenor.app.cloud.resources.indicator.collector.CollectorHttpRequestBaseSupplier;
import com.drarenor.app.cloud.resources.indicator.exception.DWInvalidScheduleTimeException;
import com.drarenor.app.cloud.resources.indicator.pojo.DataCollectionInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.DataSourceInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.FieldInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.FunctionFieldInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.SuspendedIndicator;
import com.drarenor.app.cloud.resources.service.pojo.UsageIndicatorPageableQueryParams;
import com.drarenor.app.cloud.resources.service.utils.DataRowExtraInfoUtils;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWBatchCondition;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWOnColumn;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWPaginationQueryResult;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryInfoBuilder;
import com.drarenor.app.dao.DWQueryJoinRelation;
import com.drarenor.app.dao.DWQueryJoinTable;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.dao.DWSQLExecutionResult;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowState;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.DWDataTableBuilder;
import com.drarenor.app.data.DWReferenceDataRowCollection;
import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jakarta.annotation.PostConstruct;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 資源消耗指標資料庫載入
 */
public class DBUsageIndicatorLoader implements UsageIndicatorLoader, IUsageIndicatorDao {
    // 取得 Logger
    private static Log log = LogFactory.getLog(DBUsageIndicatorLoader.class);
    
    /**
     * Master table. It holds both primary indicators (parent null) and the indicators under them;
     * the support-area, details, stats and collection tables refer to its rows through
     * indicatorId.
     */
    public static final String TABLE_INDICATOR_INFO =                             "crusc_indicator_info";
    public static final String TABLE_DS_STATS_INFO =                              "crusc_indicator_ds_stats_info";
    public static final String TABLE_DS_DETAILS_INFO =                            "crusc_indicator_ds_details_info";
    public static final String TABLE_DS_COLLECTION_INFO =                         "crusc_indicator_ds_collection_info";
    public static final String TABLE_INDICATOR_SUPPORT_AREAS =                    "crusc_indicator_support_areas";
    /**
     * Child of the details info table: each row points at a details row through detailsId, so
     * update and deleteIndicatorChildRows delete these rows before the details rows they point at.
     */
    public static final String TABLE_DS_DETAILS_GROUP_COLUMNS =                   "crusc_indicator_ds_details_group_columns";
    /**
     * Child of the stats info table, linked by statsId; its rows are deleted before the stats rows
     * for the same reason as the group columns.
     */
    public static final String TABLE_DS_STATS_CATEGORY_COLUMNS =                  "crusc_indicator_ds_stats_category_columns";
    
    /**
     * Indicator ids are matched exactly by load and loadVirtually, but ignoring case when update
     * and delete replace or remove cached entries.
     */
    public static final String COLUMN_ID =                                        "id";
    public static final String COLUMN_NAME =                                      "name";
    /**
     * Read into setOrder by convert; orderComparator sorts the cached indicators by this order
     * after init and after each update.
     */
    public static final String COLUMN_SEQ =                                       "seq"; // = order
    public static final String COLUMN_TYPE =                                      "type";
    public static final String COLUMN_UNIT =                                      "unit";
    public static final String COLUMN_ALARM_PERCENTAGE =                          "alarmPercentage";
    public static final String COLUMN_ALARM_EMAIL_RECIPIENTS_TO =                 "alarmEmailRecipientsTo";
    @Deprecated
    public static final String COLUMN_DEFAULT_CALCULATE_TIME =                    "defaultCalculateTime";
    /**
     * Combined with the minute column by ValidationUtils in updateCalculatorScheduleTimeFormat to
     * form the indicator's default calculate schedule; a rejected pair becomes a status message
     * rather than an error.
     */
    public static final String COLUMN_DEFAULT_CALCULATE_HOUR =                    "defaultCalculateHour";
    public static final String COLUMN_DEFAULT_CALCULATE_MINUTE =                  "defaultCalculateMinute";
    public static final String COLUMN_DEFAULT_COLLECT_TIME =                      "defaultCollectTime";
    /**
     * This minute value alone feeds the default collect schedule built in
     * updateCollectScheduleTimeFormat.
     */
    public static final String COLUMN_DEFAULT_COLLECT_MINUTE =                    "defaultCollectMinute";
    public static final String COLUMN_VISIBLE =                                   "visible";
    /**
     * A null parent marks a primary indicator. selectPrimaryList asks for parent equal to null,
     * while the full query, selectList and delete ask for parent not equal to null, so the two
     * kinds end up in separate lists.
     */
    public static final String COLUMN_PARENT =                                    "parent";
    public static final String COLUMN_OWNER =                                     "owner";
    /**
     * When true, convert rejects the row if UsageIndicatorInstanceLoader already holds that id,
     * loadDataSourceInfo skips the details, stats and collection tables, and addVirtually puts the
     * indicator into virtuallyIndicators.
     */
    public static final String COLUMN_VIRTUALLY =                                 "virtually";
    public static final String COLUMN_COST_DETAIL_URL =                           "costDetailUrl";
    public static final String COLUMN_CREATE_USER =                               "createUser";
    public static final String COLUMN_CREATE_USER_NAME =                          "createUserName";
    public static final String COLUMN_CREATE_TIME =                               "createTime";
    public static final String COLUMN_MODIFY_USER =                               "modifyUser";
    public static final String COLUMN_MODIFY_USER_NAME =                          "modifyUserName";
    public static final String COLUMN_MODIFY_TIME =                               "modifyTime";
    
    // 支援地區表的欄位
    public static final String COLUMN_CLOUD =                                     "cloud";
    public static final String COLUMN_AREA =                                      "area";
    /**
     * Per-area schedule columns. loadSupportCloudAreaInfo turns them into per-area calculate and
     * collect schedules, and updateIndicatorIdAndCreateState turns an empty string in any of the
     * three into null before insert.
     */
    public static final String COLUMN_CALCULATE_HOUR =                            "calculateHour";
    public static final String COLUMN_CALCULATE_MINUTE =                          "calculateMinute";
    public static final String COLUMN_COLLECT_MINUTE =                            "collectMinute";
    /**
     * Ties each child-table row to its master indicator. update and deleteIndicatorChildRows
     * delete by it, and updateIndicatorIdAndCreateState overwrites it with the master row's id.
     */
    public static final String COLUMN_INDICATOR_ID =                              "indicatorId";
    public static final String COLUMN_CHARGE_UNIT =                               "chargeUnit";
    public static final String COLUMN_UNIT_COST =                                 "unitCost";
    public static final String COLUMN_SELLING_PRICE =                             "sellingPrice";
    
    // 詳細資料來源表的欄位
    public static final String COLUMN_TABLE_NAME =                                "tableName";
    /**
     * Holds the name of a column in the details table, not a value; the boolean column after it
     * says whether that column may be null.
     */
    public static final String COLUMN_CONSUMER_TENANT_ID_NAME_COLUMN_NAME =         "consumerTenantIdColumnName";
    public static final String COLUMN_IS_CONSUMER_TENANT_ID_NULLABLE =              "isConsumerTenantIdNullable";
    public static final String COLUMN_CONSUMER_APP_ID_COLUMN_NAME =               "consumerAppIdColumnName";
    public static final String COLUMN_IS_CONSUMER_APP_ID_NULLABLE =               "isConsumerAppIdNullable";
    public static final String COLUMN_USAGE_AMOUNT_COLUMN_NAME =                  "usageAmountColumnName";
    /**
     * When true, loadDetailsDataSourceInfo calls setUsageAmountPerRow on the details table info.
     */
    public static final String COLUMN_IS_USAGE_AMOUNT_PER_ROW =                   "isUsageAmountPerRow";
    public static final String COLUMN_USAGE_DATE_TIME_COLUMN_NAME =               "usageDateTimeColumnName";
    public static final String COLUMN_HAS_USAGE_DATE_COLUMN =                     "hasUsageDateColumn";
    
    // 持久物件類別欄位
    public static final String COLUMN_DAO_CLASS_NAME                              = "daoClassName";
    
    // 收集資料來源表的欄位
    public static final String COLUMN_DETAILS_QUERY_URL_CONFIG_KEY =              "detailsQueryUrlConfigKey";
    public static final String COLUMN_DETAILS_COLLECTOR_CLASS_NAME =              "detailsCollectorClassName";
    public static final String COLUMN_REQUEST_BASE_SUPPLIER_CLASS =               "requestBaseSupplierClass";
    public static final String COLUMN_RESPONSE_DATA_WRAPPER_CLASS =               "responseDataWrapperClass";
    
    // 詳細資料來源分組欄位表的欄位
    public static final String COLUMN_GROUP_DETAILS_ID =                          "detailsId";
    /**
     * Same column name as COLUMN_NAME. In the group-columns table it names the column in the
     * details table, and the next constant names the matching column in the stats table.
     */
    public static final String COLUMN_GROUP_COLUMN_NAME_IN_DETAILS_TABLE =        "name";
    public static final String COLUMN_GROUP_COLUMN_NAME_IN_STATS_TABLE =          "statsTableColumnName";
    /**
     * A null or empty format makes loadDetailsDataSourceInfo build a plain FieldInfo; any other
     * value builds a FunctionFieldInfo that carries the format.
     */
    public static final String COLUMN_GROUP_COLUMN_FUNCTION_FORMAT =              "functionFormat";
    public static final String COLUMN_GROUP_COLUMN_IS_RESOURCE_OWNER_COLUMN =     "isResourceOwnerColumn";
    
    // 統計資料來源分類欄位表的欄位
    public static final String COLUMN_CATEGORY_STATS_ID =                         "statsId";
    public static final String COLUMN_CATEGORY_COLUMN_NAME_IN_STATS_TABLE =       "name";
    /**
     * Comma-separated list. loadStatsDataSourceInfo splits it on commas without trimming, so "a,
     * b" gives "a" and " b".
     */
    public static final String COLUMN_CATEGORY_COLUMN_VALUES_IN_STATS_TABLE =     "valueSet";
    
    /**
     * Not stored in the table: attachParentIndicatorName and attachISVName set these two keys on
     * query result rows after the select.
     */
    public static final String VIRTUAL_COLUMN_PARENT_NAME =                       "parentName";
    public static final String VIRTUAL_COLUMN_OWNER_NAME =                        "ownerName";
    
    /**
     * Primary indicators, kept as id and name only. init and updatePrimary rebuild this list from
     * the database, and convert reads it to resolve each indicator's parent.
     */
    private List<BaseUsageIndicator> primaryList = new ArrayList<>();
    /**
     * Converted non-primary indicators, kept sorted by orderComparator. update replaces or appends
     * one entry, delete removes entries, and load() returns a read-only view of this same list.
     */
    private List<UsageIndicator> indicators = new ArrayList<UsageIndicator>();

    /**
     * The same list object is passed to the instance loader through setVirtuallyIndicators, and
     * later add and remove calls change that object in place. Copy-on-write lets readers iterate
     * the list while update or delete modify it.
     */
    private List<UsageIndicator> virtuallyIndicators = new CopyOnWriteArrayList<>();

    @Autowired
    private DWDao dao;
    
    @Autowired
    private StandardUsageDetailsDao standardUsageDetailsDao;
    
    @Autowired
    private ISVInfoProvider isvInfoProvider;
    
    @Autowired
    private UsageIndicatorValidator usageIndicatorValidator;

    @Autowired
    private UsageIndicatorInstanceLoader indicatorInstanceLoader;
    
    /**
     * Shared comparator used to re-sort indicators after init and after each single-indicator
     * refresh.
     */
    private UsageIndicatorInstanceLoader.OrderComparator orderComparator = new UsageIndicatorInstanceLoader.OrderComparator();
    
    /**
     * Runs once after injection, so dao and the instance loader are already set; every step below
     * queries one of them. A row that fails to convert is logged and skipped, so one bad indicator
     * does not stop startup. Exceptions from the primary query, the full select or the check still
     * propagate out of this method and fail bean creation.
     */
    @PostConstruct
    private void init() throws Exception {
        this.primaryList.clear();
        
        // Primary indicators are loaded before any conversion because convert looks each parent up
        // in primaryList; a parent id not found there leaves the indicator with a null parent.
        DWDataSet primaryDataSet = this.selectPrimaryList();
        for (DWDataRow row : primaryDataSet.getTables().getPrimaryTable().getRows()) {
            String id = (String)row.get(COLUMN_ID);
            String name = (String)row.get(COLUMN_NAME);
            this.primaryList.add(new BaseUsageIndicator(id, name));
        }
        
        this.indicators.clear();
        DWDataSet dataSet = this.selectAll();
        for (DWDataRow row : dataSet.getTables().getPrimaryTable().getRows()) {
            try {
                UsageIndicator indicator = this.convert(row);
                log.info(String.format("indicator(id=%s) has been loaded successfully.", indicator.getId()));

                this.indicators.add(indicator);
            } catch (Exception e) {
                log.error(String.format("data row(%s) convert to indicator failed!", row), e);
            }
        }
        // Sorted before the sync, so virtual indicators reach virtuallyIndicators in display
        // order.
        this.indicators.sort(this.orderComparator);
        syncExtraInfoToInstanceLoader();
        // Runs after the sync, so it compares configuration bean indicators that already carry the
        // database values copied onto them.
        checkIndicatorInstance();
    }

    /**
     * For every indicator held by the instance loader, finds the database indicator with the same
     * id or short code and reports each differing field through the error log. A mismatch is only
     * logged; reflection errors from compare are the only failures this method passes on.
     */
    private void checkIndicatorInstance() throws Exception{
        log.info("> start to check db indicators...");
        List<UsageIndicator> configInstanceList = this.indicatorInstanceLoader.load();

        for(UsageIndicator i : configInstanceList) {
                log.info(">> check id=" + i.getId());
                UsageIndicator dbIndicator = this.load(i.getId());

                this.compare(i, dbIndicator);
        }
        log.info("> done!");
    }

    /**
     * Compares only the fields declared by UsageIndicator itself, not those of its subtypes or
     * supertypes. Null against non-null counts as different and two nulls as equal. A non-null
     * pair is compared with Objects.equals only when its class is String or reports itself
     * primitive; any other pair is treated as equal. For example, a target name "CPU" against a
     * null name logs one difference.
     */
    private void compare(Object target, Object other) throws Exception{
        // A missing database indicator is logged once, and no field comparison is attempted for
        // it.
        if(target instanceof UsageIndicator && other == null) {
            log.error(">>> db indicator is not exist!");
        } else {
            Field[] fields = UsageIndicator.class.getDeclaredFields();

            for (Field f : fields) {
                // Needed because getDeclaredFields also returns private fields, which f.get cannot
                // read otherwise.
                f.setAccessible(true);
                Object targetValue = f.get(target);
                Object otherValue = f.get(other);

                boolean isDifferent = false;
                if (targetValue == null && otherValue != null) {
                    isDifferent = true;
                } else if (targetValue != null && otherValue == null) {
                    isDifferent = true;
                } else if (targetValue == null && otherValue == null) {
                    isDifferent = false;
                } else {
                    Class clazz = targetValue.getClass();
                    if (clazz == String.class || clazz.isPrimitive()) {
                        isDifferent = !Objects.equals(targetValue, otherValue);
                    }
                }

                if (isDifferent) {
                    log.error(String.format(">>> field value is different! target=%s other=%s", targetValue, otherValue));
                }
            }
        }
    }

    /**
     * 將資料庫指標的額外資訊同步至 Configuration Bean，並更新虛擬指標清單
     */
    private void syncExtraInfoToInstanceLoader() {
        // Built once and reused for every indicator in the loop; the per-indicator overload builds
        // its own only when it is given null.
        UsageIndicatorValidator.ExistTableNameProvider existTableNameProvider = new UsageIndicatorValidator.ExistTableNameProvider(this.dao);

        for (UsageIndicator dbIndicator : this.indicators) {

            syncExtraInfoToInstanceLoader(dbIndicator, existTableNameProvider);
        }

        // Handed over after the loop, when every indicator has been added or removed; later
        // changes still reach the loader through the same list object.
        indicatorInstanceLoader.setVirtuallyIndicators(virtuallyIndicators);
    }

    /**
     * Keeps virtuallyIndicators in step with one database indicator. A virtual indicator is
     * refused when the instance loader also defines it. Otherwise, any entry with the same id or
     * short code is removed before the new one is added, so repeated updates of "X" leave a single
     * entry for "X". A non-virtual indicator is removed by id, ignoring case, which covers an
     * indicator switched back from virtual.
     */
    private void addVirtually(UsageIndicator dbIndicator) {
        if(dbIndicator.isVirtually()) {
            UsageIndicator configurationBeanIndicator = this.indicatorInstanceLoader.load(dbIndicator.getId());
            if (configurationBeanIndicator != null) {
                //只會存在Configuration Bean 則不能是虛擬指標
                log.warn("This Indicator Can Not Add Into Virtually Indicator:"+dbIndicator.getId());
                return;
            }
            // loadVirtually matches the id or short code exactly, so an older entry whose id
            // differs only in case is not removed at this step.
            configurationBeanIndicator =this.loadVirtually(dbIndicator.getId());
            if(configurationBeanIndicator!=null) {
                log.info("This Indicator removed from Virtually:"+configurationBeanIndicator.getId());
                virtuallyIndicators.remove(configurationBeanIndicator);
            }
            log.info("This Indicator Add Into Virtually:" + dbIndicator.getId());
            virtuallyIndicators.add(dbIndicator);
        }else {
            boolean rflage = virtuallyIndicators.removeIf( indicator -> indicator.getId().equalsIgnoreCase(dbIndicator.getId()));
            if(rflage) {
                log.info("This Indicator Removed From Virtually:" + dbIndicator.getId());
            }
        }

    }


    /**
     * Copies database settings onto the instance loader's indicator with the same id. The database
     * value wins for name, order, visibility, parent, owner, virtual flag, cost URL, unit, alarm
     * settings, support areas and, when present, collection info. A database indicator without a
     * matching configuration bean only affects the virtual list. A null provider is replaced by a
     * new one, which is how updateAndSyncToInstanceLoader calls this for a single indicator.
     */
    private void syncExtraInfoToInstanceLoader(UsageIndicator dbIndicator, UsageIndicatorValidator.ExistTableNameProvider existTableNameProvider) {
        if (existTableNameProvider == null) {
            existTableNameProvider = new UsageIndicatorValidator.ExistTableNameProvider(this.dao);
        }

        /**虛擬指標管理 新增/移除*/
        addVirtually(dbIndicator);

        // Looked up after addVirtually, so a database-only indicator has already been added to or
        // removed from the virtual list before this early return.
        UsageIndicator configurationBeanIndicator = this.indicatorInstanceLoader.load(dbIndicator.getId());
        if (configurationBeanIndicator == null)
            return;

        /**
         * 以資料庫的支援區域取代 Configuration bean 的支援區域
         */
        configurationBeanIndicator.clearSupportArea();
        // The bean's areas are cleared just above, so an area deleted from the database also
        // disappears from the bean instead of remaining beside the new ones.
        for (Map.Entry<String, Set<IndicatorCloudAreaInfo>> item : dbIndicator.getSupportAreaMap().entrySet())
        {
            item.getValue().stream().forEach(info -> {
                configurationBeanIndicator.addSupportArea(info);
            });
        }

        /**
         * 同步資料庫的指標設定至 Configuration Bean
         */
        configurationBeanIndicator.setName(dbIndicator.getName());
        configurationBeanIndicator.setOrder(dbIndicator.getOrder());
        configurationBeanIndicator.setVisible(dbIndicator.isVisible());
        configurationBeanIndicator.setParent(dbIndicator.getParent());
        configurationBeanIndicator.setOwner(dbIndicator.getOwner());
        configurationBeanIndicator.setVirtually(dbIndicator.isVirtually());
        configurationBeanIndicator.setCostDetailUrl(dbIndicator.getCostDetailUrl());
        configurationBeanIndicator.setUsageUnit(dbIndicator.getUsageUnit());
        configurationBeanIndicator.setAlarmPercentage(dbIndicator.getAlarmPercentage());
        configurationBeanIndicator.setAlarmEmailRecipientsTo(dbIndicator.getAlarmEmailRecipientsTo());
        // The collection set in the database (URL setting key, collector, request and response
        // form) takes the place of the Configuration Bean's.
        if (dbIndicator.getDataSourceInfo() != null && dbIndicator.getDataSourceInfo().getCollectionInfo() != null) {
            // Runs only when the database indicator has a collection row. Otherwise, for example
            // for a virtual indicator whose data sources were never loaded, the bean keeps its own
            // collection settings.
            configurationBeanIndicator.getDataSourceInfo().setCollectionInfo(dbIndicator.getDataSourceInfo().getCollectionInfo());
        }

        // Validates the bean after all copying, so it checks the merged settings; a suspension
        // result is only logged and does not undo the sync.
        SuspendedIndicator suspendedIndicator = this.usageIndicatorValidator.validateTable(configurationBeanIndicator, existTableNameProvider);
        if (suspendedIndicator != null ) {
            log.error(String.format("!!!suspend reason >>> %s", suspendedIndicator.getReasons()));
        }


    }

    private UsageIndicator updateAndSyncToInstanceLoader(String indicatorId) throws Exception {
        UsageIndicator updatedDBIndicator = null;

        DWDataRow dbIndicatorRow = this.select(indicatorId);
        try {
            if (dbIndicatorRow == null)
                return null;

            updatedDBIndicator = convert(dbIndicatorRow);
            boolean foundOldIndicator = false;
            for (int i = 0; i < this.indicators.size(); i++) {
                if (updatedDBIndicator.getId().equalsIgnoreCase(this.indicators.get(i).getId())) {
                    this.indicators.set(i, updatedDBIndicator);
                    foundOldIndicator = true;
                    break;
                }
            }

            if (!foundOldIndicator)
                this.indicators.add(updatedDBIndicator);

            // Re-sorted because the update may have changed the seq value, or appended a new
            // indicator at the end.
            this.indicators.sort(this.orderComparator);

            log.info(String.format("indicator(id=%s) has been updated successfully.", updatedDBIndicator.getId()));

            syncExtraInfoToInstanceLoader(updatedDBIndicator, null);

            return updatedDBIndicator;
        } catch (Exception e) {
            log.error(String.format("updated data row(%s) convert to indicator failed!", dbIndicatorRow), e);
            throw e;
        }
    }

    @Override
    public UsageIndicator load(String id) {
        // Matches the id or the short code exactly and returns the first match in display order,
        // or null.
        return this.indicators.stream().filter(i -> Objects.equals(i.getId(), id) || Objects.equals(i.getShortCode(), id)).findFirst().orElse(null);
    }

    @Override
    public List<UsageIndicator> load() {
        // A read-only view of the live list, not a snapshot: later updates show through it, and
        // callers cannot change it.
        return Collections.unmodifiableList(this.indicators);
    }

    @Override
    public UsageIndicator loadVirtually(String id) {
        return this.virtuallyIndicators.stream().filter(i -> Objects.equals(i.getId(), id) || Objects.equals(i.getShortCode(), id)).findFirst().orElse(null);

    }

    @Override
    public List<UsageIndicator> loadVirtually() {
        // Same view behaviour as load(), over the copy-on-write list that is also shared with the
        // instance loader.
        return Collections.unmodifiableList(this.virtuallyIndicators);
    }


    @Override
    public BaseUsageIndicator loadPrimary(String id) {
        // Primary indicators are matched by id only; they carry no short code here.
        return this.primaryList.stream().filter(i -> Objects.equals(i.getId(), id)).findFirst().orElse(null);
    }

    @Override
    public List<BaseUsageIndicator> loadPrimary() {
        return Collections.unmodifiableList(this.primaryList);
    }

    /**
     * Builds the default calculate schedule from the row's hour and minute columns. An invalid
     * pair is logged and recorded as a status message on the indicator, so the indicator still
     * loads; a null result from ValidationUtils is stored as it is.
     */
    private void updateCalculatorScheduleTimeFormat(StandardUsageIndicator instance, DWDataRow indicatorRow) throws Exception {
        Integer defaultCalculatorHour = (Integer)indicatorRow.get(COLUMN_DEFAULT_CALCULATE_HOUR);
        Integer defaultCalculatorMinute = (Integer)indicatorRow.get(COLUMN_DEFAULT_CALCULATE_MINUTE);
        try {
            String scheduleTime = ValidationUtils.convertToCalculatorScheduleTimeFormat("Default calculator schedule time", defaultCalculatorHour, defaultCalculatorMinute);

            instance.setDefaultScheduleCalculateTime(scheduleTime);
        } catch (DWInvalidScheduleTimeException ex) {
            log.warn("updateCalculatorScheduleTimeFormat failed!", ex);

            instance.addStatus(ex.getMessage());
        }
    }

    /**
     * Same handling as the calculate schedule, but the collect schedule takes only a minute value.
     */
    private void updateCollectScheduleTimeFormat(StandardUsageIndicator instance, DWDataRow indicatorRow) throws Exception {
        Integer defaultCollectMinute = (Integer)indicatorRow.get(COLUMN_DEFAULT_COLLECT_MINUTE);
        try {
            String scheduleTime = ValidationUtils.convertToCollectorScheduleTimeFormat("Default collect schedule time", defaultCollectMinute);

            instance.setDefaultScheduleCollectTime(scheduleTime);
        } catch (DWInvalidScheduleTimeException ex) {
            log.warn("updateCollectScheduleTimeFormat failed!", ex);

            instance.addStatus(ex.getMessage());
        }
    }

    /**
     * 將資料庫的指標資料列轉換為指標
     */
    private UsageIndicator convert(DWDataRow indicatorRow) throws Exception {
        // Builds a StandardUsageIndicator from one master row whose child tables were cascaded in
        // by createIndicatorFullQueryInfo; a null row gives null. The steps run in a fixed order:
        // schedules and plain columns first, then support areas, then data sources, because
        // collection URLs are built per support area. Missing details or stats rows throw
        // DWDataException, which init logs and skips and update passes on.
        StandardUsageIndicator instance = null;

        if (indicatorRow != null) {
            // 1. 判斷是否為指標,如果是虛擬指標不能為基礎指標
            if(((boolean)indicatorRow.get(COLUMN_VIRTUALLY))==true) {
                //是虛擬指標 並且 存在configuration instance ？則異常
                if(this.indicatorInstanceLoader.load((String)indicatorRow.get(COLUMN_ID))!= null) {
                    // Raised for a row flagged virtual whose id the instance loader already
                    // defines; init logs and skips such a row, while updateAndSyncToInstanceLoader
                    // rethrows.
                    throw new RuntimeException("基础指标不能转换成虚拟指标");
                }
            }

            String id = (String)indicatorRow.get(COLUMN_ID);
            String name = (String)indicatorRow.get(COLUMN_NAME);
            // The cast unboxes to int, so a null type value throws a NullPointerException here.
            int type = (Integer)indicatorRow.get(COLUMN_TYPE);
            instance = new StandardUsageIndicator(id, name, type);
            instance.setDataSourceInfo(new DataSourceInfo());
            this.updateCalculatorScheduleTimeFormat(instance, indicatorRow);
            this.updateCollectScheduleTimeFormat(instance, indicatorRow);
            instance.setUsageUnit((String)indicatorRow.get(COLUMN_UNIT));
            instance.setVisible((Boolean)indicatorRow.get(COLUMN_VISIBLE));
            instance.setOrder((Integer)indicatorRow.get(COLUMN_SEQ));
            // The parent is looked up in primaryList by id only, so it must be loaded first; an
            // unknown id gives a null parent.
            instance.setParent(this.loadPrimary((String)indicatorRow.get(COLUMN_PARENT))); // model的型別要是BaseUsageIndicator, 不能用UsageIndicator
            instance.setOwner((String)indicatorRow.get(COLUMN_OWNER));
            instance.setVirtually((Boolean)indicatorRow.get(COLUMN_VIRTUALLY));
            instance.setCostDetailUrl((String)indicatorRow.get(COLUMN_COST_DETAIL_URL));
            instance.setAlarmPercentage((Integer)indicatorRow.get(COLUMN_ALARM_PERCENTAGE));
            instance.setAlarmEmailRecipientsTo((String)indicatorRow.get(COLUMN_ALARM_EMAIL_RECIPIENTS_TO));
  

            // Areas must be loaded before loadDataSourceInfo, because loadCollectDataSourceInfo
            // builds one query URL for each area in the support area map.
            this.loadSupportCloudAreaInfo(instance, indicatorRow);
            this.loadDataSourceInfo(instance, indicatorRow);
        }

        return instance;
    }

    /**
     * Details are loaded before stats because StandardStatsTableInfo is built on the details table
     * info; collection comes last because it reads the support areas set earlier in convert.
     */
    private void loadDataSourceInfo(StandardUsageIndicator indicator, DWDataRow indicatorRow) throws Exception {
        // 虛擬指標不會從DB去取得詳細與統計資料
        if (indicator.isVirtually()) {
            return ;
        }

        // 標準詳細資料載入
        StandardDetailsTableInfo standardDetailsTableInfo = this.loadDetailsDataSourceInfo(indicator, indicatorRow);

        // 標準統計資料載入
        this.loadStatsDataSourceInfo(indicator, indicatorRow, standardDetailsTableInfo);

        // 收集資料載入
        this.loadCollectDataSourceInfo(indicator, indicatorRow);
    }

    /**
     * Creates a helper object from a text setting. A null or blank text gives null. Text starting
     * with "bean:" in any letter case fetches a Spring bean by the rest of the text; any other
     * text is loaded as a class name and built with its no-argument constructor. For example
     * "bean:fooCollector" looks up bean "fooCollector". A result that is not of requiredType
     * throws DWDataException naming the caption.
     */
    private<T> T createInstance(String createCaption, String createInfo, Class<T> requiredType) throws Exception {
        if (createInfo == null) {
            return null;
        }

        createInfo = createInfo.trim();
        if (createInfo.isEmpty()) {
            return null;
        }

        createInfo = createInfo.trim();
        Object instance = null;
        // 以 "bean:" 開頭時透過 Spring Bean 取得實例，否則以類別名稱建立
        if (createInfo.toLowerCase().startsWith("bean:")) {
            // The prefix is matched in lower case, but the bean id keeps its original case, so
            // "BEAN:abc" looks up "abc".
            String beanId = createInfo.substring("bean:".length());

            instance = SpringContextUtils.getBean(beanId);
        } else {
            // Uses this class's class loader, so the named class must be visible to it and have an
            // accessible no-argument constructor.
            Class createType = DBUsageIndicatorLoader.class.getClassLoader().loadClass(createInfo);

            instance = createType.newInstance();
        }

        // Class.isInstance returns false for null, so a missing bean is also reported as the wrong
        // type.
        if (!requiredType.isInstance(instance)) {
            throw new DWDataException(String.format("[%s] - %s is not %s", createCaption, createInfo, requiredType.getName()));
        }

        return (T)instance;
    }

    /**
     * Reads only the first cascaded collection row. With no row, the data source keeps a null
     * collection info, which is also what lets a configuration bean keep its own collection
     * settings during sync.
     */
    private void loadCollectDataSourceInfo(StandardUsageIndicator indicator, DWDataRow indicatorRow) throws Exception {
        DWReferenceDataRowCollection collectInfoRows = (DWReferenceDataRowCollection)indicatorRow.get(TABLE_DS_COLLECTION_INFO);
        if (collectInfoRows.size() > 0) {
            Environment environment = SpringContextUtils.getEnvironment();

            DWDataRow collectDsRow = collectInfoRows.get(0);
            DataCollectionInfo dci = new DataCollectionInfo();
            
            // 詳細資料查詢 URL
            String urlConfigKeyFormat = (String)collectDsRow.get(COLUMN_DETAILS_QUERY_URL_CONFIG_KEY);
            // The stored value is a format string filled with the indicator id and then the area.
            // For example, with format "%s.%s.url", id "cpu" and area "tw", the URL is read from
            // the Spring property "cpu.tw.url"; an undefined property gives a null URL for that
            // area.
            indicator.getSupportAreaMap().values().forEach(l -> {
                l.forEach(s -> {
                    dci.setDetailsQueryUrl(s.getArea(), environment.getProperty(String.format(urlConfigKeyFormat, indicator.getId(), s.getArea())));
                });
            });
            
            // 實例化 DetailsCollector
            String detailsCollectorInfo = (String)collectDsRow.get(COLUMN_DETAILS_COLLECTOR_CLASS_NAME);
            // Each of the three helpers may be left null by a blank setting, and a setting of the
            // wrong type fails the whole conversion.
            dci.setDetailsCollector(this.createInstance(COLUMN_DETAILS_COLLECTOR_CLASS_NAME, detailsCollectorInfo, AbstractDetailsCollector.class));
            
            // 實例化 HttpRequestBaseSupplier
            String requestBaseSupplierClass = (String)collectDsRow.get(COLUMN_REQUEST_BASE_SUPPLIER_CLASS);
            dci.setHttpRequestBaseSupplier(this.createInstance(COLUMN_REQUEST_BASE_SUPPLIER_CLASS, requestBaseSupplierClass, CollectorHttpRequestBaseSupplier.class));
            
            // 實例化 HttpResponseDataWrapper
            String responseDataWrapperClass = (String)collectDsRow.get(COLUMN_RESPONSE_DATA_WRAPPER_CLASS);
            dci.setResponseDataWrapper(this.createInstance(COLUMN_RESPONSE_DATA_WRAPPER_CLASS, responseDataWrapperClass, HttpResponseDataWrapper.class));

            indicator.getDataSourceInfo().setCollectionInfo(dci);
        }
    }
    
    /**
     * Turns each cascaded support-area row into an IndicatorCloudAreaInfo and derives its per-area
     * schedules. The area is added before its schedules are checked, so an area with an invalid
     * schedule is still supported; only a status message is recorded.
     */
    private void loadSupportCloudAreaInfo(StandardUsageIndicator indicator, DWDataRow indicatorRow) {
        DWReferenceDataRowCollection supportAreaRows = (DWReferenceDataRowCollection)indicatorRow.get(TABLE_INDICATOR_SUPPORT_AREAS);
        for (DWDataRow row : supportAreaRows) {
            IndicatorCloudAreaInfo cloudAreaInfo = new IndicatorCloudAreaInfo((String)row.get(COLUMN_CLOUD), (String)row.get(COLUMN_AREA));
            cloudAreaInfo.setCalculateHour((Integer)row.get(COLUMN_CALCULATE_HOUR));
            cloudAreaInfo.setCalculateMinute((Integer)row.get(COLUMN_CALCULATE_MINUTE));
            cloudAreaInfo.setCollectMinute((Integer)row.get(COLUMN_COLLECT_MINUTE));
            cloudAreaInfo.setChargeUnit((String)row.get(COLUMN_CHARGE_UNIT));
            cloudAreaInfo.setUnitCost((BigDecimal)row.get(COLUMN_UNIT_COST));
            cloudAreaInfo.setSellingPrice((BigDecimal)row.get(COLUMN_SELLING_PRICE));
            indicator.addSupportArea(cloudAreaInfo);
            
            // An invalid hour or minute adds a status message instead of failing; a null result
            // means no schedule, and nothing is set for that area.
            try {
                String caption = String.format("Cloud=%s Area=%s calculator schedule time", cloudAreaInfo.getCloud(), cloudAreaInfo.getArea());
                String calculateScheduleTime = ValidationUtils.convertToCalculatorScheduleTimeFormat(caption, cloudAreaInfo.getCalculateHour(), cloudAreaInfo.getCalculateMinute());
                if (calculateScheduleTime != null) {
                    indicator.setScheduleCalculateTime(cloudAreaInfo.getArea(), calculateScheduleTime);
                }
            } catch (DWInvalidScheduleTimeException e) {
                indicator.addStatus(e.getMessage());
            }
            
            // Same rule for the collect schedule, which uses only the collect minute.
            try {
                String caption = String.format("Cloud=%s Area=%s collector schedule time", cloudAreaInfo.getCloud(), cloudAreaInfo.getArea());
                String collectScheduleTime = ValidationUtils.convertToCollectorScheduleTimeFormat(caption, cloudAreaInfo.getCollectMinute());
                if (collectScheduleTime != null) {
                    indicator.setScheduleCollectTime(cloudAreaInfo.getArea(), collectScheduleTime);
                }
            } catch (DWInvalidScheduleTimeException e) {
                indicator.addStatus(e.getMessage());
            }
        }
    }

    /**
     * Details table info is required: no cascaded details row throws DWDataException, and only the
     * first row is used. The boolean flags are unboxed, so a null flag throws. Each group-column
     * row becomes a FieldInfo or FunctionFieldInfo. When more than one row is flagged as the
     * resource owner column, the last one wins because the setter runs once for each flagged row.
     */
    private StandardDetailsTableInfo loadDetailsDataSourceInfo(StandardUsageIndicator indicator, DWDataRow indicatorRow) {
        DWReferenceDataRowCollection detailsInfoRows = (DWReferenceDataRowCollection)indicatorRow.get(TABLE_DS_DETAILS_INFO);
        if (detailsInfoRows.size() == 0) {
            throw new DWDataException(String.format("indicator(id=%s) has no details table info!", indicator.getId()));
        }

        DWDataRow detailsDsRow = detailsInfoRows.get(0);
        
        StandardDetailsTableInfo standardDetailsTableInfo  = new StandardDetailsTableInfo((String)detailsDsRow.get(COLUMN_TABLE_NAME));
        standardDetailsTableInfo.setISVTenantIdColumnName((String)detailsDsRow.get(COLUMN_CONSUMER_TENANT_ID_NAME_COLUMN_NAME), (boolean)detailsDsRow.get(COLUMN_IS_CONSUMER_TENANT_ID_NULLABLE));
        standardDetailsTableInfo.setAppIdColumnName((String)detailsDsRow.get(COLUMN_CONSUMER_APP_ID_COLUMN_NAME), (boolean)detailsDsRow.get(COLUMN_IS_CONSUMER_APP_ID_NULLABLE));
        standardDetailsTableInfo.setUsageAmountColumnName((String)detailsDsRow.get(COLUMN_USAGE_AMOUNT_COLUMN_NAME));
        if ((boolean)detailsDsRow.get(COLUMN_IS_USAGE_AMOUNT_PER_ROW)) {
            standardDetailsTableInfo.setUsageAmountPerRow();
        }
        standardDetailsTableInfo.setUsageDateTimeColumnName((String)detailsDsRow.get(COLUMN_USAGE_DATE_TIME_COLUMN_NAME));
        if ((boolean)detailsDsRow.get(COLUMN_HAS_USAGE_DATE_COLUMN)) {
            standardDetailsTableInfo.enableUsageDateColumn();
        }
        
        DWReferenceDataRowCollection detailsGroupColumnRows = (DWReferenceDataRowCollection)detailsDsRow.get(TABLE_DS_DETAILS_GROUP_COLUMNS);
        List<FieldInfo> groupFieldInfoList = new ArrayList<>();
        for (DWDataRow row : detailsGroupColumnRows) {
            String functionFormat = (String)row.get(COLUMN_GROUP_COLUMN_FUNCTION_FORMAT);
            
            FieldInfo groupField;
            // A null or empty function format means the details column is copied to the stats
            // column as it is; any other format gives a FunctionFieldInfo carrying the format.
            if (functionFormat == null || functionFormat.isEmpty()) {
                groupField = new FieldInfo((String)row.get(COLUMN_GROUP_COLUMN_NAME_IN_DETAILS_TABLE), (String)row.get(COLUMN_GROUP_COLUMN_NAME_IN_STATS_TABLE));
            } else {
                FunctionFieldInfo goupFunctionField = new FunctionFieldInfo((String)row.get(COLUMN_GROUP_COLUMN_NAME_IN_DETAILS_TABLE), (String)row.get(COLUMN_GROUP_COLUMN_NAME_IN_STATS_TABLE));
                goupFunctionField.setFunctionFormat(functionFormat);
                
                groupField = goupFunctionField;
            }

            groupFieldInfoList.add(groupField);
            
            if ((boolean)row.get(COLUMN_GROUP_COLUMN_IS_RESOURCE_OWNER_COLUMN)) {
                standardDetailsTableInfo.setResourceOwnerAppIdGroupColumn(groupField);
            }
        }
        // Group columns keep the order of the cascaded rows.
        standardDetailsTableInfo.setGroupColumns(groupFieldInfoList.toArray(new FieldInfo[0]));

        // Passed to standardUsageDetailsDao only after every setting and group column is in place,
        // so it receives the complete table info.
        this.standardUsageDetailsDao.accept(standardDetailsTableInfo);

        indicator.getDataSourceInfo().setDetailsTableInfo(standardDetailsTableInfo);

        return standardDetailsTableInfo;
    }

    /**
     * Stats table info is required and built on the details table info returned by
     * loadDetailsDataSourceInfo; only the first cascaded stats row is used. Each category row sets
     * one stats column and its allowed values.
     */
    private void loadStatsDataSourceInfo(StandardUsageIndicator indicator, DWDataRow indicatorRow, StandardDetailsTableInfo detailsTableInfo) {
        DWReferenceDataRowCollection statsInfoRows = (DWReferenceDataRowCollection)indicatorRow.get(TABLE_DS_STATS_INFO);
        if (statsInfoRows.size() > 0) {
            DWDataRow statsDsRow = statsInfoRows.get(0);
            StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(
                                                            (String)statsDsRow.get(COLUMN_TABLE_NAME),
                                                             detailsTableInfo);

            DWReferenceDataRowCollection statsCategoryColumnRows = (DWReferenceDataRowCollection)statsDsRow.get(TABLE_DS_STATS_CATEGORY_COLUMNS);
            for (DWDataRow row : statsCategoryColumnRows) {
                // A null valueSet throws a NullPointerException here, and the split does not trim,
                // so "a, b" gives "a" and " b".
                statsTableInfo.setCategory((String)row.get(COLUMN_CATEGORY_COLUMN_NAME_IN_STATS_TABLE), ((String)row.get(COLUMN_CATEGORY_COLUMN_VALUES_IN_STATS_TABLE)).split(","));
            }

            indicator.getDataSourceInfo().setStatsTableInfo(statsTableInfo);
        } else {
            throw new DWDataException(String.format("indicator(id=%s) has no stats table info!", indicator.getId()));
        }
    }

    /**
     * Pages through non-primary indicators for listing, with tenant filtering off. The master
     * table is left-joined to itself as "p" to reach each parent. The optional params "name",
     * "parentName" and "owner" add LIKE filters wrapped in %, so "cpu" becomes "%cpu%". Result
     * rows then get parentName, ownerName and a unit name attached before the page is returned.
     */
    @Override
    public DWPaginationQueryResult selectList(UsageIndicatorPageableQueryParams queryInfo) throws Exception {
        DWPagableQueryInfo realQueryInfo = new DWPagableQueryInfo(TABLE_INDICATOR_INFO);
        realQueryInfo.setPageSize(queryInfo.getPageSize());
        realQueryInfo.setPageNumber(queryInfo.getPageNumber());
        String[] fieldArray = new String[] {
                COLUMN_ID,
                COLUMN_NAME,
                COLUMN_ALARM_PERCENTAGE,
                COLUMN_ALARM_EMAIL_RECIPIENTS_TO,
                COLUMN_VIRTUALLY,
                COLUMN_COST_DETAIL_URL,
                COLUMN_PARENT,
                String.format("p.%s as %s", COLUMN_NAME, VIRTUAL_COLUMN_PARENT_NAME),
                COLUMN_OWNER,
                COLUMN_UNIT,
                COLUMN_CREATE_USER,
                COLUMN_CREATE_USER_NAME,
                COLUMN_CREATE_TIME,
                COLUMN_MODIFY_USER,
                COLUMN_MODIFY_USER_NAME,
                COLUMN_MODIFY_TIME
        };
        realQueryInfo.addSelectField(fieldArray);
        
        // Joins the parent row: p.id equals this row's parent column, and rows without a matching
        // parent still appear because the join is a left join.
        realQueryInfo.setJoinOnColumn(DWQueryJoinRelation.LeftJoin,
                new DWQueryJoinTable(TABLE_INDICATOR_INFO, "p"),
                new DWOnColumn[] {
                        new DWOnColumn(COLUMN_ID, DWQueryValueOperator.Equals, COLUMN_PARENT)
                });
        
        // Restricts the list to indicators that have a parent, which leaves primary indicators
        // out.
        realQueryInfo.addFieldInfo(COLUMN_PARENT, DWQueryValueOperator.NotEquals, null);
        
        Map<String, String> params = queryInfo.getParams();
        if (params != null) {
            String queryIndicator = params.get("name");
            String queryParent = params.get("parentName");
            String queryOwner = params.get("owner");

            // The name filter matches the indicator id or its name; both conditions sit in one OR
            // subcondition, so either match is enough.
            if (queryIndicator != null && !queryIndicator.isEmpty()) {
                DWQueryCondition subCondition = new DWQueryCondition();
                subCondition.ORJoin()
                            .addFieldInfo(COLUMN_ID, DWQueryValueOperator.Like, new Object[] { String.format("%%%s%%", queryIndicator) })
                            .addFieldInfo(COLUMN_NAME, DWQueryValueOperator.Like, new Object[] { String.format("%%%s%%", queryIndicator) });
 
                realQueryInfo.getCondition().addCondition(subCondition);
            }
            
            // The parentName filter matches the parent's id or name through the "p" alias, again
            // joined by OR.
            if (queryParent != null && !queryParent.isEmpty()) {
                DWQueryCondition subCondition = new DWQueryCondition();
                subCondition.ORJoin()
                            .addFieldInfo("p." + COLUMN_ID, DWQueryValueOperator.Like, new Object[] { String.format("%%%s%%", queryParent) })
                            .addFieldInfo("p." + COLUMN_NAME, DWQueryValueOperator.Like, new Object[] { String.format("%%%s%%", queryParent) });
 
                realQueryInfo.getCondition().addCondition(subCondition);
            }
            
            if (queryOwner != null && !queryOwner.isEmpty()) {
                realQueryInfo.addFieldInfo(COLUMN_OWNER, DWQueryValueOperator.Like, new Object[] { String.format("%%%s%%", queryOwner) });
            }
        }
        
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Indicator tables are read across tenants, as in every other query in this class.
        option.setTenantEnabled(false);
        DWPaginationQueryResult paginationQueryResult = this.dao.selectWithPage(realQueryInfo, option);
        
        DWDataTable indicatorInfoTable = paginationQueryResult.getDataSet().getTables().getPrimaryTable();
        // parentName is set again by a separate lookup after the page is read, overwriting the
        // value selected through the join.
        this.attachParentIndicatorName(indicatorInfoTable);
        this.attachISVName(indicatorInfoTable);
        indicatorInfoTable.getRows().forEach(r -> DataRowExtraInfoUtils.attachUnitName(r));
        
        return paginationQueryResult;
    }

    /**
     * Reads the given indicators with every cascaded child table and attaches parentName and
     * ownerName. The full query also requires a non-null parent, so a primary indicator id among
     * the oids yields no row.
     */
    @Override
    public DWDataSet select(List<Object> oids) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        DWQueryInfo queryInfo = this.createIndicatorFullQueryInfo(option);
        DWQueryInfoBuilder builder = new DWQueryInfoBuilder();
        builder.setPrimaryKeyName(COLUMN_ID).setOids(oids).buildInFixedCondition(queryInfo);

        DWDataSet dataSet = this.dao.select(queryInfo, option);
        DWDataTable indicatorInfoTable = dataSet.getTables().getPrimaryTable();
        this.attachParentIndicatorName(indicatorInfoTable);
        this.attachISVName(indicatorInfoTable);

        return dataSet;
    }
    
    private void attachParentIndicatorName(DWDataTable indicatorInfoTable) throws Exception {
        // 取得 id set
        Set<String> parentIdSet = indicatorInfoTable.getRows().stream().map(r -> (String)r.get(COLUMN_PARENT)).filter(p -> p != null).collect(Collectors.toSet());
        
        // Stays empty when no row has a parent, so every row then gets a null parentName without a
        // query.
        Map<String, String> parentIndexMap = Collections.emptyMap();
        if (parentIdSet.size() > 0 ) {
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);
            
            DWQueryInfo parentNameQueryInfo = new DWQueryInfo(TABLE_INDICATOR_INFO);
            parentNameQueryInfo.addSelectField(new String[]{COLUMN_ID, COLUMN_NAME});
        
            String[] parentIdArray = new String[parentIdSet.size()];
            parentIdSet.toArray(parentIdArray);
            parentNameQueryInfo.addFieldInfo(COLUMN_ID, DWQueryValueOperator.In, parentIdArray);

            // The map ignores case, so a parent column "CPU" still finds the name of a row whose
            // id is "cpu".
            parentIndexMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            DWDataSet parentDataSet = this.dao.select(parentNameQueryInfo, option);
            for (DWDataRow row : parentDataSet.getTables().getPrimaryTable().getRows()) {
                parentIndexMap.put(row.get(COLUMN_ID), row.get(COLUMN_NAME));
            }
        }

        for (DWDataRow indicatorRow : indicatorInfoTable.getRows()) {
            // A parent id with no matching row gives a null parentName.
            indicatorRow.set(VIRTUAL_COLUMN_PARENT_NAME, parentIndexMap.get(indicatorRow.get(COLUMN_PARENT)));
        }
    }
    
    private void attachISVName(DWDataTable indicatorInfoTable) {
        // 取得 isv id set
        Set<String> isvIdSet = indicatorInfoTable.getRows().stream().map(r -> (String)r.get(COLUMN_OWNER)).filter(o -> o != null).collect(Collectors.toSet());

        // 取得 ISV 資訊(tenant: id and name)
        Map<String, TenantInfo> tenantInfoMap = Collections.emptyMap();
        // The ISV provider is called once for all distinct owners; with no owners it is not called
        // and every ownerName becomes null.
        if (isvIdSet.size() > 0) {
            tenantInfoMap = this.isvInfoProvider.getTenantInfo(isvIdSet);
        }
        
        // 填入 isvName
        for (DWDataRow indicatorRow : indicatorInfoTable.getRows()) {
            TenantInfo tenantInfo = tenantInfoMap.get(indicatorRow.get(COLUMN_OWNER));
            // An owner the provider does not return gets a null ownerName.
            indicatorRow.set(VIRTUAL_COLUMN_OWNER_NAME, tenantInfo == null ? null : tenantInfo.getName());
        }
    }

    /**
     * Reads every non-primary indicator with all cascaded child tables; init converts each row.
     */
    @Override
    public DWDataSet selectAll() throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        DWQueryInfo queryInfo = this.createIndicatorFullQueryInfo(option);

        return this.dao.select(queryInfo, option);
    }

    /**
     * Reads one indicator with all cascaded child tables; updateAndSyncToInstanceLoader treats a
     * null result as a missing indicator.
     */
    private DWDataRow select(String indicatorId) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        DWQueryInfo queryInfo = this.createIndicatorFullQueryInfo(option);
        queryInfo.addEqualInfo(COLUMN_ID, indicatorId);

        return this.dao.selectOne(queryInfo, option);
    }
    
    /**
     * Builds the query and also changes the option passed in, so the caller must pass that same
     * option to the select. Each cascade makes child rows readable from the parent row under the
     * child table's name, which is how convert gets them; group columns hang under a details row,
     * and category columns under a stats row.
     */
    private DWQueryInfo createIndicatorFullQueryInfo(DWDataSetOperationOption option) {
        DWQueryInfo queryInfo = new DWQueryInfo(TABLE_INDICATOR_INFO);
        // Only non-primary indicators are loaded into the indicator cache.
        queryInfo.addFieldInfo(COLUMN_PARENT, DWQueryValueOperator.NotEquals, null);
        
        option.setTenantEnabled(false);
        
        option.addCascadeQuery(TABLE_INDICATOR_INFO, TABLE_DS_DETAILS_INFO);
        option.addCascadeQuery(TABLE_DS_DETAILS_INFO, TABLE_DS_DETAILS_GROUP_COLUMNS);
        option.addCascadeQuery(TABLE_INDICATOR_INFO, TABLE_DS_STATS_INFO);
        option.addCascadeQuery(TABLE_DS_STATS_INFO, TABLE_DS_STATS_CATEGORY_COLUMNS);
        option.addCascadeQuery(TABLE_INDICATOR_INFO, TABLE_DS_COLLECTION_INFO);
        option.addCascadeQuery(TABLE_INDICATOR_INFO, TABLE_INDICATOR_SUPPORT_AREAS);
        
        return queryInfo;
    }
    
    @Override
    public DWDataSet selectPrimaryList() throws Exception {
        DWQueryInfo queryInfo = new DWQueryInfo(TABLE_INDICATOR_INFO);
        queryInfo.addSelectField(new String[]{COLUMN_ID, COLUMN_NAME});
        // A null parent marks a primary indicator; only the id and name are needed for
        // BaseUsageIndicator.
        queryInfo.addFieldInfo(COLUMN_PARENT, DWQueryValueOperator.Equals, null);

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        
        DWDataSet dataSet = this.dao.select(queryInfo, option);
        
        return dataSet;
    }

    /**
     * Checks that every row is primary and that no indicator still refers to a removed one, writes
     * the data set, then rebuilds primaryList from the database. Indicators already in the cache
     * keep the BaseUsageIndicator parent objects they were built with; only the list is rebuilt.
     */
    @Override
    public DWSQLExecutionResult updatePrimary(DWDataSet dataSet) throws Exception {
        this.verifyPrimaryIndicator(dataSet);
        
        DWSQLExecutionResult result = this.updateIndicator(dataSet);

        this.primaryList.clear();
        for (DWDataRow row : this.selectPrimaryList().getTables().getPrimaryTable().getRows()) {
            this.primaryList.add(new BaseUsageIndicator((String)row.get(COLUMN_ID), (String)row.get(COLUMN_NAME)));
        }

        return result;
    }

    @Override
    @Transactional (propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public DWSQLExecutionResult deletePrimary(@NotNull List<String> oids) throws Exception {
        // A data set holding only removed master rows, so the checks in updatePrimary cover
        // exactly these ids.
        DWDataSet dataSet = new DWDataTableBuilder()
                            .setName(TABLE_INDICATOR_INFO)
                            .setDeletedOids(oids.stream().map(o -> (Object)o).collect(Collectors.toList()))
                            .create()
                            .getDataSet();
        
        // A referenced primary indicator throws before anything is written, and the transaction
        // rolls back on any Exception.
        return this.updatePrimary(dataSet);
    }
    
    /**
     * Writes one indicator and replaces its child rows. At most one master row may be new or
     * updated. When there is one, every existing child row for that id is deleted with raw SQL,
     * and the incoming child rows are re-marked as new with that id, so the child tables in the
     * data set act as a full replacement. For example, updating "cpu" with two support-area rows
     * leaves exactly those two rows. The cache is then refreshed from the database.
     */
    @Override
    @Transactional (propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public DWSQLExecutionResult update(DWDataSet dataSet) throws Exception {
        // 新增或修改的指標 id
        String indicatorId = null;
         
        // master table
        DWDataTable indicatorInfoTable = dataSet.getTable(TABLE_INDICATOR_INFO, false);
        // A data set without the master table skips the child rebuild and is only executed by
        // updateIndicator.
        if (indicatorInfoTable != null) {
            // 取得首次指標id，並判斷是否為新增資料或修改資料
            long appendCount = indicatorInfoTable.getRows().stream().filter(r -> r.isNew()).collect(Collectors.counting());
            // New and updated rows are counted together, so one new row plus one updated row also
            // exceeds the limit.
            long updateCount = indicatorInfoTable.getRows().stream().filter(r -> r.isUpdate()).collect(Collectors.counting());
            
            long totalCount = appendCount + updateCount;
            // For example, two new master rows throw here before anything is deleted.
            if (totalCount > 1) {
                throw new DWDataException("You can only append or update one indicator info!");
            } else if (totalCount == 1) {
                DWDataRow appendRow = indicatorInfoTable.getRows().stream().filter(r -> r.isNew()).findFirst().orElse(null);
                DWDataRow updateRow = indicatorInfoTable.getRows().stream().filter(r -> r.isUpdate()).findFirst().orElse(null);
                
                // With a total of one, only one of the two can be non-null.
                DWDataRow masterRow = appendRow == null ? updateRow : appendRow;
                indicatorId = (String)masterRow.get(COLUMN_ID);
                if (indicatorId == null) {
                    throw new DWDataException("Indicator id is null!");
                }

                // 以指標 id 建立批次條件
                DWBatchCondition batchCondition = new DWBatchCondition();
                batchCondition.addFieldInfo(COLUMN_INDICATOR_ID, DWQueryValueOperator.Equals, new Object[] { indicatorId });

                // 拼接 SQL
                List<DWSqlInfo> allDetailTableDeleteSQLInfoList = new ArrayList<>();
                // One buffer is reused for every statement and cleared with setLength(0) before
                // the next one.
                StringBuffer detailTableDeleteSQL = new StringBuffer();
                
                // 刪除 TABLE_INDICATOR_SUPPORT_AREAS
                detailTableDeleteSQL.append("DELETE FROM ").append(TABLE_INDICATOR_SUPPORT_AREAS).append(" WHERE ").append(COLUMN_INDICATOR_ID).append(" = ?");
                allDetailTableDeleteSQLInfoList.add(new DWSqlInfo(detailTableDeleteSQL.toString(), Collections.singletonList(indicatorId)));

                // 刪除 TABLE_DS_DETAILS_INFO
                detailTableDeleteSQL.setLength(0);
                detailTableDeleteSQL.append("DELETE FROM ").append(TABLE_DS_DETAILS_INFO).append(" WHERE ").append(COLUMN_INDICATOR_ID).append(" = ?");
                DWSqlInfo deleteDsDetailsSqlInfo = new DWSqlInfo(detailTableDeleteSQL.toString(), Collections.singletonList(indicatorId));

                detailTableDeleteSQL.setLength(0);
                // The subquery is built by turning the details delete into "SELECT ID FROM ...
                // WHERE indicatorId = ?", so it needs the same single parameter. It must run while
                // the details rows still exist, which is why it is added to the list before the
                // details delete.
                detailTableDeleteSQL.append("DELETE FROM ").append(TABLE_DS_DETAILS_GROUP_COLUMNS)
                                    .append(" WHERE ").append(COLUMN_GROUP_DETAILS_ID).append(" IN ").append("(")
                                    .append(deleteDsDetailsSqlInfo.getSql().replace("DELETE FROM ", "SELECT ID FROM ")).append(")");
                allDetailTableDeleteSQLInfoList.add(new DWSqlInfo(detailTableDeleteSQL.toString(), deleteDsDetailsSqlInfo.getParametersAsList()));
                // The details delete runs after the group-column delete that depends on its rows.
                allDetailTableDeleteSQLInfoList.add(deleteDsDetailsSqlInfo);
            
                // 刪除 TABLE_DS_STATS_INFO
                detailTableDeleteSQL.setLength(0);
                detailTableDeleteSQL.append("DELETE FROM ").append(TABLE_DS_STATS_INFO).append(" WHERE ").append(COLUMN_INDICATOR_ID).append(" = ?");
                DWSqlInfo deleteDsStatsSqlInfo = new DWSqlInfo(detailTableDeleteSQL.toString(), Collections.singletonList(indicatorId));

                detailTableDeleteSQL.setLength(0);
                detailTableDeleteSQL.append("DELETE FROM ").append(TABLE_DS_STATS_CATEGORY_COLUMNS)
                                    .append(" WHERE ").append(COLUMN_CATEGORY_STATS_ID).append(" IN ").append("(")
                                    .append(deleteDsStatsSqlInfo.getSql().replace("DELETE FROM ", "SELECT ID FROM ")).append(")");
                allDetailTableDeleteSQLInfoList.add(new DWSqlInfo(detailTableDeleteSQL.toString(), deleteDsStatsSqlInfo.getParametersAsList()));
                allDetailTableDeleteSQLInfoList.add(deleteDsStatsSqlInfo);
                
                // 刪除 TABLE_DS_COLLECTION_INFO
                detailTableDeleteSQL.setLength(0);
                detailTableDeleteSQL.append("DELETE FROM ").append(TABLE_DS_COLLECTION_INFO).append(" WHERE ").append(COLUMN_INDICATOR_ID).append(" = ?");
                allDetailTableDeleteSQLInfoList.add(new DWSqlInfo(detailTableDeleteSQL.toString(), Collections.singletonList(indicatorId)));
                
                // 執行 SQL
                DWDataSetOperationOption option = new DWDataSetOperationOption();
                option.setTenantEnabled(false);
                
                // Statements run in list order: support areas, group columns, details, category
                // columns, stats, collection.
                for (DWSqlInfo deleteSQL : allDetailTableDeleteSQLInfoList) {
                    this.dao.update(option, deleteSQL.getSql(), deleteSQL.getParameters());
                }
                
                // 將明細資料填入指標 id 並設為新增狀態
                this.buildSupportAreasTableRowCreateState(indicatorId, dataSet);
                this.buildDsDetailsTableRowCreateState(indicatorId, dataSet);
                this.buildDsStatsTableRowCreateState(indicatorId, dataSet);
                this.buildDsCollectionTableRowCreateState(indicatorId, dataSet);
            } else {
                log.warn("Theare is no any master table info, no future action.");
            }
        }
        
        // Runs even when no master row was counted, which is the path the delete method takes.
        DWSQLExecutionResult result = this.updateIndicator(dataSet);

        // Only a written master row triggers a cache refresh; a failure there propagates and rolls
        // back the transaction.
        if (indicatorId != null) {
            this.updateAndSyncToInstanceLoader(indicatorId);
        }

        return result;
    }

    private void resetScheduleIfNecessary(UsageIndicator updatedDBIndicator) {
        UsageIndicator configurationBeanIndicator = this.indicatorInstanceLoader.load(updatedDBIndicator.getId());
        if (configurationBeanIndicator == null)
            return;
    }

    /**
     * A data set without support areas adds none; the old rows have already been deleted by
     * update.
     */
    private void buildSupportAreasTableRowCreateState(String indicatorId, DWDataSet dataSet) {
        DWDataTable supportAreasTable = dataSet.getTable(TABLE_INDICATOR_SUPPORT_AREAS, false);
        if (supportAreasTable == null) {
            return;
        }
        
        supportAreasTable.getRows().stream().forEach(r -> {
            updateIndicatorIdAndCreateState(TABLE_INDICATOR_SUPPORT_AREAS, indicatorId, r);
        });
    }

    /**
     * Prepares details and group-column rows for insert. Group-column rows without any details row
     * are rejected; for example, 0 details rows and 3 group rows throw. Group rows lose any
     * uploaded detailsId, which updateIndicator's auto-increment option is set to fill from the
     * details table.
     */
    private void buildDsDetailsTableRowCreateState(String indicatorId, DWDataSet dataSet) {
        DWDataTable dsDetailsTable = dataSet.getTable(TABLE_DS_DETAILS_INFO, false);
        DWDataTable dsDetailsGroupColumnsTable = dataSet.getTable(TABLE_DS_DETAILS_GROUP_COLUMNS, false);

        int dsDetailsTableRowCount = dsDetailsTable == null ? 0 : dsDetailsTable.getRows().size();
        int dsDetailsGroupColumnsTableRowCount = dsDetailsGroupColumnsTable == null ? 0 : dsDetailsGroupColumnsTable.getRows().size();
        if (dsDetailsTableRowCount == 0 && dsDetailsGroupColumnsTableRowCount > 0) {
            throw new DWDataException(String.format("%s row count = 0, but %s row count > 0",
                                                        TABLE_DS_DETAILS_INFO, TABLE_DS_DETAILS_GROUP_COLUMNS));
        }

        if (dsDetailsTable != null) {
            dsDetailsTable.getRows().stream().forEach(r -> {
                updateIndicatorIdAndCreateState(TABLE_DS_DETAILS_INFO, indicatorId, r);
            });
        }
        
        if (dsDetailsGroupColumnsTable != null) {
            for (DWDataRow row : dsDetailsGroupColumnsTable.getRows()) {
                // The detailsId key is removed in any letter case before the row is marked new.
                removeColumn(row, COLUMN_GROUP_DETAILS_ID);
                DWDataRowState.setRowState(row, "C");
            }
        }
    }

    /**
     * Same rules as the details tables, applied to stats rows and their category columns, linked
     * by statsId.
     */
    private void buildDsStatsTableRowCreateState(String indicatorId, DWDataSet dataSet) {
        DWDataTable dsStatsTable = dataSet.getTable(TABLE_DS_STATS_INFO, false);
        DWDataTable dsStatsCategoryColumnsTable = dataSet.getTable(TABLE_DS_STATS_CATEGORY_COLUMNS, false);

        int dsStatsTableRowCount = dsStatsTable == null ? 0 : dsStatsTable.getRows().size();
        int dsStatsCategoryColumnsTableRowCount = dsStatsCategoryColumnsTable == null ? 0 : dsStatsCategoryColumnsTable.getRows().size();
        if (dsStatsTableRowCount == 0 && dsStatsCategoryColumnsTableRowCount > 0) {
            throw new DWDataException(String.format("%s row count = 0, but %s row count > 0",
                    TABLE_DS_STATS_INFO, TABLE_DS_STATS_CATEGORY_COLUMNS));
        }

        if (dsStatsTable != null) {
            dsStatsTable.getRows().stream().forEach(r -> {
                updateIndicatorIdAndCreateState(TABLE_DS_STATS_INFO, indicatorId, r);
            });
        }
        
        if (dsStatsCategoryColumnsTable != null) {
            for (DWDataRow row : dsStatsCategoryColumnsTable.getRows()) {
                // The statsId key is removed in any letter case before the row is marked new.
                removeColumn(row, COLUMN_CATEGORY_STATS_ID);
                DWDataRowState.setRowState(row, "C");
            }
        }
    }
    
    /**
     * A data set without a collection table adds no collection row, so the indicator is left
     * without collection info.
     */
    private void buildDsCollectionTableRowCreateState(String indicatorId, DWDataSet dataSet) {
        DWDataTable dsCollectionTable = dataSet.getTable(TABLE_DS_COLLECTION_INFO, false);
        if (dsCollectionTable == null) {
            return;
        }
        
        dsCollectionTable.getRows().stream().forEach(r -> {
            updateIndicatorIdAndCreateState(TABLE_DS_COLLECTION_INFO, indicatorId, r);
        });
    }
    
    /**
     * Prepares one child row for insert under the master indicator. An uploaded indicatorId must
     * be null, empty or exactly equal to the master id; for example, master "cpu" with row value
     * "mem" throws. Any uploaded id key is removed so the row is inserted without it.
     */
    private void updateIndicatorIdAndCreateState(String tableName, String indicatorId, DWDataRow row) {
        String userDefinedIndicatorId = (String)row.get(COLUMN_INDICATOR_ID);
        if (userDefinedIndicatorId != null && !userDefinedIndicatorId.isEmpty() && !indicatorId.equals(userDefinedIndicatorId)) {
            throw new DWDataException(String.format("%s data's indicator id(%s) is different with master data(%s)", tableName, userDefinedIndicatorId, indicatorId));
        }
        
        // 移除上傳的id
        removeColumn(row, COLUMN_ID);

        // Set after the check, so a null or empty uploaded value is simply replaced by the master
        // id.
        row.set(COLUMN_INDICATOR_ID, indicatorId);

        // 空字串轉為 null
        String[] supportEmptyStringConvertNullFieldArray = new String[] {
                COLUMN_CALCULATE_HOUR,
                COLUMN_CALCULATE_MINUTE,
                COLUMN_COLLECT_MINUTE
        };
        // Only an exact empty string becomes null; other values, and rows without these columns,
        // are left as they are. For example, calculateHour "" becomes null.
        for (String targetField : supportEmptyStringConvertNullFieldArray) {
	        if ("".equals(row.get(targetField))) {
	        		row.set(targetField, null);
	        }
        }

        
        // 設定為新增狀態
        DWDataRowState.setRowState(row, "C");
    }
    
    /**
     * Deletes non-primary indicators by id. Each id becomes its own subcondition "id = x and
     * parent not null", and the subconditions are ORed, so primary ids in oids are ignored. The
     * selected master rows are marked deleted, their child rows are removed by SQL first, the data
     * set is executed through update, and both cached lists drop the ids, ignoring case.
     */
    @Override
    @Transactional (propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public DWSQLExecutionResult delete(@NotNull List<String> oids) throws Exception {
        // 查詢要刪除的指標
        DWQueryInfo queryInfo = new DWQueryInfo(TABLE_INDICATOR_INFO);
        queryInfo.addSelectField(new String[]{COLUMN_ID, COLUMN_NAME});

        queryInfo.toOR();
        for (String id : oids) {
            DWQueryCondition subCondition = new DWQueryCondition();
            subCondition.addEqualInfo(COLUMN_ID, id);
            subCondition.addFieldInfo(COLUMN_PARENT, DWQueryValueOperator.NotEquals, null);

            queryInfo.getCondition().addCondition(subCondition);
        }
        
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        DWDataSet dataSet = this.dao.select(queryInfo, option);
        
        DWDataTable primaryTable = dataSet.getTables().getPrimaryTable();
        // Ids are captured before the rows are marked deleted, for the child deletes and for the
        // cache cleanup.
        List<String> deletedIds = primaryTable.getRows().stream().map(r -> (String)r.get(COLUMN_ID)).collect(Collectors.toList());
        int size = primaryTable.getRows().size();
        for (int i = 0; i < size; i++) {
            primaryTable.getRows().get(0).delete();
        }
        primaryTable.getRows().forEach(r -> r.delete());

        // Child rows are deleted before the master rows are written, within the same transaction.
        for (String deletedId : deletedIds) {
            this.deleteIndicatorChildRows(deletedId, option);
        }

        // Passing through update applies its single-row check to this data set too; the cached
        // lists are then cleaned here rather than by updateAndSyncToInstanceLoader.
        DWSQLExecutionResult result = this.update(dataSet);

        for (String deletedId : deletedIds) {
            // Removal ignores case, matching how update replaces entries.
            this.indicators.removeIf(ind -> ind.getId().equalsIgnoreCase(deletedId));
            this.virtuallyIndicators.removeIf(ind -> ind.getId().equalsIgnoreCase(deletedId));
        }

        return result;
    }

    /**
     * Runs the same six deletes as update, in the same order: the group-column and category
     * deletes go first because their subqueries read the details and stats rows deleted after
     * them. Every statement takes the indicator id as its only parameter.
     */
    private void deleteIndicatorChildRows(String indicatorId, DWDataSetOperationOption option) throws Exception {
        String where = " WHERE " + COLUMN_INDICATOR_ID + " = ?";
        String[] sqls = new String[] {
                "DELETE FROM " + TABLE_INDICATOR_SUPPORT_AREAS + where,
                "DELETE FROM " + TABLE_DS_DETAILS_GROUP_COLUMNS + " WHERE " + COLUMN_GROUP_DETAILS_ID + " IN (SELECT ID FROM " + TABLE_DS_DETAILS_INFO + where + ")",
                "DELETE FROM " + TABLE_DS_DETAILS_INFO + where,
                "DELETE FROM " + TABLE_DS_STATS_CATEGORY_COLUMNS + " WHERE " + COLUMN_CATEGORY_STATS_ID + " IN (SELECT ID FROM " + TABLE_DS_STATS_INFO + where + ")",
                "DELETE FROM " + TABLE_DS_STATS_INFO + where,
                "DELETE FROM " + TABLE_DS_COLLECTION_INFO + where
        };
        for (String sql : sqls) {
            DWSqlInfo sqlInfo = new DWSqlInfo(sql, Collections.singletonList(indicatorId));
            this.dao.update(option, sqlInfo.getSql(), sqlInfo.getParameters());
        }
    }
    
    /**
     * Every row still in the table must have a null parent; the first one that does not throws
     * with its position, so a row at index 2 with parent "cpu" reports "Row(index=2)". Then each
     * removed row is checked for child indicators that still refer to it.
     */
    private void verifyPrimaryIndicator(DWDataSet dataSet) throws Exception {
        // 驗證為基礎指標
        DWDataTable table = dataSet.getTable(TABLE_INDICATOR_INFO);
        int i = 0;
        for (DWDataRow row : table.getRows()) {
            if (row.get(COLUMN_PARENT) != null) {
                throw new DWBusinessException(String.format("Row(index=%s): primary indicator's parent is not null!", i));
            }
            
            i++;
        }

        // 驗證基礎指標沒有其他指標引用
        Iterator<DWDataRow> deleteRowIterator = table.getRows().getIteratorOfRemovedRows();
        // Removed rows are not in the normal row iteration above, so they are walked separately
        // through the removed-rows iterator.
        while (deleteRowIterator.hasNext()) {
            DWDataRow deleteRow = deleteRowIterator.next();
            String id = (String)deleteRow.get(COLUMN_ID);
            
            this.verifyReference(id);
        }
    }
    
    /**
     * Shared write path for update and updatePrimary: empty alarmPercentage strings become null,
     * new group-column and category rows get their parent ids from the rows inserted into the
     * details and stats tables, create and modify user fields are filled, and the whole data set
     * is executed with tenant filtering off.
     */
    private DWSQLExecutionResult updateIndicator(DWDataSet dataSet) throws Exception {
        // alarmPercentage 的空字串轉為 null
        this.vaildDataset(dataSet, DBUsageIndicatorLoader.TABLE_INDICATOR_INFO, COLUMN_ALARM_PERCENTAGE);

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        
        // 自動取得對應的 ID
        option.getInsertOption()
                .getAutoIncrementOption()
                    .addSource(DBUsageIndicatorLoader.TABLE_DS_DETAILS_INFO, DBUsageIndicatorLoader.TABLE_DS_DETAILS_GROUP_COLUMNS, COLUMN_GROUP_DETAILS_ID);
        
        // Each source pairs a parent table with a child table and the child column to fill from
        // the parent's generated id.
        option.getInsertOption()
                .getAutoIncrementOption()
                    .addSource(DBUsageIndicatorLoader.TABLE_DS_STATS_INFO, DBUsageIndicatorLoader.TABLE_DS_STATS_CATEGORY_COLUMNS, COLUMN_CATEGORY_STATS_ID);
        
        // 填入管理者資訊
        attachManagementInfo(dataSet, DBUsageIndicatorLoader.TABLE_INDICATOR_INFO);
        
        // 執行 Data Set
        return this.dao.execute(dataSet, option);
    }
    
    /**
     * Only a zero-length String becomes null; a missing table does nothing, and any other value is
     * left unchanged.
     */
    private void vaildDataset(DWDataSet dataSet, String tableName, String column) {
        DWDataTable table = dataSet.getTable(tableName);
        if (table == null) return;

        table.getRows().forEach(row -> {
            Object value = row.get(column);
            if (value instanceof String && ((String) value).length() == 0) {
                row.set(column, null);
            }
        });
    }

    /**
     * Counts the indicators whose parent is the given primary id and throws when there is at least
     * one; for example, a primary "base" with two children gives count 2 and is refused.
     */
    private void verifyReference(String primaryIndicatorId) throws Exception {
        // 驗證是否有父關係的 ID
        DWQueryInfo queryInfo = new DWQueryInfo(TABLE_INDICATOR_INFO);
        queryInfo.addSelectField(new String[]{"count(*) as count"});
        queryInfo.addSelectField(new String[]{COLUMN_ID, COLUMN_NAME});
        queryInfo.addFieldInfo(COLUMN_PARENT, DWQueryValueOperator.Equals, new Object[] { primaryIndicatorId });
        
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        
        DWDataRow row = this.dao.selectOne(queryInfo, option);
        // The cast expects the count column as a Long.
        if ((long)row.get("count") > 0L) {
            throw new DWDataException(String.format("Primary indicator id = %s has other indicator reference!", primaryIndicatorId));
        }
    }

    /**
     * Fills create or modify user fields from the current service context profile keys "userId"
     * and "userName". New rows get creator fields and lose any uploaded create time and modify
     * fields; updated rows get modifier fields and lose any uploaded create fields and modify
     * time, so those columns are not written from client data. Other rows are left untouched.
     */
    public static void attachManagementInfo(DWDataSet dataSet, String tableName) {
        DWDataTable table = dataSet.getTable(tableName);

        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        String userId = (String)profile.get("userId");
        String userName = (String)profile.get("userName");
        int i = 0;
        for (DWDataRow row : table.getRows()) {
            // Only the user id and name are set here; the time columns are removed rather than
            // filled.
            if (row.isNew()) {
                row.set(COLUMN_CREATE_USER, userId);
                row.set(COLUMN_CREATE_USER_NAME, userName);
                
                removeColumn(row, COLUMN_CREATE_TIME);
                removeColumn(row, COLUMN_MODIFY_USER);
                removeColumn(row, COLUMN_MODIFY_USER_NAME);
                removeColumn(row, COLUMN_MODIFY_TIME);
            } else if (row.isUpdate()) {
                row.set(COLUMN_MODIFY_USER, userId);
                row.set(COLUMN_MODIFY_USER_NAME, userName);

                removeColumn(row, COLUMN_CREATE_USER);
                removeColumn(row, COLUMN_CREATE_USER_NAME);
                removeColumn(row, COLUMN_CREATE_TIME);
                removeColumn(row, COLUMN_MODIFY_TIME);
            }
        }
    }
    
    /**
     * Removes every key in the row's data map that equals the column name ignoring case, so "ID"
     * and "id" are both dropped.
     */
    private static void removeColumn(DWDataRow row, String columnName) {
        Set<String> keys = row.getData().entrySet().stream()
                                            .map(i -> i.getKey())
                                            .filter(k -> columnName.equalsIgnoreCase(k))
                                            .collect(Collectors.toSet());
        // The keys are collected into a set first, so the map is not changed while it is being
        // streamed.
        keys.stream().forEach(k -> row.getData().remove(k));
    }
}
