/*
 * Reads every username from the user_info table through the injected DAO and returns the rows
 * wrapped in a service result. The query's operation option switches off tenant filtering and
 * management fields.
 */
package com.drarenor.dapopsdemo.advanced.service.impl;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.dapopsdemo.advanced.service.IBDAOTestService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Db data accessing test service
 */
public class BDAOTestServiceImpl implements IBDAOTestService {

    @Autowired
    @Qualifier("dw-dao")
    private DWDao dao;

    @Override
    public DWServiceResult getUserInfo() {
        String sql = "select username from user_info";

        // operation option: no tenant filtering, no management fields
        DWDataSetOperationOption operationOption = new DWDataSetOperationOption();
        operationOption.setTenantEnabled(false);
        operationOption.setManagementFieldEnabled(false);

        // The SQL has no placeholders, so null is passed where parameters would go; each returned
        // row comes back as a map.
        List<Map<String, Object>> list = dao.select(operationOption, sql, null);

        // An empty table still yields a result built from an empty list.
        return DWServiceResultBuilder.build(list);
    }

}
