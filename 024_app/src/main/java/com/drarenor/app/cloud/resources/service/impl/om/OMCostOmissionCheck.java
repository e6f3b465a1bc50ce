/*
 * Finds usage that has no matching cost allocation for a month: for each cloud and area pair, it
 * loads tenant-level usage and every page of tenant-level cost rows. It then drops each usage row
 * that some cost row matches on tenant, indicator, cloud and area. The remaining rows from all
 * pairs are written by createExcel into a one-sheet workbook, uploaded to DMC with a 30-day expiry
 * and shared, and the share URL is what checkProcess returns. When nothing is missing, no file is
 * made and the result is null.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.excel.DWExcelBuilder;
import com.drarenor.app.cloud.resources.excel.DWExcelSheetSetting;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingService;
import com.drarenor.app.cloud.resources.service.om.IOMCostCheckBase;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsListQueryService;
import com.drarenor.app.cloud.resources.service.pojo.OMCostCheckConsumeParams;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.cost.AllResourceCloudAreaCostAccountingQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.isv.IsvStatisticsInvocationParams;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.dap.middleware.dmc.DMC;
import com.drarenor.dap.middleware.dmc.model.FileInfo;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 功能描述<BR>
 *     漏计算核对服务
 */
@Service(value="OMCostOmissionCheck")
public class OMCostOmissionCheck extends IOMCostCheckBase {

    private static Log log = LogFactory.getLog(OMCostOmissionCheck.class);

    @Autowired
    private IOMUsageStatsListQueryService usageStatsListQueryService;

    @Autowired
    private IOMCostAccountingService costAccountingService;

    @Autowired
    private DMC dmcClient;

    /**
     * The DWDao is stored in the dao field inherited from IOMCostCheckBase.
     */
    public OMCostOmissionCheck (@Autowired DWDao dao){
       this.dao = dao;
    }

    /**
     * 查询用量统计、资源分摊结果、检查是否有缺失的资源分摊
     * 返回excel存储路径
     */
    @Override
    public String checkProcess(OMCostCheckConsumeParams params) throws Exception {
        // Each cloud and area pair returned here is queried and compared on its own, and its
        // leftovers are added to one combined list.
        IsvStatisticsInvocationParams.CloudAndAreaEnum[] cloudAndAreaEnums = IsvStatisticsInvocationParams.CloudAndAreaEnum.getCloudAndArea(params.getCloud(),params.getArea());
        List<Map<String, Object>> omissionList = new ArrayList<>();
        for (IsvStatisticsInvocationParams.CloudAndAreaEnum cloudAndAreaEnum : cloudAndAreaEnums){
            UsageStatsPageableQueryParams usageQueryParams = new UsageStatsPageableQueryParams();
            usageQueryParams.setCloud(cloudAndAreaEnum.getCloud());
            usageQueryParams.setArea(cloudAndAreaEnum.getArea());
            usageQueryParams.setPageNumber(1);
            // One large page stands in for the full month of usage; rows past 99999 usage
            // records are not seen, while cost records are read page by page in pages of 9999.
            usageQueryParams.setPageSize(99999);
            // By-tenant grouping gives each usage row the tenantId that the match below compares.
            usageQueryParams.setByTenant(true);
            List<Map<String, Object>> usageResult = (List<Map<String, Object>>) usageStatsListQueryService.getMonth(params.getYear(), params.getMonth(), usageQueryParams).getData();
            log.info(String.format("find %s %s usageResult size: %s",cloudAndAreaEnum.getCloud(),cloudAndAreaEnum.getArea(),usageResult.size()));
            AllResourceCloudAreaCostAccountingQueryParams costQueryParams = new AllResourceCloudAreaCostAccountingQueryParams();
            costQueryParams.setYear(params.getYear());
            costQueryParams.setMonth(params.getMonth());
            costQueryParams.setCloud(cloudAndAreaEnum.getCloud());
            costQueryParams.setArea(cloudAndAreaEnum.getArea());
            costQueryParams.setPageSize(9999);
            costQueryParams.setByTenant(true);
            List<Map<String, Object>> costResult = new ArrayList<>();
            int costPageNumber = 1;
            List<Map<String, Object>> costPage;
            // A full page of 9999 rows means there may be more, so the loop goes on. For 20000
            // rows it reads 9999, 9999 and then 2002 and stops, and an exact multiple of 9999
            // costs one extra empty page.
            do {
                costQueryParams.setPageNumber(costPageNumber++);
                costPage = (List<Map<String, Object>>) costAccountingService.getResourceList(costQueryParams).getData();
                costResult.addAll(costPage);
            } while (costPage.size() == 9999);
            log.info(String.format("find %s %s costResult size: %s",cloudAndAreaEnum.getCloud(),cloudAndAreaEnum.getArea(),costResult.size()));
            // A usage row is removed as soon as any cost row matches all four keys. equals is
            // called on the usage value, so usage rows need non-null values for those keys, and
            // each usage row may scan the whole cost list.
            usageResult.removeIf(usage -> costResult.stream().anyMatch(cost ->
                    usage.get("tenantId").equals(cost.get("tenantId")) &&
                            usage.get("indicatorId").equals(cost.get("indicatorId")) &&
                            usage.get("cloud").equals(cost.get("cloud")) &&
                            usage.get("area").equals(cost.get("area"))
            ));
            log.info(String.format("find %s %s Omission data size: %s",cloudAndAreaEnum.getCloud(),cloudAndAreaEnum.getArea(),usageResult.size()));
            omissionList.addAll(usageResult);
        }

        return createExcel(params,omissionList);
    }

    public String createExcel(OMCostCheckConsumeParams params,List<Map<String, Object>> usageResult)throws Exception {
        String url = null;
        // A null or empty list skips building and uploading, leaving url null.
        if(usageResult != null && usageResult.size()>0){
            FileInfo sdkFileInfo = new FileInfo();
            String fileName = "%s-%s-%s.xlsx";
            // The month is formatted with %s and is not zero-padded, so year 2024 and month 3 give
            // "2024-3-<check type name>.xlsx".
            sdkFileInfo.setFileName(String.format(fileName,params.getYear(),params.getMonth(), I18nUtils.getMessage(String.format("usageExcelCheckType%s",params.getCheckType()))));
            sdkFileInfo.setTenantId("99990000");
            LocalDateTime dateTime = LocalDateTime.now().plusDays(30);
            sdkFileInfo.setExpireDate(dateTime);
            DWExcelBuilder excelBuilder =  new DWExcelBuilder();
            DWExcelSheetSetting sheetSetting = excelBuilder.addSheet(I18nUtils.getMessage(String.format("usageExcelCheckType%s",params.getCheckType())));
            sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnCloudName")).setDataMappingKey("cloudName");
            sheetSetting.addColumn( I18nUtils.getMessage("usageExcelColumnAreaName")).setDataMappingKey("areaName");
            // The tenant column shows "name(id)" and the indicator column shows "id - name", each
            // filled from two row keys.
            sheetSetting.addColumn( I18nUtils.getMessage("usageExcelColumnTenantName")).setDataMappingKeys(new String[]{"tenantName","tenantId"}, "%s(%s)");
            sheetSetting.addColumn( I18nUtils.getMessage("usageExcelColumnIndicatorName")).setDataMappingKeys(new String[]{"indicatorId","indicatorName"},"%s - %s");
            sheetSetting.setDatas(usageResult);
            //标题颜色
            short titleFontColor = IndexedColors.WHITE.getIndex();
            //标题底色
            short titleBackgroundColor = IndexedColors.DARK_TEAL.getIndex();
            sheetSetting.setStyle("\u5fae\u8edf\u6b63\u9ed1\u9ad4",(short)12,titleFontColor,titleBackgroundColor);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The workbook is written in memory; closing a ByteArrayOutputStream does nothing, so
            // toByteArray still returns the full content.
            excelBuilder.create().write(bos);
            bos.close();
            byte[] bytes = bos.toByteArray();
            // The upload returns a file id, and sharing that id produces the URL handed back to
            // the caller.
            String fileId = dmcClient.upload(bytes, sdkFileInfo).getId();
            url = dmcClient.share(fileId).getUrl();
        }
        return url;
    }
}
