/*
 * Creates, updates, deletes and pages rows of the external ISV quota table, with tenant filtering
 * turned off. Creating a row first resets the ISV's alarm flag for the current month. Deleting
 * removes quota rows by id and then also deletes the account balance rows of any affected ISV that
 * has no quota rows left. Listing applies the optional filters, sorts newest first and adds each
 * ISV's display name.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.indicator.DBUsageIndicatorLoader;
import com.drarenor.app.cloud.resources.service.om.IOMExternalISVAccountBalanceService;
import com.drarenor.app.cloud.resources.service.om.IOMExternalISVQuotaService;
import com.drarenor.app.cloud.resources.service.pojo.ExternalISVQuotaPageableQueryParams;
import com.drarenor.app.dao.DWBatchCondition;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWPaginationQueryResult;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.dao.DWSQLExecutionResult;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTableBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class OMExternalISVQuotaServiceImpl implements IOMExternalISVQuotaService {

    @Autowired
    private DWDao dao;

    @Autowired
    private ISVInfoProvider isvInfoProvider;
    @Autowired
    private IOMExternalISVAccountBalanceService iomExternalISVAccountBalanceService;

    @Override
    public Object post(DWDataSet dataSet) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // Management info is attached for the quota table before the data set is executed.
        DBUsageIndicatorLoader.attachManagementInfo(dataSet, "crusc_om_external_isv_quota");

        Calendar ca = Calendar.getInstance();
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH);//注意月份是从0月开始的，所以需要加1
        // Only the ISV of the first row in the quota table is reset. The month passed is 1-based,
        // so Calendar's 0 becomes 1.
        iomExternalISVAccountBalanceService.resetAlarmFlag((String) dataSet.getTable("crusc_om_external_isv_quota").getRow(0).get("isv"), year, (month+1),null);

        return dao.execute(dataSet, option);
    }

    @Override
    public Object put(DWDataSet dataSet) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        DBUsageIndicatorLoader.attachManagementInfo(dataSet, "crusc_om_external_isv_quota");
        return dao.execute(dataSet, option);
    }

    /**
     * The quota delete and the cascaded balance delete roll back together on any exception.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Object delete(Set<Long> oids) throws Exception {

        // An empty set returns a message string instead of an execution result.
        if (oids.size() == 0) {
            return "no any oid can be delete";
        }

        DWDataTableBuilder builder = new DWDataTableBuilder();
        DWDataSet dataSet = builder.setName("crusc_om_external_isv_quota").setDeletedOids(new ArrayList<>(oids)).create().getDataSet();

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        // region 查询会删除的 isv  ISV 是否为空对应的 ISV 差集, 便于删除
        // 先获取删除行包含哪些isv
        DWQueryInfo isvIdQueryInfo = new DWQueryInfo("crusc_om_external_isv_quota")
                .addSelectField("isv")
                .addFieldInfo("id", DWQueryValueOperator.In, oids.toArray());
        // The ISVs are read before the delete, because the deleted rows cannot be queried
        // afterwards.
        DWDataSet isvIdDataSet = this.dao.select(isvIdQueryInfo, option);
        Set<String> deleteIsvList = (Set) isvIdDataSet.getTables().getPrimaryTable().getRows().stream()
                .map(r -> r.get("isv").toString()).collect(Collectors.toSet());

        // endregion

        DWSQLExecutionResult deleteResult = this.dao.execute(dataSet,option);

        // 没有需要处理的isv则跳过.
        if(deleteIsvList.size() > 0) {

            // region 查询现有剩余的、有记录的isv信息
            String queryHasQuotaIsvSQL = String.format("SELECT %s, COUNT(*) quotaRowCount FROM %s WHERE %s IN (%s) GROUP BY %s HAVING quotaRowCount > 0",
                    "isv",
                    "crusc_om_external_isv_quota",
                    "isv",
                    String.join(",", Collections.nCopies(deleteIsvList.size(), "?")),
                    "isv"
            );

            // Runs after the delete. GROUP BY emits only ISVs that still have rows, so an ISV
            // whose quotas are all gone is missing from this set.
            Set<String> hasQuotaIsvSet = (Set) this.dao.select(option, queryHasQuotaIsvSQL, deleteIsvList.toArray()).stream().map(r -> r.get("isv")).collect(Collectors.toSet());
            // endregion

            // region 删除所有是空的isv信息以及配额信息
            // 已经没有配额的isv, 其余额信息一并删除
            Set<String> noQuotaIsvSet = deleteIsvList.stream().filter(deleteIsv -> !hasQuotaIsvSet.contains(deleteIsv)).collect(Collectors.toSet());
            // The difference is the set of ISVs whose last quota rows were just deleted, and their
            // balance rows are removed too.
            if (noQuotaIsvSet.size() > 0) {
                DWBatchCondition batchCondition = new DWBatchCondition();
                batchCondition.addFieldInfo("isv", DWQueryValueOperator.In, noQuotaIsvSet.toArray());
                DWDataSet deleteAllEmptyQuotaIsvDataSet = new DWDataSet();
                deleteAllEmptyQuotaIsvDataSet.newTable("crusc_om_external_isv_account_balance").delete(batchCondition);
                DWDataSetOperationOption deleteAccountBalanceOption = new DWDataSetOperationOption();
                deleteAccountBalanceOption.setTenantEnabled(false);
                // Batch conditions are enabled so the balance delete uses the IN condition on isv
                // rather than row ids.
                deleteAccountBalanceOption.getDeleteOption().enableBatchCondition();
                DWSQLExecutionResult cascadeDeleteEmptyQuotaIsvAccountBalanceResult = this.dao.execute(deleteAllEmptyQuotaIsvDataSet, deleteAccountBalanceOption);
                // The cascaded balance deletions are added to the returned result under the
                // balance table's name.
                deleteResult.addDeleteCount("crusc_om_external_isv_account_balance", cascadeDeleteEmptyQuotaIsvAccountBalanceResult.getDeleteCount());
            }
            // endregion

        }

        return deleteResult;
    }

    @Override
    public Object getList(ExternalISVQuotaPageableQueryParams params) throws Exception {

        DWPagableQueryInfo queryInfo = new DWPagableQueryInfo("crusc_om_external_isv_quota");
        queryInfo.setPageSize(params.getPageSize());
        queryInfo.setPageNumber(params.getPageNumber());

        // Sorted by creation time, newest first.
        queryInfo.addOrderBy("createTime",false);

        // Each filter is applied only when given. The creation-time bounds are inclusive at both
        // ends.
        if(params.getIsv() != null && !params.getIsv().isEmpty()){
            queryInfo.addFieldInfo("isv", DWQueryValueOperator.Equals,params.getIsv());
        }
        if(params.getCreateTimeBegin() != null){
            queryInfo.addFieldInfo("createTime", DWQueryValueOperator.GreaterThanOrEqualTo,params.getCreateTimeBegin());
        }
        if(params.getCreateTimeEnd() != null){
            queryInfo.addFieldInfo("createTime", DWQueryValueOperator.LessThanOrEqualTo,params.getCreateTimeEnd());
        }
        if(params.getCreateUser() != null && !params.getCreateUser().isEmpty()){
            queryInfo.addFieldInfo("createUser", DWQueryValueOperator.Equals,params.getCreateUser());
        }

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        DWPaginationQueryResult paginationQueryResult = this.dao.selectWithPage(queryInfo, option);

        // Each returned row gets an isvName looked up from the provider by its isv value, with one
        // lookup per row.
        paginationQueryResult.getDataSet().getTables().getPrimaryTable().getRows().stream()
                .forEach(r -> r.set("isvName", this.isvInfoProvider.getTenantInfo((String) r.get("isv")).getName()));

        return new DWPaginationListMapServiceResult(paginationQueryResult);
    }
}
