/*
 * Service result that carries a success flag and a DWCostAccounting payload, both set in the
 * constructor through the inherited setters.
 */
package com.drarenor.app.cloud.resources.dao.cost;

import com.drarenor.app.cloud.resources.service.pojo.cost.DWCostAccounting;
import com.drarenor.app.service.DWBaseServiceResult;

public class DWCostAccountingServiceResult extends DWBaseServiceResult<Boolean, DWCostAccounting> {
    public DWCostAccountingServiceResult(boolean success, DWCostAccounting data) {
        setSuccess(success);
        setData(data);
    }
}
