/*
 * Keeps per-tenant, per-month cost-sharing configs (one master row plus app relation rows), splits
 * each cloud's monthly prod cost across apps by percentage into a details table, and aggregates
 * those details for reading. postAddOrModifyConfig writes the master row, replaces its relation
 * rows and, unless the DTO says otherwise, runs postCalculateSharedCost. The calculation uses this
 * month's config, else last month's, else an even default built and saved by createDefaultConfig;
 * it then deletes and rewrites that month's detail rows. getDetailDatas groups detail rows by
 * isv/app and sums them per cloud/area and into a total. Every DAO call turns tenant filtering off
 * and relies on explicit isv conditions.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.indicator.constant.UsageCloud;
import com.drarenor.app.cloud.resources.service.dto.OMISVCloudResourceCostConfigMasterDTO;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesConfigService;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesCostService;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSQLExecutionResult;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 云资源成本分摊配置service实现类
 */

@Service("OMISVCloudResourcesConfigServiceImpl")
public class OMISVCloudResourcesConfigServiceImpl implements IOMISVCloudResourcesConfigService {

    private static String MASTER_TABLE = "crusc_isv_cloud_resources_cost_config_master";
    private static String RELATE_TABLE = "crusc_isv_cloud_resources_cost_config_relates";
    private static String DATA_TABLE = "crusc_isv_cloud_resources_cost_details";
    private static Log log = LogFactory.getLog(OMISVCloudResourcesConfigServiceImpl.class);
    /**
     * Month strings look like "202403"; they are parsed with this pattern when stepping back one
     * month.
     */
    private static String MONTH_FORMAT = "yyyyMM";

    @Autowired
    private DWDao dao;
    @Autowired
    private IOMISVCloudResourcesCostService isvCloudResourcesCostService;

    @Override
    public DWServiceResult getConfig(@NotNull String isv, @NotNull String yearMonth) throws Exception {
        DWQueryInfo masterQueryInfo = new DWQueryInfo(MASTER_TABLE);
        masterQueryInfo.addEqualInfo("isv", isv);
        masterQueryInfo.addEqualInfo("yearMonth", yearMonth);
        //禁用租戶過滤
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        OMISVCloudResourceCostConfigMasterDTO masterDTO = dao.selectOne(OMISVCloudResourceCostConfigMasterDTO.class, masterQueryInfo, option);
        if (masterDTO != null) {
            DWQueryInfo relateQueryInfo = new DWQueryInfo(RELATE_TABLE);
            relateQueryInfo.addEqualInfo("masterId", masterDTO.getId());
            List<OMISVCloudResourceCostConfigMasterDTO.RelateToApp> relateApps = dao.select(OMISVCloudResourceCostConfigMasterDTO.RelateToApp.class, relateQueryInfo, option);
            for (OMISVCloudResourceCostConfigMasterDTO.RelateToApp relateApp : relateApps) {
                // App names are not stored in the relation table and are looked up for each
                // relation on every read.
                relateApp.setAppName(ISVInfoProvider.getInstance().getAppName(relateApp.getAppId()));
            }
            masterDTO.setRelateToApps(relateApps);
        }
        return DWServiceResultBuilder.build(masterDTO);
    }

    //此方法包含主表、关联表、计算过程。
    //传入的对象将作为存盘实体把相关关联实体也新增或更新
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public DWServiceResult postAddOrModifyConfig(OMISVCloudResourceCostConfigMasterDTO masterDTO) throws Exception {
        //禁用租戶過滤。
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        DWDataSet dataSet = new DWDataSet();
        DWDataTable table = dataSet.newTable(MASTER_TABLE);
        DWDataRow dataRow = table.newRow()
                .set("shareType", masterDTO.getShareType())
                .set("aliToHw", masterDTO.getAliToHw())
                .set("modifyUser", DWServiceContext.getContext().getProfile().get("userId"))
                .set("modifyUserName", DWServiceContext.getContext().getProfile().get("userName"))
                .set("modifyTime", new Date());
        Long masterId;
        // A null id means a new config, so a row is inserted; otherwise the existing row is
        // updated by id.
        if (masterDTO.getId() == null) {
            //主表新增
            log.info(String.format("%s-[%s]新增分摊配置", masterDTO.getIsv(), masterDTO.getYearMonth()));
            dataRow.set("isv", masterDTO.getIsv())
                    .set("yearMonth", masterDTO.getYearMonth())
                    .set("$state", "C");
            DWSQLExecutionResult result = dao.execute(dataSet, option);
            // The generated key of the single inserted master row is written back into the DTO, so
            // createDefaultConfig and later calculation can use the id.
            masterId = (Long) result.getGeneratedKeys(MASTER_TABLE).get(0);
            masterDTO.setId(masterId);
        } else {
            log.info(String.format("%s-[%s]-[id=%s]修改分摊配置", masterDTO.getIsv(), masterDTO.getYearMonth(), masterDTO.getId()));
            dataRow.set("id", masterDTO.getId());
            dataRow.set("$state", "U");
            dao.execute(dataSet, option);
            masterId = masterDTO.getId();
            // Old relations are deleted so the incoming list fully replaces them instead of adding
            // to them.
            deleteRelatesByMasterId(masterId);
        }
        //处理应用关联表,先删除，再新增
        addRelateApps(masterId, masterDTO.getRelateToApps());
        //表保存后触发计算
        if (!masterDTO.isNoCalculate()) {
            // createDefaultConfig sets noCalculate so that saving a default does not start a
            // second calculation inside the one already running.
            postCalculateSharedCost(masterDTO.getIsv(), masterDTO.getYearMonth());
        }
        return DWServiceResultBuilder.build(true);
    }

    @Override
    public DWServiceResult getDetailDatas(@NotNull String isv, @NotNull String yearMonth) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        String querySql = "select * from " + DATA_TABLE + " WHERE isv = ? and yearMonth = ?";
        List<Map<String, Object>> resultList = dao.select(option, querySql, isv, yearMonth);
        // LinkedHashMap keeps the groups in the order their first detail row was returned.
        Map<String, Map<String, Object>> totalResult = new LinkedHashMap<>();
        String keyFormat = "%s/%s";
        OMISVCloudResourceCostConfigMasterDTO masterDTO = (OMISVCloudResourceCostConfigMasterDTO) getConfig(isv, yearMonth).getData();
        // The flag comes from this month's config only; with no config, aliyun costs stay under
        // their own cloud/area key.
        boolean aliToHw = masterDTO == null ? false : masterDTO.getAliToHw();
        for (Map<String, Object> data : resultList) {
            // Groups by "isv/appId". The header map and a zero total are built only for the first
            // row of each pair.
            Map<String, Object> row = totalResult.computeIfAbsent(String.format(keyFormat, data.get("isv"), data.get("appId")),
                    k -> {
                        Map<String, Object> map = new LinkedHashMap<>();
                        map.put("isv", data.get("isv"));
                        map.put("isvName", ISVInfoProvider.getInstance().getTenantInfo((String) data.get("isv")).getName());
                        map.put("appId", data.get("appId"));
                        String appName = "<NONE>";
                        // A failed app-name lookup is logged and the name stays "<NONE>", so one
                        // unknown app does not stop the listing.
                        try {
                            appName = ISVInfoProvider.getInstance().getAppName((String) data.get("appId"));
                        } catch (Exception e) {
                            log.error(String.format("%s 获取应用名称失败", data.get("appId")));
                        }
                        map.put("appName", appName);
                        map.put("aliToHw", aliToHw);
                        Map<String, Object> cloudData = new LinkedHashMap<>();
                        cloudData.put("total", BigDecimal.ZERO);
                        map.put("datas", cloudData);
                        return map;
                    });
            row.compute("datas",
                    (k, v) -> {
                        String cloudKey;
                        //阿里云成本在启用阿里转华为时归入aliToHw，其余按"云/区域"归类
                        if ("aliyun".equalsIgnoreCase((String) data.get("cloud")) && aliToHw) {
                            cloudKey = "aliToHw";
                        } else {
                            cloudKey = String.format(keyFormat, data.get("cloud"), data.get("area"));
                        }
                        ((Map<String, Object>) v).merge(cloudKey, data.get("cost"), (c1, c2) -> ((BigDecimal) c1).add((BigDecimal) c2));
                        ((Map<String, Object>) v).compute("total", (k1, v1) -> ((BigDecimal) v1).add((BigDecimal) data.get("cost")));
                        return v;
                    }
            );
        }
        return DWServiceResultBuilder.build(new ArrayList<>(totalResult.values()));
    }


    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public DWServiceResult postCalculateSharedCost(@NotNull String isv, @NotNull String yearMonth) throws Exception {
        //查看本月是否做过配置，如果没有，则沿用上月配置或新增默认配置
        OMISVCloudResourceCostConfigMasterDTO masterDTO = (OMISVCloudResourceCostConfigMasterDTO) getConfig(isv, yearMonth).getData();
        if (masterDTO == null) {
            log.info(String.format("%s租户%s不存在配置本月配置信息", isv, yearMonth));
            //找到上个月的处理方式
            SimpleDateFormat sdf = new SimpleDateFormat(MONTH_FORMAT);
            // Steps back one calendar month, so "202401" becomes "202312". A yearMonth that does
            // not parse as yyyyMM throws here.
            String preYearMonth = sdf.format(DateUtils.addMonths(sdf.parse(yearMonth), -1));
            // A config reused from last month is not copied into this month, so its master id is
            // what goes into configId below.
            masterDTO = (OMISVCloudResourceCostConfigMasterDTO) getConfig(isv, preYearMonth).getData();
            if (masterDTO == null) {
                log.info(String.format("%s租户%s也不存在配置上月配置信息，新增默认配置开始。", isv, preYearMonth));
                masterDTO = createDefaultConfig(isv, yearMonth);
            }
        }
        //获取本月各云总成本
        Map<String, BigDecimal> cloudResourceCost = (Map<String, BigDecimal>) isvCloudResourcesCostService.
                getCostSummaryByCloud(isv, yearMonth, "prod")
                .getData();
        String msg;
        // With no cost data, the existing detail rows for the month are left untouched and nothing
        // is inserted.
        if (cloudResourceCost.isEmpty()) {
            msg = String.format("%s租户%s不存在云资源成本信息,不需要计算分摊成本", isv, yearMonth);
            log.info(msg);
        } else {
            //删除同月同租户数据
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);
            String deleteSql = "delete from " + DATA_TABLE + " where yearMonth = ? and isv = ?";
            // Deleting before inserting, inside the same transaction, makes a recalculation
            // replace the month's rows rather than add to them. If there are no relations, the
            // month ends with no detail rows.
            int deleteCount = dao.update(option, deleteSql, yearMonth, isv);
            log.info(String.format("%s-[%s] 删除%s条分摊数据", isv, yearMonth, deleteCount));


            List<OMISVCloudResourceCostConfigMasterDTO.RelateToApp> relateToApps = masterDTO.getRelateToApps();
            int insertCount = 0;
            if (relateToApps != null && relateToApps.size() > 0) {
                //按关联比例分摊成本
                DWDataSet dataSet = new DWDataSet();
                DWDataTable table = dataSet.newTable(DATA_TABLE);
                for (OMISVCloudResourceCostConfigMasterDTO.RelateToApp relate : relateToApps) {
                    BigDecimal ratio = relate.getRatio();
                    // The cost lookup uses only the cloud name; area is just recorded. Relations
                    // whose cloud has no cost this month are skipped.
                    BigDecimal cost = cloudResourceCost.get(relate.getCloud());
                    if (cost != null) {
                        // The cost is multiplied by the ratio, then divided by 100 to 2 decimals,
                        // rounding half up (mode 4). For example, 1000.00 × 33.4 / 100 = 334.00.
                        // Each row is rounded separately, so rows can differ from the cloud total
                        // by a few cents.
                        BigDecimal appCost = cost
                                .multiply(ratio)
                                .divide(new BigDecimal(100), 2, 4);
                        table.newRow()
                                .set("configId", masterDTO.getId())
                                .set("yearMonth", yearMonth)
                                .set("isv", isv)
                                .set("appId", relate.getAppId())
                                .set("cloud", relate.getCloud())
                                .set("area", relate.getArea())
                                .set("cost", appCost)
                                .set("$state", "C");
                    }
                }
                // The insert runs only when at least one relation matched a costed cloud.
                if (table.getRows().size() > 0) {
                    DWSQLExecutionResult dwsqlExecutionResult = dao.execute(dataSet, option);
                    insertCount = dwsqlExecutionResult.getInsertCount();
                }
            } else {
                log.info(String.format("%s租户%s 没有找到关联应用分摊信息", isv, yearMonth));
            }
            msg = String.format("%s租户%s计算分摊成本成功,插入%s条数据", isv, yearMonth, insertCount);
        }
        return DWServiceResultBuilder.build(msg);
    }

    /**
     * 新增当月默认分摊配置（按应用数均摊）并保存，不触发计算
     */
    private OMISVCloudResourceCostConfigMasterDTO createDefaultConfig(String isv, String yearMonth) throws Exception {
        //找不到配置时，当月新建默认分摊规则：按应用数均摊
        boolean aliToHw = ISVInfoProvider.getInstance().getTenantInfo(isv).checkIsv("1");
        // The aliToHw default comes from the tenant info check.
        OMISVCloudResourceCostConfigMasterDTO masterDTO
                = new OMISVCloudResourceCostConfigMasterDTO(isv, yearMonth, 0, aliToHw);
        masterDTO.setNoCalculate(true);
        if (ISVInfoProvider.getInstance().getAppIdList(isv).size() == 0) {
            // Throwing here rolls back the surrounding calculation transaction.
            throw new RuntimeException(String.format("%s 租户下没有应用，无法创建应用默认分摊配置", isv));
        }
        List<String> appList = new ArrayList<>(ISVInfoProvider.getInstance().getAppIdList(isv));
        if (appList.size() > 0) {
            // Ratio i belongs to app i; the same split is repeated for every cloud.
            BigDecimal[] ratioAverage = getRatioAverage(100, appList.size());
            //默认按prod环境配置
            List<String> cloudList = UsageCloud.getCloudList();
            List<OMISVCloudResourceCostConfigMasterDTO.RelateToApp> relateToApps = new ArrayList<>();
            masterDTO.setRelateToApps(relateToApps);
            // For example, 3 apps and 2 clouds give 6 relations, and each cloud is split
            // 33.4/33.3/33.3.
            for (int i = 0; i < appList.size(); i++) {
                String appId = appList.get(i);
                for (String cloud : cloudList) {
                    OMISVCloudResourceCostConfigMasterDTO.RelateToApp relate
                            = new OMISVCloudResourceCostConfigMasterDTO.RelateToApp(appId, cloud, "prod", ratioAverage[i]);
                    relateToApps.add(relate);
                }
            }
        }

        // The id is null here, so a master row is inserted and its id is set on masterDTO before
        // it is returned.
        postAddOrModifyConfig(masterDTO);
        return masterDTO;
    }

    /**
     * 将total按num平均分（保留一位小数，向下取整），不能均分的加至第一个数
     * <p>
     * 如total=100,num=3则返回[33.4, 33.3, 33.3]
     */
    private BigDecimal[] getRatioAverage(int total, int num) {
        // num must be positive: the division below fails with zero apps, which createDefaultConfig
        // rules out before calling.
        BigDecimal[] array = new BigDecimal[num];
        BigDecimal t = BigDecimal.valueOf(total);
        // The average is floored to one decimal. The leftover, diff, is 100 − 33.3 × 3 = 0.1 in
        // the example, so the ratios still sum to total.
        BigDecimal avg = t.divide(new BigDecimal(num), 1, BigDecimal.ROUND_FLOOR);
        BigDecimal diff = t.subtract(avg.multiply(new BigDecimal(num)));
        for (int i = 0; i < num; i++) {
            if (i == 0) {
                //第一项
                array[i] = avg.add(diff);
            } else {
                array[i] = avg;
            }
        }
        return array;
    }

    private void deleteRelatesByMasterId(Long masterId) {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        String deleteSql = "delete from " + RELATE_TABLE + " where masterId = ?";
        int count = dao.update(option, deleteSql, masterId);
        log.info(String.format("delete relate table count = %s, masterId = %s", count, masterId));
    }

    /**
     * A null list writes no relations; after the delete on the update path, the config is then
     * left with none.
     */
    private void addRelateApps(Long masterId, List<OMISVCloudResourceCostConfigMasterDTO.RelateToApp> relateToApps) throws Exception {
        if (relateToApps == null) {
            return;
        }
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        DWDataSet dataSet = new DWDataSet();
        DWDataTable table = dataSet.newTable(RELATE_TABLE);
        for (OMISVCloudResourceCostConfigMasterDTO.RelateToApp relate : relateToApps) {
            table.newRow()
                    .set("masterId", masterId)
                    .set("appId", relate.getAppId())
                    .set("cloud", relate.getCloud().toLowerCase())
                    .set("area", relate.getArea())
                    .set("ratio", relate.getRatio())
                    .set("$state", "C");
        }
        dao.execute(dataSet, option);
    }

}
