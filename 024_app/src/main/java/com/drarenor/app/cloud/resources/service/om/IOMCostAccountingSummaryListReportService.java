/*
 * Declares Excel exports of cost summaries shared by app and by monthly active users. Each comes
 * in a plain, by-product-type and resource form, and all take CloudAreaRUConsumerCostQueryParams.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.CloudAreaRUConsumerCostQueryParams;
import com.drarenor.app.service.DWService;

/**
 * 费用报表导出
 */
public interface IOMCostAccountingSummaryListReportService extends DWService {

    Object getAppShareCostExcel(CloudAreaRUConsumerCostQueryParams params) throws Exception;

    Object getAppShareCostByProductTypeExcel(CloudAreaRUConsumerCostQueryParams params) throws Exception;

    Object getResourceAppShareCostExcel(CloudAreaRUConsumerCostQueryParams params) throws Exception;

    Object getMonthlyActiveUsersShareCostExcel(CloudAreaRUConsumerCostQueryParams params) throws Exception;

    Object getMonthlyActiveUsersShareCostByProductTypeExcel(CloudAreaRUConsumerCostQueryParams params) throws Exception;

    Object getResourceMonthlyActiveUsersShareCostExcel(CloudAreaRUConsumerCostQueryParams params) throws Exception;

}
