/*
 * Stores, queries and imports cloud resource cost rows in table crusc_isv_cloud_resources_cost,
 * plus the history of spreadsheet imports. The query methods add the ISV name, a yyyyMM yearMonth
 * and localized cloud and area names to the rows they return. The import flow has three steps:
 * postFile puts a bundled workbook into DMC, getFile streams a stored file back, and postBatch
 * parses the first sheet. In postBatch each row goes through CloudResourceCostImportRow and is
 * saved through post, while a BatchImportHistory collects counts and failures. Failed rows are
 * written to an error workbook uploaded to DMC, and one history row is then saved. Order billing
 * replaces an order's rows with one row per monthly term, and settlement, totals and cost-share
 * building read those rows back.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.component.NoTenantInfo;
import com.drarenor.app.cloud.resources.component.TenantInfo;
import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.indicator.constant.UsageArea;
import com.drarenor.app.cloud.resources.indicator.constant.UsageCloud;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesConfigService;
import com.drarenor.app.cloud.resources.service.om.IOMISVCloudResourcesCostService;
import com.drarenor.app.cloud.resources.service.pojo.ISVCRBatchHistoryPageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ISVCloudResourcesCostPageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.isv.GoodsOrdersVo;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWPaginationQueryResult;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetBuilder;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.DWDataTableBuilder;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.app.tools.diagnostics.esp.service.DWESPDAPLogFileService;
import com.drarenor.dap.middleware.dmc.DMC;
import com.drarenor.dap.middleware.dmc.model.FileInfo;

import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** 云资源成本明细查询(账单列表)服务
 */
@Service("OMISVCloudResourcesCostServiceImpl")
public class OMISVCloudResourcesCostServiceImpl implements IOMISVCloudResourcesCostService {

    /**
     * Shared logger. Import, row-save, error-workbook and cost-share failures are logged here and
     * swallowed, not rethrown.
     */
    private static Log log = LogFactory.getLog(OMISVCloudResourcesCostServiceImpl.class);

    /**
     * Most calls below pass an option with tenant filtering turned off, so rows of every ISV are
     * read and written regardless of the caller's tenant.
     */
    @Autowired
    private DWDao dao = null;

    /**
     * Resolves an ISV id to a TenantInfo whose name, sid and team id are copied into query
     * results.
     */
    @Autowired
    private ISVInfoProvider isvInfoProvider = null;

    /**
     * Used only by getBatchStatusList to turn status ids into display names.
     */
    @Autowired
    private MessageSource messageSource = null;

    /** SDK操作入口 */
    @Autowired
    private DMC dmcClient = null;

    /**
     * Receives one postCalculateSharedCost call per ISV in postCloudResourceCostShareBuild.
     */
    @Autowired
    private IOMISVCloudResourcesConfigService iomisvCloudResourcesConfigService;

    /**
     * Keys of the id/name maps that getBatchStatusList returns.
     */
    private static final String INFO_ID = "id";
    private static final String INFO_NAME = "name";

    /**
     * 数据新增
     * @param dataSet
     * @return
     * @throws Exception
     */
    @Override
    public DWServiceResult post(DWDataSet dataSet) throws Exception {
        // With tenant filtering off, saves whatever row states the data set carries. saveData
        // calls this once for each imported row, so the success flag of the built result decides
        // whether that row counts as saved.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        Object result = this.dao.execute(dataSet, option);
        return DWServiceResultBuilder.build(result);
    }

    /**
     * 数据修改
     * @param dataSet
     * @return
     * @throws Exception
     */
    @Override
    public Object put(DWDataSet dataSet) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        Object result = this.dao.execute(dataSet);
        return DWServiceResultBuilder.build(result);
    }

    @Override
    public DWPaginationListMapServiceResult getList(
            ISVCloudResourcesCostPageableQueryParams params) throws Exception {
        // Paged query in which each filter is added only when its parameter is non-null and
        // non-empty. Empty parameters therefore return every row, newest id first.
        DWPagableQueryInfo queryInfo = new DWPagableQueryInfo("crusc_isv_cloud_resources_cost");
        queryInfo.setPageSize(params.getPageSize());
        queryInfo.setPageNumber(params.getPageNumber());
        // 页面选择过滤条件
        if (params.getIsv() != null && !params.getIsv().isEmpty()) {
            queryInfo.addEqualInfo("isv", params.getIsv());
        }
        // 过滤条件
        //云资源账号
        if (params.getCloud() != null && !params.getCloud().isEmpty()) {
            queryInfo.addEqualInfo("cloud", params.getCloud());
        }
        //云资源区域
        if (params.getArea() != null && !params.getArea().isEmpty()) {
            queryInfo.addEqualInfo("area", params.getArea());
        }
        //商品名称
        if (params.getGoodsName() != null && !params.getGoodsName().isEmpty()) {
            // The goods name filter is a substring match: "vm" becomes the pattern "%vm%".
            queryInfo.addFieldInfo("goodsName", DWQueryValueOperator.Like, "%" + params.getGoodsName() + "%");
        }
        //年月开始
        if (params.getYearMonthBegin() != null && !params.getYearMonthBegin().isEmpty()) {
            // Both yearMonth bounds are inclusive. Begin "202401" with end "202403" covers three
            // months, and equal bounds select a single month, as getCostSummaryByCloud relies on.
            queryInfo.addFieldInfo("yearMonth", DWQueryValueOperator.GreaterThanOrEqualTo, params.getYearMonthBegin());
        }
        //年月结束
        if (params.getYearMonthEnd() != null && !params.getYearMonthEnd().isEmpty()) {
            queryInfo.addFieldInfo("yearMonth", DWQueryValueOperator.LessThanOrEqualTo, params.getYearMonthEnd());
        }
        //隶属订单
        if (params.getOrderCode() != null && !params.getOrderCode().isEmpty()) {
            queryInfo.addEqualInfo("orderCode", params.getOrderCode());
        }

        //带上排序
        queryInfo.addOrderBy("id", false);
        // Tenant filtering is off, so the isv parameter is the only thing that narrows the result
        // to one ISV.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        //执行查询
        DWPaginationQueryResult queryResult = this.dao.selectWithPage(queryInfo, option);
        //补充租户名称
        DWDataTable dataTable = queryResult.getDataSet()
                .getTables()
                .getPrimaryTable();
        // Rows of the primary table are enriched in place before wrapping. yearMonth is rebuilt
        // from year and month with zero padding, so year 2024 and month 3 give "202403".
        for (DWDataRow row : dataTable.getRows()) {
            String isv = row.get("isv");
            Integer year = row.get("year");
            Integer month = row.get("month");
            //补充isv名称
            row.set("isvName", this.isvInfoProvider.getTenantInfo(isv).getName());
            //补充yearMonth
            row.set("yearMonth", String.format("%04d%02d", year, month));
            //补充区域中文名
            row.set("areaName", I18nUtils.getAreaI18nName((String) row.get("area")));
            //补充云账号名称
            row.set("cloudName", I18nUtils.getCloudI18nName((String) row.get("cloud")));

        }
        //返回查询结果
        DWPaginationListMapServiceResult result = new DWPaginationListMapServiceResult(queryResult);

        // Wraps the same query result whose rows were just enriched, so callers see the added
        // isvName, yearMonth, areaName and cloudName columns.
        return result;
    }
    
    @Override
    public DWServiceResult getTenantInfo(@NotNull Integer year, @NotNull Integer month) throws Exception {
        // Returns each distinct ISV with cost rows in the given year and month, and adds isvName
        // to every returned map.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        String sql = "select distinct isv from crusc_isv_cloud_resources_cost where year = ? and month = ?";
        List<Map<String, Object>> result = dao.select(option, sql, year, month);
        // 补充isv名称
        result.forEach(tenantInfo -> {
            tenantInfo.put("isvName", isvInfoProvider.getTenantInfo((String) tenantInfo.get("isv")).getName());
        });
        return DWServiceResultBuilder.build(true, result);
    }

    @Override
    public Object delete(List<Object> oids)  throws Exception {
        // Builds a data set that marks the given oids as deleted in the cost table. Executing it
        // removes those rows without tenant filtering.
        DWDataSetBuilder builder = new DWDataSetBuilder();
        
        DWDataSet dataset = builder.addTable("crusc_isv_cloud_resources_cost")
                .setDeletedOids(oids)
                .createDataSet();
        
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        Object result = this.dao.execute(dataset, option);
        
        return DWServiceResultBuilder.build(result);
    }

    /* =========== 云资源成本台帐导入 =========== */
    /** 云资源成本台帐导入上传附件
     * 说明: 将内置的myCost.xlsx上传至DMC，返回值为该附件id
     * @return
     * @throws Exception
     */
    @Override
    public Object postFile() throws Exception {
        
        //获取模板文件信息
        try (InputStream is = this.getClass().getClassLoader().getResourceAsStream("myCost.xlsx")) {

            // Reads the whole bundled myCost.xlsx classpath resource into memory. The
            // try-with-resources closes the stream once the upload returns.
            byte[] bytes = IOUtils.toByteArray(is);
            FileInfo sdkFileInfo = new FileInfo();
            sdkFileInfo.setFileName("myCost.xlsx");
            // The DMC file is tagged with the tenantId of the calling user's profile, and its DMC
            // id becomes the return value.
            String tenantId = (String)(DWServiceContext.getContext().getProfile().get("tenantId"));
            sdkFileInfo.setTenantId(tenantId);
            String fileId = dmcClient.upload(bytes, sdkFileInfo).getId();

            return fileId;
            
        }

    }

    /** 云资源成本台帐导入取回上传的附件
     * @param fileId
     * @return
     * @throws Exception
     */
    @Override
    public Object getFile(String fileId) throws Exception {
        // The stored file name is needed for the Content-disposition header so the browser saves
        // the download under its original name.
        FileInfo fileInfo = dmcClient.getFileInfo(fileId);
        
        //以二进制流下载
        String contentType = "application/octet-stream";
        
        //添加response header
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileInfo.getFileName());
        // Lets browser scripts read Content-Disposition on a cross-origin response. Without it the
        // file name would be hidden from them.
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");
        
        return dmcClient.download(fileId);
    }

    /** 云资源成本台帐导入处理已上传的附件
     * @param fileId
     * @return
     * @throws Exception
     */
    @Override
    public DWServiceResult postBatch(String fileId) throws Exception {
        // The file is downloaded into a byte array in full, and its name decides how it is parsed.
        FileInfo fileInfo = dmcClient.getFileInfo(fileId);
        byte[] fileByteArray = dmcClient.download(fileId);
        String fileName = fileInfo.getFileName();

        // The history starts as "completed". A caught exception below switches it to "error", and
        // so does saveHistory when any row failed.
        BatchImportHistory history = new BatchImportHistory();
        history.fileId = fileId;
        history.fileName = fileName;
        //UploaderId: userId
        history.uploaderId = (String)(DWServiceContext.getContext().getProfile().get("userId"));
        //UploaderName: userName
        history.uploaderName = (String)(DWServiceContext.getContext().getProfile().get("userName"));
        //CreateTime: now .
        history.createdTime = new Date();
        //Status: completed
        history.status = "completed";
                
        try {
            // The format is chosen only by file extension. ".xlsx" is opened as XSSF through an
            // OPCPackage, and any other name is treated as a legacy HSSF workbook.
            boolean isXlsx = fileName.endsWith(".xlsx");
            Workbook wb = null;
            POIFSFileSystem poiStream = null;
            OPCPackage opcPackage = null;
            // The byte stream is closed by try-with-resources. The POI objects are closed in the
            // finally block because they are created inside the try.
            try(
                ByteArrayInputStream inputStream = new ByteArrayInputStream(fileByteArray)
            ) {
                if (isXlsx) {
                    opcPackage = OPCPackage.open(inputStream);
                    wb = new XSSFWorkbook(opcPackage);
                } else {
                    poiStream = new POIFSFileSystem(inputStream);
                    wb = new HSSFWorkbook(poiStream);
                }
    
                // Only the first sheet is read, and row 0 is treated as a header.
                Sheet sheet = wb.getSheetAt(0);
                //首行为标题行
                int startRowIndex = 1;
                // DataFormatter returns each cell's text as displayed, so a numeric cell holding
                // 202403 arrives as "202403". Cell number formats such as thousand separators also
                // carry through into the text.
                DataFormatter dataFormatter = new DataFormatter();
                // Rows up to the last row index are read and missing rows are skipped; row 0 is
                // the header.
                for (int i = startRowIndex; i <= sheet.getLastRowNum(); i++) {
                    // Holds six raw cell strings in column order: yearMonth, isv, cloud, area,
                    // cost, memo. importData consumes them in that order, and a missing cell
                    // becomes null.
                    LinkedList<String> dataQueue = new LinkedList<>();
                    Row row = sheet.getRow(i);
                    if (row == null) {
                        continue;
                    }
                    // Keeps the sheet's zero-based row index, with the header at 0. This index is
                    // printed in the error workbook.
                    CloudResourceCostImportRow model = new CloudResourceCostImportRow(i);
                    boolean allCellIsBlank = true;
                    // Only columns 0 to 5 are read. A cell counts as non-blank when it exists and
                    // is not of type BLANK.
                    for (int k = 0; k < 6; k++) {
                        Cell cell = row.getCell(k);
                        if (cell != null && cell.getCellTypeEnum() != CellType.BLANK) {
                            allCellIsBlank = false;
                        }
                        String cellValue = cell == null ? null : dataFormatter.formatCellValue(cell);
                        dataQueue.offer(cellValue);
                    }
                    // A row whose six cells are all blank is skipped. It is counted neither as a
                    // success nor as a failure.
                    if (allCellIsBlank) {
                        continue;
                    }
                    // Short-circuit: saveData runs only when parsing succeeded. successfulCount
                    // rises only when both parsing and the database save succeed.
                    if (model.importData(dataQueue) && saveData(model)) {
                        history.successfulCount++;
                    }
                    // importData sets valid on every return, and saveData calls invalid() on a
                    // failed save. A row that fails either step therefore ends up in failedList.
                    if (!model.isValid()) {
                        history.addFailedData(model);
                    }
                }
                
                // The error workbook is produced only when at least one row failed.
                if (history.failedCount > 0) {
                    this.generateErrorExcel(history);
                }
            } finally {
                // Each POI object is closed only if it was created, which depends on which branch
                // ran before a possible exception.
                if (poiStream != null) {
                    poiStream.close();
                }
                if (wb != null) {
                    wb.close();
                }
                if (opcPackage != null) {
                    opcPackage.close();
                }
            }
            
        } catch(Exception e) {
            // Any exception while opening or reading the workbook marks the whole batch "error"
            // and records a message. The history is still saved below.
            String errorMessage = "postBatch failed!";
            history.errorMessage.add(errorMessage);
            log.error(errorMessage, e);
            history.status = "error";
        }

        // success is taken from the status before saveHistory runs. With two failed rows and no
        // exception, the status is "completed" here, so success is true, even though saveHistory
        // then stores "error".
        boolean success = history.status == "completed";
        try {
            saveHistory(history);
        } catch(Exception e) {
            String errorMessage = "saveHistory failed!";
            history.errorMessage.add(errorMessage);
            success = false;
            log.error(errorMessage, e);
        }
        // The message is the list's toString: "[]" when nothing failed, or for example "[postBatch
        // failed!]".
        return DWServiceResultBuilder.build(success, history.errorMessage.toString(), history);
    }

    /** 批量导入成本台帐的错误信息
     * @param history
     */
    private void generateErrorExcel(BatchImportHistory history) throws Exception {
        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        XSSFWorkbook workBook = null;
        POIFSFileSystem poiStream = null;
        OPCPackage opcPackage = null;
        try {
            // The error file name carries a yyyyMMddHHmmss timestamp, so repeated imports produce
            // distinct names.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String errorExcelFileName = String.format("error%s.xlsx", sdf.format(new Date()));
            // The bundled template supplies the header row. Failed rows are written starting at
            // row 1, in failedList order.
            String errorTemplateFileName = "cloud-resources-cost-template.xlsx";
            try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(errorTemplateFileName)) {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    opcPackage = OPCPackage.open(inputStream);
                    workBook = new XSSFWorkbook(opcPackage);
                    
                    XSSFSheet sheet = workBook.getSheetAt(0);
                    int rowIndex = 1;
                    for (CloudResourceCostImportRow failedRow : history.failedList) {
                        XSSFRow row = sheet.createRow(rowIndex++);
                        // The original cell texts are copied back one cell per column, so the user
                        // sees the row as uploaded.
                        for (int i = 0; i < failedRow.orgData.size(); i++) {
                            XSSFCell cell = row.createCell(i);
                            // Column 4 holds the cost. It is written as a number only when it
                            // parsed. Rows that failed before reaching the cost still have
                            // isCostNumeric true but a null cost, so they keep the text form.
                            if (i == 4/*cost index*/ && failedRow.isCostNumeric && failedRow.cost != null) {
                                cell.setCellType(CellType.NUMERIC);
                                cell.setCellValue(new BigDecimal(failedRow.orgData.get(i)).doubleValue());
                            } else {
                                cell.setCellValue(failedRow.orgData.get(i));
                            }
                        }
                        // The reason cell starts with the original row index, followed by every
                        // error message, one per line. It is placed in the first column after the
                        // data, which is index 6 for a six-cell row.
                        String errorReason = String.join(System.lineSeparator(), failedRow.errorMessageList);
                        errorReason = "Org Row Index: " + failedRow.orgRowIndex + System.lineSeparator() + errorReason;
                        XSSFCell cell = row.createCell(failedRow.orgData.size());
                        cell.setCellValue(errorReason);
                    }
                    
                    // The workbook is written fully to memory before upload. The template resource
                    // itself is never changed.
                    workBook.write(baos);
    
                    FileInfo sdkFileInfo = new FileInfo();
                    sdkFileInfo.setFileName(errorExcelFileName);
                    String tenantId = (String)(DWServiceContext.getContext().getProfile().get("tenantId"));
                    sdkFileInfo.setTenantId(tenantId);
                    
                    // failedFileName is set before the upload. If the upload throws, the history
                    // keeps the name but no failedFileId.
                    history.failedFileName = errorExcelFileName;
                    history.failedFileId = dmcClient.upload(baos.toByteArray(), sdkFileInfo).getId();
                } 
            }
        } catch(Exception e) {
            // Failures here are recorded and logged but not rethrown, so postBatch still saves its
            // history.
            history.errorMessage.add("generateErrorExcel failed!");
            log.error("generateErrorExcel failed!", e);
        } finally {
            if (poiStream != null) {
                poiStream.close();
            }
            if (workBook != null) {
                workBook.close();
            }
            if (opcPackage != null) {
                opcPackage.close();
            }
        }
    }

    /** 批量导入历史列表查询
     * @param params
     * @return
     */
    @Override
    public Object getBatchHistoryList(ISVCRBatchHistoryPageableQueryParams params) throws Exception {
        // 构造查询详情
        DWPagableQueryInfo queryInfo = new DWPagableQueryInfo("crusc_isv_cr_cost_upload_history");
        // 给出其他查询条件
        queryInfo.setPageSize(params.getPageSize());
        // Page size and number come straight from the caller, and rows are sorted newest
        // createdTime first.
        queryInfo.setPageNumber(params.getPageNumber());
        queryInfo.addOrderBy("createdTime", false);
        
        // 页面选择过滤条件
        if (params.getStatus() != null && !params.getStatus().isEmpty()) {
            // Filters are added only for non-empty values.
            queryInfo.addEqualInfo("status", params.getStatus());
        }
        if (params.getCreatedTimeBegin() != null) {
            // Both createdTime bounds are inclusive and optional. Either bound can be given alone.
            queryInfo.addFieldInfo("createdTime", DWQueryValueOperator.GreaterThanOrEqualTo, params.getCreatedTimeBegin());
        }
        if (params.getCreatedTimeEnd() != null) {
            queryInfo.addFieldInfo("createdTime", DWQueryValueOperator.LessThanOrEqualTo, params.getCreatedTimeEnd());
        }
        if (params.getUploaderId() != null && !params.getUploaderId().isEmpty()) {
            queryInfo.addEqualInfo("uploaderId", params.getUploaderId());
        }

        // 执行查询
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // Tenant filtering is off, so histories of all uploaders are returned unless uploaderId is
        // given.
        Object queryResult = this.dao.selectWithPage(queryInfo, option);
        return DWServiceResultBuilder.build(queryResult);
    }
    
    /**
     * Saves one imported row in its own single-row data set. A row that fails to save therefore
     * does not affect the rows saved before or after it.
     */
    private boolean saveData(CloudResourceCostImportRow model) {
        DWDataSet dataSet = new DWDataSet();
        DWDataTable table = dataSet.newTable("crusc_isv_cloud_resources_cost");
        table.newRow()
                .set("isv", model.isv)
                .set("year", model.year)
                .set("month", model.month)
                .set("cloud", model.cloud)
                .set("area", model.area)
                .set("cost", model.cost)
                .set("memo", model.memo);
        try {
            // Goes through post. A result that is not successful, or an exception, is recorded on
            // the model as an error, which marks the row invalid.
            DWServiceResult saveResult = this.post(dataSet);
            if (saveResult.isSuccess()) {
                return true;
            }
            model.invalid(saveResult.getMessage());
            return false;
        } catch(Exception e) {
            log.error("saveData failed!", e);
            model.invalid(String.format("Unexpected exception(message=%s)!", e.getMessage()));
            return false;
        }
    }
    /**
     * 保存批量导入的历史记录
     * @param history 批量导入处理结果
     */
    @SneakyThrows
    private void saveHistory(BatchImportHistory history) {
        // 存在失败行时状态为error
        if (history.failedCount > 0) {
            // Any failed row turns the stored status into "error", even when postBatch itself
            // finished with "completed".
            history.status = "error";
        }

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        this.buildErrorFileInDMC(history);
        
        //添加批量导入的历史记录
        DWDataSet dwDataSet = new DWDataSet();
        DWDataTable table = dwDataSet.newTable("crusc_isv_cr_cost_upload_history");
        table.newRow()
                .set("fileId", history.fileId)
                .set("fileName", history.fileName)
                .set("uploaderId", history.uploaderId)
                .set("uploaderName", history.uploaderName)
                .set("createdTime", history.createdTime)
                .set("successfulCount", history.successfulCount)
                .set("failedCount", history.failedCount)
                .set("failedFileId", history.failedFileId)
                .set("failedFileName", history.failedFileName)
                .set("status", history.status);
        // Inserts one history row. failedFileId and failedFileName stay null when no error
        // workbook was uploaded.
        dao.execute(dwDataSet, option);
    }
    private void buildErrorFileInDMC(BatchImportHistory history) {
        if (history.failedCount == 0) {
            return;
        }

    }

    //进行状态列表
    private String[] statusArray = new String[] {
        "completed", 
        "error"};
    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getBatchStatusList()  throws Exception {
        //手动生成进行状态可选项值列表
        List<Map<String, String>> typeList = new ArrayList<>();
        // Each status id becomes an {id, name} map, with the name looked up under a key such as
        // "completedScheduleExecuteStatusName". The LinkedHashMap keeps id before name.
        for (String id : statusArray) {
            Map<String, String> typeMap = new LinkedHashMap<>();
            typeMap.put(INFO_ID, id);
            typeMap.put(INFO_NAME, messageSource.getMessage(String.format("%sScheduleExecuteStatusName", id), null, null));
            typeList.add(typeMap);
        }
        // The list keeps statusArray's order, so "completed" is listed before "error".
        DWBaseServiceResult<Boolean, List<Map<String, Object>>> result = new DWBaseServiceResult(typeList);
        return result;
    }

    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getYearMonthTotalList(int year, int month)  throws Exception {
        //查询云资源年月的汇总
        String sql = "select isv, sum(cost) totalCost from crusc_isv_cloud_resources_cost where year=? and month=? group by isv";
        // Returns one map per ISV with the sum of its costs for the year and month. For example,
        // rows of 10.50 and 4.50 for one ISV give totalCost 15.00.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        List<Map<String, Object>> totalResult = dao.select(option, sql, year, month);
        
        DWBaseServiceResult<Boolean, List<Map<String, Object>>> serviceResult = new DWBaseServiceResult<>();
        serviceResult.setData(totalResult);
        return serviceResult;
    }

    /**
     * 保存订单的云资源账单
     * @param goods 订单商品列表
     * @return
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public DWServiceResult postCloudResourceBills(@NotNull @Valid List<GoodsOrdersVo> goods) throws Exception {
        // An empty list returns at once without touching the database.
        if (goods.size() == 0) {
            return DWServiceResultBuilder.build(null);
        }
        //先移除现存的数据然后添加新数据
        List<String> orderCodeList = goods.stream().map(GoodsOrdersVo::getOrderCode).collect(Collectors.toList());
        String sql = String.format("delete from crusc_isv_cloud_resources_cost where orderCode in ( %s )",
                String.join(",", Collections.nCopies(orderCodeList.size(), "?")));
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        dao.update(option, sql, orderCodeList.toArray());

        //执行批量插入
        DWDataTable dt = new DWDataTableBuilder().setName("crusc_isv_cloud_resources_cost").create();
        for (GoodsOrdersVo ordersVo : goods) {
            this.createBill(ordersVo, dt);
        }
        Object result = this.dao.execute(dt.getDataSet(), option);
        return DWServiceResultBuilder.build(result);
    }

    /**
     * 为订单生成账单行，每月一条账单
     */
    private void createBill(GoodsOrdersVo ordersVo, DWDataTable cloudResourceTable) throws Exception {
        //账单期数
        int lessTerm = StringUtils.isNotEmpty(ordersVo.getCreateTime()) ? ordersVo.getLessTerm() : 1;
        //账单总额
        BigDecimal total = ordersVo.getUnitPrice().multiply(BigDecimal.valueOf(ordersVo.getQuantity()));
        //准备每月账单总额
        BigDecimal cost = total.divide(BigDecimal.valueOf(lessTerm), 2, BigDecimal.ROUND_HALF_UP);
        //创建日期
        Calendar calendar = Calendar.getInstance();
        // When createTime is empty the bill has one term. Otherwise each monthly row costs
        // unitPrice times quantity divided by lessTerm, rounded half up to 2 decimals, so 100 over
        // 3 terms gives 33.33 three times. A lessTerm of zero makes the divide throw
        // ArithmeticException, and an unparsable order time also throws; either way the
        // transaction rolls back.
        Date orderTime = DWESPDAPLogFileService.sdf2.parse(ordersVo.getOrderCreateTime());
        calendar.setTime(orderTime);
        // One row per term. The first row uses the order's own month, and each later row advances
        // the calendar by one month, so a November order with 3 terms yields months 11, 12 and
        // then 1 of the next year.
        for (int i = 0; i < lessTerm; i++) {
            //calendar增加1个月
            if (i > 0) {
                calendar.add(Calendar.MONTH, 1);
            }

            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so 1 is added to store months 1 to 12.
            int month = calendar.get(Calendar.MONTH) + 1;

            //账单
            DWDataRow dataRow = cloudResourceTable.newRow();
            // cost and orderAmount both hold the monthly share, not the order total.
            dataRow.set("cost", cost);
            // "$state" "C" marks the row as new, so executing the data set inserts it.
            dataRow
                .set("isv", ordersVo.getTenantId())
                .set("year", year)
                .set("month", month)
                //云资源账号
                .set("cloud", ordersVo.getCloud())
                //云资源区域
                .set("area", ordersVo.getArea())
                //账单金额
                .set("orderAmount", cost)
                //订单编号
                .set("orderCode", ordersVo.getOrderCode())
                //商品被授权的策略ID
                .set("strategyCode", ordersVo.getStrategyCode())
                //商品策略名
                .set("strategyName", ordersVo.getStrategyName())
                //商品被授权的商品ID
                .set("goodsCode", ordersVo.getGoodsCode())
                //商品名
                .set("goodsName", ordersVo.getGoodsName())
                //创建日期
                .set("orderTime", orderTime)
                //数量
                .set("quantity", ordersVo.getQuantity())
                //新增行
                .set("$state", "C");
        }
    }

    /**
     * 将账期内的账单标记为已结算，并按isv和年月汇总成本
     *
     * @param params
     * @return
     */
    @Override
    public DWServiceResult getCloudResourceList(@NotNull ISVCloudResourcesCostPageableQueryParams params) throws Exception {
        // Both period bounds are required. A missing bound throws before anything is updated.
        if (StringUtils.isEmpty(params.getYearMonthBegin()) || StringUtils.isEmpty(params.getYearMonthEnd())) {
            throw new RuntimeException("账期起始时间不能为空！");
        }

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        //将账期内的账单标记为已结算
        String updateSB = "update crusc_isv_cloud_resources_cost set settled=true where yearMonth >= ? and yearMonth <= ?  ";
        // Marks every row in the inclusive range as settled, across all ISVs, before the totals
        // are read. The log line reports the begin period and the number of rows updated.
        int count = this.dao.update(option, updateSB, params.getYearMonthBegin(), params.getYearMonthEnd());
        log.info(String.format("%s 账期已结算，更新%s条云资源数据。", params.getYearMonthBegin(), count));

        //按isv和年月汇总账期内有订单的成本
        String querySB = "select isv, year, month, sum(cost) as cost from crusc_isv_cloud_resources_cost " +
                " where yearMonth >= ? and yearMonth <= ? and orderCode is not null " +
                " group by isv,year,month ";
        // Only rows with an order code are summed. Rows written by saveData, which sets no
        // orderCode, are left out. The result has one map per ISV, year and month.
        List<Map<String, Object>> result = this.dao.select(option, querySB, params.getYearMonthBegin(), params.getYearMonthEnd());
        //补充租户名称
        for (Map<String, Object> item : result) {
            //补充租户名称
            TenantInfo tenantInfo = this.isvInfoProvider.getTenantInfo((String) item.get("isv"));
            // isvType is filled from the tenant's team id.
            item.put("isvSid", tenantInfo.getSid());
            item.put("isvName", tenantInfo.getName());
            item.put("isvType", tenantInfo.getTeamId());
        }
        return DWServiceResultBuilder.build(result);
    }

    /**
     * 创建账期内所有isv的应用分摊成本
     *
     * @param yearMonth 账期
     * @return
     */
    @Override
    public DWServiceResult postCloudResourceCostShareBuild(@NotNull String yearMonth) {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        //获取账期内存在的所有isv
        String sql = "select distinct isv from crusc_isv_cloud_resources_cost where yearMonth = ?";
        // Only ISVs that have at least one cost row in that yearMonth are processed.
        List<Map<String, Object>> isvList = dao.select(option, sql, yearMonth);

        // The result holds two sets of ISV ids, successIsv and failedIsv. Because they are sets,
        // an ISV appears at most once in each.
        Map<String, Object> result = new HashMap<>();
        Set<String> successIsv = new HashSet<>();
        Set<String> failedIsv = new HashSet<>();
        result.put("successIsv", successIsv);
        result.put("failedIsv", failedIsv);
        //遍历isv，进行应用成本分摊
        for (Map<String, Object> isvMap : isvList) {
            String isv = (String) isvMap.get("isv");
            // A failure for one ISV is logged and recorded, and the loop continues with the
            // remaining ISVs.
            try {
                //计算应用的所分摊的成本并保存
                this.iomisvCloudResourcesConfigService.postCalculateSharedCost(isv, yearMonth);
                successIsv.add(isv);
            } catch (Exception e) {
                log.error(String.format("%s-[%s]云资源分摊成本建立异常", isv, yearMonth), e);
                failedIsv.add(isv);
            }
        }
        return DWServiceResultBuilder.build(result);
    }

    /**
     * 根据isv、区域、账期得到账单金额汇总，按云账号分组
     *
     * @param isv
     * @param yearMonth
     * @param area
     * @return
     */
    @Override
    public DWServiceResult getCostSummaryByCloud(@NotNull String isv, @NotNull String yearMonth, @NotNull String area) throws Exception {
        // Reuses getList with equal begin and end bounds to select a single month. Page 1 with
        // size 9999 means at most 9999 rows are summed.
        ISVCloudResourcesCostPageableQueryParams params = new ISVCloudResourcesCostPageableQueryParams();
        params.setIsv(isv);
        params.setYearMonthBegin(yearMonth);
        params.setYearMonthEnd(yearMonth);
        params.setArea(area);
        params.setPageNumber(1);
        params.setPageSize(9999);
        // Groups the rows by cloud in lower case and adds up cost. Rows "Xa" costing 10 and "xa"
        // costing 5 give {"xa": 15}.
        List<Map<String, Object>> cloudResourceCost = (List<Map<String, Object>>) this.getList(params).getData();
        //以小写的cloud为键值，提取cost字段，分组后累加金额
        Map<String, BigDecimal> cloudCostMap = cloudResourceCost.stream().collect(Collectors.groupingBy(
                //以hashMap字段['cloud'].toLowerCase()作为键值
                map -> ((String) map.get("cloud")).toLowerCase(),
                //对于每组的结果做处理
                Collectors.mapping(
                        //获取字段cost的金额
                        map -> (BigDecimal) map.get("cost"),
                        //累加金额
                        Collectors.reducing(BigDecimal.ZERO, BigDecimal::add)
                )
        ));
        return DWServiceResultBuilder.build(cloudCostMap);
    }

/**
 * One spreadsheet row during import: its raw cells, parsed fields and error messages. valid is
 * tri-state: null before importData, then true or false, and set to false again by invalid() when
 * saving fails.
 */
private static class CloudResourceCostImportRow {
        Boolean valid = null;
        List<String> errorMessageList = new ArrayList<>();
        /**
         * The zero-based sheet row index, shown in the error workbook so users can find the source
         * row.
         */
        private int orgRowIndex;
        private int year;
        private int month;
        private String isv;
        private String cloud;
        private String area;
        private BigDecimal cost;
        /**
         * Starts true and turns false only when cost text fails BigDecimal parsing. The error
         * workbook reads it together with cost.
         */
        private boolean isCostNumeric = true;
        private String memo;
        //raw data in current excel row
        private transient List<String> orgData = new ArrayList<>();
        
        /**
         * Fields stay at their defaults until importData fills them.
         */
        CloudResourceCostImportRow(int orgRowIndex) {
            this.orgRowIndex = orgRowIndex;
        }
        
        /**
         * May run only once per instance. Fields are consumed in column order and parsing stops at
         * the first failing step, so usually one parse error is recorded.
         */
        boolean importData(LinkedList<String> data) {
            if (this.valid != null) {
                throw new IllegalStateException("Model has been imported!");
            }

            // Copies the queue before polling, because poll empties it. orgData keeps all six raw
            // values for the error workbook.
            this.orgData.addAll((LinkedList<String>)data.clone());
            
            // The yearMonth cell comes first in the column order.
            String value = data.poll();
            if (!parseYearMonth(value))  {
                return this.valid = false;
            }

            value = data.poll();
            if (!parseIsv(value))  {
                return this.valid = false;
            }
            // Existence is checked only after the non-empty check, so a blank ISV never reaches
            // the provider lookup.
            if (!checkIsv(value)) {
                return this.valid = false;
            }

            value = data.poll();
            if (!parseCloud(value))  {
                return this.valid = false;
            }
            // checkCloud receives the raw cell value, not the trimmed one stored by parseCloud.
            if (!checkCloud(value)) {
                return this.valid = false;
            }

            value = data.poll();
            if (!parseArea(value))  {
                return this.valid = false;
            }
            // Like cloud, the area check runs on the raw value after the list match.
            if (!checkArea(value)) {
                return this.valid = false;
            }

            value = data.poll();
            if (!parseCost(value))  {
                return this.valid = false;
            }

            value = data.poll();
            if (!parseMemo(value)) {
                return this.valid = false;
            }
            
            return this.valid = true;
        }
        
        /**
         * The value must be exactly six characters and numeric. "202403" gives year 2024 and month
         * 3, "2024-3" fails the number check, and "202413" fails the month range.
         */
        boolean parseYearMonth(String yearMonth) {
            if (yearMonth == null) {
                this.errorMessageList.add("year month is null");
                return this.valid = false;
            }
            if (yearMonth.length() != 6) {
                this.errorMessageList.add("year month format(yyyyMM) is not correct!");
                return this.valid = false;
            }
            
            try {
                // Parses the whole string first so that a non-numeric value is rejected before it
                // is split into year and month.
                Integer.parseInt(yearMonth);
                this.year = Integer.parseInt(yearMonth.substring(0, 4));
                this.month = Integer.parseInt(yearMonth.substring(4, 6));
                if (this.month < 1 || this.month > 12) {
                    this.errorMessageList.add("month is not valid(1~12)!");
                    return this.valid = false;
                }
                return true;
            } catch(Exception e) {
                this.errorMessageList.add("year month is not a number!");
                return this.valid = false;
            }
        }
        
        /**
         * The ISV is stored untrimmed, exactly as the cell text.
         */
        boolean parseIsv(String value) {
            if (value == null || value.isEmpty()) {
                this.errorMessageList.add("Isv is null or empty");
                return this.valid = false;
            }
            this.isv = value;
            return true;
        }

        /**
         * Looks the provider up through the Spring context because this static nested class is not
         * a managed bean. A NoTenantInfo result means the ISV is unknown.
         */
        boolean checkIsv(String value) {
            ISVInfoProvider isvInfoProvider = SpringContextUtils.getContext().getBean(ISVInfoProvider.class);
            TenantInfo tenantInfo = isvInfoProvider.getTenantInfo(value);
            if (tenantInfo instanceof NoTenantInfo) {
                this.errorMessageList.add("Isv is illegal");
                return false;
            }
            return true;
        }

        /**
         * The trimmed value is compared case-insensitively with UsageCloud's list. The error
         * message includes the allowed values.
         */
        boolean parseCloud(String value) {
            if (value == null || value.isEmpty()) {
                this.errorMessageList.add("Cloud is null or empty");
                return this.valid = false;
            }
            this.cloud = value.trim();
            if (UsageCloud.getCloudList().stream().anyMatch(c -> c.equalsIgnoreCase(this.cloud)) == false) {
                this.errorMessageList.add(String.format("Cloud is not valid(%s)!", UsageCloud.getCloudList()));
                return this.valid = false;
            }
            return true;
        }

        /**
         * Rejects the value when UsageCloud.checkTitleLowCase reports true.
         */
        boolean checkCloud(String value) {   
            if (UsageCloud.checkTitleLowCase(value) == true){
                this.errorMessageList.add("Cloud First letter cannot be lowercase");
                return this.valid = false;
            }
            return true;
        }

        /**
         * The trimmed value is compared case-insensitively with UsageArea's list.
         */
        boolean parseArea(String value) {
            if (value == null || value.isEmpty()) {
                this.errorMessageList.add("Area is null or empty");
                return this.valid = false;
            }
            this.area = value.trim();
            if (UsageArea.getAreaList().stream().anyMatch(a -> a.equalsIgnoreCase(this.area)) == false) {
                this.errorMessageList.add(String.format("Area is not valid(%s)!", UsageArea.getAreaList()));
                return this.valid = false;
            }
            return true;
        }

        /**
         * Uses UsageCloud.checkTitleUpCase and rejects the value when it reports true.
         */
        boolean checkArea(String value) {
            if (UsageCloud.checkTitleUpCase(value) == true){
                this.errorMessageList.add("Area First letter cannot be upercase");
                return this.valid = false;
            }
            return true;
        }

        /**
         * Empty text fails with "Cost is not a number!" and leaves isCostNumeric true. Text
         * BigDecimal cannot parse, such as "1,200", clears isCostNumeric so the error workbook
         * writes it back as text.
         */
        boolean parseCost(String value) {
            if (value == null || value.isEmpty()) {
                this.errorMessageList.add("Cost is not a number!");
                return this.valid = false;
            }
            try {
                
                this.cost = new BigDecimal(value);
            } catch(Exception e) {
                this.isCostNumeric = false;
                this.errorMessageList.add("Cost is not valid!");
                return this.valid = false;
            }
            return true;
        }

        /**
         * Memo is optional and may stay null.
         */
        boolean parseMemo(String value) {
            this.memo = value;
            return true;
        }
        
        /**
         * Called by saveData after a successful parse. It records the save error and flips valid
         * to false.
         */
        void invalid(String errorMessage) {
            this.valid = false;
            this.errorMessageList.add(errorMessage);
        }
        
        /**
         * Unboxes valid, so it must be called only after importData has set it.
         */
        boolean isValid() {
            return this.valid;
        }
    }
    
    /**
     * Mutable accumulator for one postBatch run. Its fields are copied into the upload history row
     * by saveHistory.
     */
    private static class BatchImportHistory {
        String fileId;
        String fileName;
        String uploaderId;
        String uploaderName;
        Date createdTime;
        int successfulCount = 0;
        /**
         * Changes only through addFailedData, which keeps it equal to failedList's size.
         */
        int failedCount = 0;
        String failedFileId;
        String failedFileName;
        String status;
        /**
         * Batch-level messages, kept separate from per-row errors. Their toString becomes
         * postBatch's result message.
         */
        List<String> errorMessage = new ArrayList<>();
        List<CloudResourceCostImportRow> failedList = new ArrayList<>();

        /**
         * Appends the row and returns the new failure count.
         */
        int addFailedData(CloudResourceCostImportRow failedData) {
            this.failedList.add(failedData);
            return ++this.failedCount;
        }
    }

    /* ======================================= */
}
