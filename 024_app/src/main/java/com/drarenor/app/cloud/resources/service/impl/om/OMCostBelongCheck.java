/*
 * For one year and month, finds application ids whose usage-detail rows are spread across more
 * than one tenant. It then loads each of those rows and adds cloud, area, indicator, app and
 * tenant names. Finally it writes the rows to an .xlsx, uploads it to DMC and returns a share URL.
 * checkProcess runs both queries and hands the rows to createExcel. When no application qualifies,
 * it passes null, no file is made and null is returned.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.excel.DWExcelBuilder;
import com.drarenor.app.cloud.resources.excel.DWExcelSheetSetting;
import com.drarenor.app.cloud.resources.service.om.IOMCostCheckBase;
import com.drarenor.app.cloud.resources.service.pojo.OMCostCheckConsumeParams;
import com.drarenor.app.cloud.resources.service.utils.DataRowExtraInfoUtils;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.dap.middleware.dmc.DMC;
import com.drarenor.dap.middleware.dmc.model.FileInfo;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 应用归属检查：找出同一应用对应多个租户的资源
 * **/
@Service("OMCostBelongCheck")
public class OMCostBelongCheck extends IOMCostCheckBase {

    private static Log log = LogFactory.getLog(OMCostBelongCheck.class);

    /**
     * dao is a field of the base class IOMCostCheckBase, filled here from the injected DWDao.
     */
    public OMCostBelongCheck(@Autowired DWDao dao) {
        this.dao = dao;
    }

    /**
     * Used only by createExcel, first to upload the workbook and then to get a share link for it.
     */
    @Autowired
    private DMC dmcClient;

    /***
     * 逻辑处理方法
     * @param params
     */
    @Override
    public String checkProcess(OMCostCheckConsumeParams params) throws Exception{
        // One option object, with tenant handling switched off, is used for both queries below.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        //聚合查询对应多个租户的APPID
        String appSql = "SELECT TT.appId,COUNT(1) AS appCount FROM ( " +
                "SELECT T.resourceId AS indicatorId,T.resourceName AS indicatorName, T.cloud, T.area,T.appId AS appId, T.tenantId AS tenantId " +
                "FROM crusc_isv_resources_cost_usage_details AS T WHERE YEAR=? AND MONTH=? " +
                "GROUP BY appId,tenantId " +
                ") AS TT GROUP BY appId HAVING appCount >1";
        // The inner query gives one row per appId-tenantId pair. The outer query counts pairs per
        // appId and keeps counts above 1. For example, app A with rows in tenants T1 and T2 gives
        // appCount 2 and is kept, while an app seen only in T1 gives 1 and is dropped.
        List<Map<String,Object>> appResult = dao.select(option, appSql,params.getYear(),params.getMonth());
        //对应多个租户的AppId集合
        List<String> appIds = appResult.stream().map(i->(String) i.get("appId")).collect(Collectors.toList());
        // Stays null when no app qualifies, which makes createExcel return null.
        List<Map<String,Object>> conflictResults = null;
        if(appIds.size() >0){
            //查询参数
            List<Object> paramsList = new ArrayList<Object>();
            paramsList.add(params.getYear());
            paramsList.add(params.getMonth());
            // Order must match the placeholders: year, then month, then one value per appId.
            paramsList.addAll(appIds);
            //查询YEAR,MONTH 并且在appids内的冲突项目
            String conflictSql =  "SELECT T.resourceId AS indicatorId,T.resourceName AS indicatorName," +
                    "T.cloud,T.area,T.appId AS appId,T.tenantId AS tenantId " +
                    "FROM crusc_isv_resources_cost_usage_details AS T WHERE YEAR = ? AND MONTH = ? and appId in (%s)";
            // One "?" per id is spliced into the IN list, so three ids give "?, ?, ?", and the ids
            // themselves are bound as parameters.
            conflictSql = String.format(conflictSql,String.join(", ", Collections.nCopies(appIds.size(), "?")));
            conflictResults = dao.select(option, conflictSql, paramsList.toArray());
            //組裝
            Consumer<Map<String, Object>> processor = ((Consumer<Map<String, Object>>) DataRowExtraInfoUtils::attachCloudAreaNameInMap)
                    .andThen(DataRowExtraInfoUtils::attachIndicatorNameInMap)
                    //把TENANTID和APPID轉換成名稱
                    .andThen(item -> {
                        // A failed name lookup is logged and the row is kept without names, so the
                        // sheet's tenant and app cells may lack them.
                        try {
                            UsageDataUtils.attachAppNameAndTenantNameInfo("tenantId", "appId", null, item);
                        } catch (Exception e) {
                            log.error("attachAppNameAndTenantNameInfo failed!",e);
                        }
                    });
            // Each row gets cloud/area names first, then the indicator name, then app and tenant
            // names. The sheet columns read the fields these steps add.
            DataRowExtraInfoUtils.attach(conflictResults, processor);
        }
        return createExcel(params,conflictResults);
    }

    public String createExcel(OMCostCheckConsumeParams params,List<Map<String,Object>> result) throws Exception{
        String url = null;
        // Null or empty input skips the build, the upload and the share, and returns null.
        if (result != null && result.size() >0){
            FileInfo sdkFileInfo = new FileInfo();
            String fileName = "%s-%s-%s.xlsx";
            // The file name is year-month-label. The label is the localized message
            // "usageExcelCheckType" + the check type, which also names the sheet.
            sdkFileInfo.setFileName(String.format(fileName,
                    params.getYear(), params.getMonth(), I18nUtils.getMessage(String.format("usageExcelCheckType%s", params.getCheckType()))));

            sdkFileInfo.setTenantId("99990000");
            // The file expires 30 days after the server's current local time.
            LocalDateTime dateTime = LocalDateTime.now().plusDays(30);
            sdkFileInfo.setExpireDate(dateTime);
            DWExcelBuilder excelBuilder = new DWExcelBuilder();
            DWExcelSheetSetting sheetSetting = excelBuilder.addSheet(I18nUtils.getMessage(String.format("usageExcelCheckType%s", params.getCheckType())));
            sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnCloudName")).setDataMappingKey("cloudName");
            sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnAreaName")).setDataMappingKey("areaName");
            sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnTenantName")).setDataMappingKeys(new String[]{"tenantName","tenantId"}, "%s(%s)");
            sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnAPPName")).setDataMappingKeys(new String[]{"appName","appId"}, "%s(%s)");
            // This column reads "id - name", the reverse of the name(id) order in the tenant and
            // app columns.
            sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnIndicatorName")).setDataMappingKeys(new String[]{"indicatorId","indicatorName"},  "%s - %s");
            sheetSetting.setDatas(result);
            short titleFontColor = IndexedColors.WHITE.index;
            short titleBackgroundColor = IndexedColors.DARK_TEAL.index;
            sheetSetting.setStyle("微軟正黑體", (short) 12, titleFontColor, titleBackgroundColor);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            excelBuilder.create().write(bos);
            bos.close();
            byte[] bytes = bos.toByteArray();
            // upload returns the stored file's id. That id is then shared, and the share URL is
            // the method's result.
            String fileId = dmcClient.upload(bytes, sdkFileInfo).getId();
            url = dmcClient.share(fileId).getUrl();
        }
        return url;
    }
}
