/*
 * Declares a service contract, extending DWService, with one parameterless operation returning a
 * DWServiceResult.
 */
package com.drarenor.dapopsdemo.advanced.service;

import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

public interface IBDAOTestService extends DWService {

    /**
     * Annotated AllowAnonymous; takes no arguments.
     */
    @AllowAnonymous
    public DWServiceResult getUserInfo();

}
