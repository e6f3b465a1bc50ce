package com.drarenor.app.cloud.resources.test.logTest;

import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

public interface ILogTestService extends DWService{
    
    @AllowAnonymous
    SimpleResp manualSubmitDataBatch(BatchManualSubmitDataReq pRequest) throws DWException;
    
}
