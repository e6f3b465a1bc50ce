/*
 * Collects one DWHeader for each developer service that the inherited scan reports.
 * getDeveloperHeaders runs scanDeveloperDWService and then returns the list that the
 * onDeveloperDWServiceFind override fills.
 */
package com.drarenor.app.container.local.developer.definer;

import com.drarenor.app.container.DWHeader;

import java.util.ArrayList;
import java.util.List;

public class DWDeveloperHeaderDefiner extends DWDeveloperBaseRepositoryDefiner {
    private List<DWHeader> developerHeaders;

    public DWDeveloperHeaderDefiner(){
        this.developerHeaders = new ArrayList<>();
    }

    /**
     * The scan runs before the return, and the list it returns is the same instance this definer
     * keeps adding to, not a copy.
     */
    public List<DWHeader> getDeveloperHeaders() throws Exception {
        super.scanDeveloperDWService();
        return this.developerHeaders;
    }

    /**
     * 实现自 {@link DWDeveloperBaseRepositoryDefiner#onDeveloperDWServiceFind(String, Class, Class)}
     * 决定各个头(Group, 或者是 DWService)的处理原则
     * @param group
     * @param interfaceType
     * @param implementClass
     */
    @Override
    protected void onDeveloperDWServiceFind(
        String group, Class<?> interfaceType, Class<?> implementClass) throws Exception{
        //Step1. interface(DWService), 注册到 headers
        DWHeader header = new DWHeader(group, interfaceType.getSimpleName(), interfaceType);
        // The service name is the interface's simple name, and implementClass plays no part in the
        // header.
        this.developerHeaders.add(header);
    }
}
