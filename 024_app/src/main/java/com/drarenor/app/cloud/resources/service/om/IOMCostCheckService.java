/*
 * Declares the cost check service: posting checks for a form and a list of ids, consuming a check
 * job, and listing check records page by page.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.pojo.OMCostCheckConsumeParams;
import com.drarenor.app.cloud.resources.service.pojo.OMCostCheckQueryParams;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

import java.util.List;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

public interface IOMCostCheckService extends DWService {

    DWServiceResult postCheck(String formId, List<Integer> ids) throws Exception;

    /**
     * Takes the same OMCostCheckConsumeParams as IOMCostCheckBase.check and declares no checked
     * exception.
     */
    DWServiceResult consume(OMCostCheckConsumeParams params);

    DWPaginationListMapServiceResult getList(@NotNull @Valid OMCostCheckQueryParams params) throws Exception;
}
