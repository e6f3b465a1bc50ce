package com.drarenor.app.cloud.resources.service.utils;

import com.alibaba.excel.write.handler.WorkbookWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteWorkbookHolder;

/**
 * EasyExcel handler for filling report templates: the template's formulas (totals over the filled
 * rows) are recalculated when the workbook is opened.
 */
public class Custemhandler implements WorkbookWriteHandler {

    /**
     * Runs after the fill, so the recalculation covers the written rows. Without the flag, Excel
     * would show the formula results cached in the template.
     */
    @Override
    public void afterWorkbookDispose(WriteWorkbookHolder writeWorkbookHolder) {
        writeWorkbookHolder.getWorkbook().setForceFormulaRecalculation(true);
    }
}
