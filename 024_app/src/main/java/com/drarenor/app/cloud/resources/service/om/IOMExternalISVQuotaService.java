/*
 * Declares the external ISV quota service: creating and updating crusc_om_external_isv_quota rows
 * through table-validated datasets, deleting by id set, and listing by pageable query parameters.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.ExternalISVQuotaPageableQueryParams;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.validation.DWVDTable;
import com.drarenor.app.service.DWService;

import java.util.Set;

/**
 * 外部ISV配额
 */
public interface IOMExternalISVQuotaService extends DWService {

    /**
     * 配额表
     */
    public static final String TABLE_EXTERNAL_ISV_QUOTA = "crusc_om_external_isv_quota";

    /**
     * Create accepts only "C" operations for the quota table; put accepts only "U". Both name the
     * table through the shared constant.
     */
    Object post(@DWVDTable(name = TABLE_EXTERNAL_ISV_QUOTA, operations = "C") DWDataSet data) throws Exception;

    Object put(@DWVDTable(name = TABLE_EXTERNAL_ISV_QUOTA, operations = "U") DWDataSet data) throws Exception;

    Object delete(Set<Long> ids) throws Exception;

    Object getList(ExternalISVQuotaPageableQueryParams params) throws Exception;
}
