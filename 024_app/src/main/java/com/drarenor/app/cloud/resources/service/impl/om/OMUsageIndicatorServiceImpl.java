/*
 * Serves usage-indicator reads and writes for operations users, and every method checks the
 * caller's authority with AuthorizationUtils before doing anything else. Reads pass straight to
 * IUsageIndicatorDao and are wrapped by DWServiceResultBuilder. Each write method first asks
 * OMUsageIndicatorCrossCloudServiceImpl.isEntryInvocation whether this call is the entry point. If
 * it is, the same input is forwarded to the cross-cloud service, then the change is applied
 * locally through the DAO, and any non-null remote result is attached under the key otherCloud.
 * The primary writes use updatePrimary and deletePrimary, the others update and delete.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.DWServiceResultEx;
import com.drarenor.app.cloud.resources.indicator.IUsageIndicatorDao;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.om.IOMUsageIndicatorCrossCloudService;
import com.drarenor.app.cloud.resources.service.om.IOMUsageIndicatorService;
import com.drarenor.app.cloud.resources.service.pojo.UsageIndicatorPageableQueryParams;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.service.DWServiceResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class OMUsageIndicatorServiceImpl implements IOMUsageIndicatorService {

    @Autowired
    private UsageIndicatorManager manager;
    /**
     * Data access for every read and write here; its results are returned as plain Objects and are
     * only wrapped, never inspected.
     */
    @Autowired
    private IUsageIndicatorDao usageIndicatorDao;
    /**
     * Used only by the write methods, and only when isEntryInvocation returns true, to repeat the
     * same write through the other-region API.
     */
    @Autowired
    private IOMUsageIndicatorCrossCloudService usageIndicatorCrossCloudService;

    /**
     * Unpaged primary list; the authority check runs first, so if it throws no query is made.
     */
    @Override
    public DWServiceResult getPrimaryList() throws Exception {
        // 进行用户权鉴检查
        AuthorizationUtils.checkDrarenorUserAuthority();

        // 查询pri用量指标不分页的列表
        Object result = usageIndicatorDao.selectPrimaryList();
        return DWServiceResultBuilder.build(result);
    }

    /**
     * Paging and filtering come entirely from queryInfo, which is passed unchanged to selectList.
     */
    @Override
    public DWServiceResult getList(UsageIndicatorPageableQueryParams queryInfo) throws Exception {
        // 进行用户权鉴检查
        AuthorizationUtils.checkDrarenorUserAuthority();

        // pri用量指标分页查询
        Object result = usageIndicatorDao.selectList(queryInfo);
        return DWServiceResultBuilder.build(result);
    }

    /**
     * Looks up the indicators whose ids are in oids; what an empty or null list yields is left to
     * the DAO's select.
     */
    @Override
    public DWServiceResult get(List<Object> oids) throws Exception {
        // 进行用户权鉴检查
        AuthorizationUtils.checkDrarenorUserAuthority();

        // pri用量指标查询
        Object result = usageIndicatorDao.select(oids);
        return DWServiceResultBuilder.build(result);
    }

    /**
     * Same shape as getPrimaryList, but reads through selectAll instead of selectPrimaryList.
     */
    @Override
    public DWServiceResult getAll() throws Exception {
        // 进行用户权鉴检查
        AuthorizationUtils.checkDrarenorUserAuthority();

        // 查询pri用量指标不分页的列表
        Object result = usageIndicatorDao.selectAll();
        return DWServiceResultBuilder.build(result);
    }

    /**
     * The remote call runs before the local updatePrimary. If the cross-cloud service throws, the
     * exception leaves this method and nothing is written locally. If the local write fails after
     * a successful remote call, the remote write stays in place.
     */
    @Override
    public DWServiceResult postPrimary(DWDataSet dataSet) throws Exception {
        // 进行用户权鉴检查
        AuthorizationUtils.checkDrarenorUserAuthority();

        // 是否需要呼叫其他云地区API
        boolean isEntryInvocation = OMUsageIndicatorCrossCloudServiceImpl.isEntryInvocation(dataSet);

        // 呼叫其他云地区API
        Object crossCloudInvocationResult = null;
        // crossCloudInvocationResult stays null when isEntryInvocation is false, and that keeps
        // otherCloud out of the response below.
        if (isEntryInvocation) {
            crossCloudInvocationResult = usageIndicatorCrossCloudService.postPrimary(dataSet);
        }

        // 新增pri用量指标
        Object result = this.usageIndicatorDao.updatePrimary(dataSet);

        // 整合result以及跨地区结果
        DWServiceResultEx exResult = DWServiceResultEx.build(result);
        // A remote call that returned null is treated the same as no call, so the response then
        // has no otherCloud entry.
        if(crossCloudInvocationResult != null) {
            exResult.addData("otherCloud", crossCloudInvocationResult);
        }

        return exResult;
    }

    /**
     * Same steps as postPrimary, but forwards through the cross-cloud putPrimary; locally both end
     * in updatePrimary with the unchanged data set.
     */
    @Override
    public DWServiceResult putPrimary(DWDataSet dataSet) throws Exception {
        // 进行用户权鉴检查
        AuthorizationUtils.checkDrarenorUserAuthority();

        // 是否需要呼叫其他云地区API
        boolean isEntryInvocation = OMUsageIndicatorCrossCloudServiceImpl.isEntryInvocation(dataSet);

        // 呼叫其他云地区API
        Object crossCloudInvocationResult = null;
        if (isEntryInvocation) {
            crossCloudInvocationResult = usageIndicatorCrossCloudService.putPrimary(dataSet);
        }

        // 编辑pri用量指标
        Object result = this.usageIndicatorDao.updatePrimary(dataSet);

        // 整合result以及跨地区结果
        DWServiceResultEx exResult = DWServiceResultEx.build(result);
        if(crossCloudInvocationResult != null) {
            exResult.addData("otherCloud", crossCloudInvocationResult);
        }

        return exResult;
    }

    /**
     * Entry detection here uses the List<String> overload of isEntryInvocation on the id list
     * rather than a data set, and forwarding again comes before the local deletePrimary.
     */
    @Override
    public DWServiceResult deletePrimary(List<String> oids) throws Exception {
        // 进行用户权鉴检查
        AuthorizationUtils.checkDrarenorUserAuthority();

        // 是否需要呼叫其他云地区API
        boolean isEntryInvocation = OMUsageIndicatorCrossCloudServiceImpl.isEntryInvocation(oids);

        // 呼叫其他云地区API
        Object crossCloudInvocationResult = null;
        if (isEntryInvocation) {
            crossCloudInvocationResult = usageIndicatorCrossCloudService.deletePrimary(oids);
        }

        // 删除pri用量指标
        Object result = this.usageIndicatorDao.deletePrimary(oids);

        // 整合result以及跨地区结果
        DWServiceResultEx exResult = DWServiceResultEx.build(result);
        if(crossCloudInvocationResult != null) {
            exResult.addData("otherCloud", crossCloudInvocationResult);
        }

        return exResult;
    }

    /**
     * Non-primary counterpart of postPrimary: forwards through the cross-cloud post and writes
     * locally with update rather than updatePrimary.
     */
    @Override
    public DWServiceResult post(DWDataSet dataSet) throws Exception {
        // 进行用户权鉴检查
        AuthorizationUtils.checkDrarenorUserAuthority();

        // 是否需要呼叫其他云地区API
        boolean isEntryInvocation = OMUsageIndicatorCrossCloudServiceImpl.isEntryInvocation(dataSet);

        // 呼叫其他云地区API
        Object crossCloudInvocationResult = null;
        if (isEntryInvocation) {
            crossCloudInvocationResult = usageIndicatorCrossCloudService.post(dataSet);
        }

        // 新增用量指标
        Object result = this.usageIndicatorDao.update(dataSet);

        // 整合result以及跨地区结果
        DWServiceResultEx exResult = DWServiceResultEx.build(result);
        if(crossCloudInvocationResult != null) {
            exResult.addData("otherCloud", crossCloudInvocationResult);
        }

        return exResult;
    }

    /**
     * Mirrors post through the cross-cloud put; the local step is the same update call on the same
     * data set.
     */
    @Override
    public DWServiceResult put(DWDataSet dataSet) throws Exception {
        // 进行用户权鉴检查
        AuthorizationUtils.checkDrarenorUserAuthority();

        // 是否需要呼叫其他云地区API
        boolean isEntryInvocation = OMUsageIndicatorCrossCloudServiceImpl.isEntryInvocation(dataSet);

        // 呼叫其他云地区API
        Object crossCloudInvocationResult = null;
        if (isEntryInvocation) {
            crossCloudInvocationResult = usageIndicatorCrossCloudService.put(dataSet);
        }

        // 编辑用量指标
        Object result = this.usageIndicatorDao.update(dataSet);

        // 整合result以及跨地区结果
        DWServiceResultEx exResult = DWServiceResultEx.build(result);
        if(crossCloudInvocationResult != null) {
            exResult.addData("otherCloud", crossCloudInvocationResult);
        }

        return exResult;
    }

    /**
     * Non-primary counterpart of deletePrimary, forwarding through the cross-cloud delete before
     * the local delete on the same oids.
     */
    @Override
    public DWServiceResult delete(List<String> oids) throws Exception {
        // 进行用户权鉴检查
        AuthorizationUtils.checkDrarenorUserAuthority();

        // 是否需要呼叫其他云地区API
        boolean isEntryInvocation = OMUsageIndicatorCrossCloudServiceImpl.isEntryInvocation(oids);

        // 呼叫其他云地区API
        Object crossCloudInvocationResult = null;
        if (isEntryInvocation) {
            crossCloudInvocationResult = usageIndicatorCrossCloudService.delete(oids);
        }

        // 删除用量指标
        Object result = this.usageIndicatorDao.delete(oids);

        // 整合result以及跨地区结果
        DWServiceResultEx exResult = DWServiceResultEx.build(result);
        if(crossCloudInvocationResult != null) {
            exResult.addData("otherCloud", crossCloudInvocationResult);
        }

        return exResult;
    }
}
