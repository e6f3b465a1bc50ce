/*
 * Declares one service operation that submits a batch of manual-submit items and returns a
 * SimpleResp, or throws DWException.
 */
package com.drarenor.app.cloud.resources.test.logTest;

import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.service.DWService;

public interface ILogTestService extends DWService{
    
    SimpleResp manualSubmitDataBatch(BatchManualSubmitDataReq pRequest) throws DWException;
    
}
