/*
 * Records and serves cost checks: postCheck inserts one crusc_om_cost_check row per requested
 * check type, then places a consume request carrying that row's generated id on the shared
 * OMCheckQueue. consume picks the IOMCostCheckBase bean for a request's check type and runs its
 * check. getList reads the same table back, filtered and paged, with display names added to each
 * row. The insert must come before queueing so that each request carries its row id, and a row
 * whose request the queue refuses is deleted again.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.impl.om.component.OMCheckQueue;
import com.drarenor.app.cloud.resources.service.om.IOMCostCheckBase;
import com.drarenor.app.cloud.resources.service.om.IOMCostCheckService;
import com.drarenor.app.cloud.resources.service.pojo.OMCostCheckConsumeParams;
import com.drarenor.app.cloud.resources.service.pojo.OMCostCheckQueryParams;
import com.drarenor.app.cloud.resources.service.utils.BatchProcessUtils;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWSQLExecutionResult;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 功能描述<BR>
 *     消费核对服务
 */

@Service(value="OMCostCheckServiceImpl")
public class OMCostCheckServiceImpl implements IOMCostCheckService {

    private static Log log = LogFactory.getLog(OMCostCheckServiceImpl.class);

    @Autowired
    private OMCheckQueue queue;

    @Autowired
    private DWDao dao;

    /**
     * 多消费核对生成
     */
    @Override
    public DWServiceResult postCheck(String yearMonth,List<Integer> checkTypes) throws Exception {
        //校验是否digiwin租户
        AuthorizationUtils.checkDrarenorUserAuthority();
        // Holds two lists of check types, "success" for queued ones and "failed" for refused ones,
        // and is the whole service result.
        Map<String,Object> resultMap = new HashMap();
        //操作对象
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        //非多租户
        option.setTenantEnabled(false);
        DWDataSet dataSet = new DWDataSet();
        // All rows go into one table so that one execute inserts them, and the generated keys can
        // be paired by index with paramsList further down.
        DWDataTable table = dataSet.newTable("crusc_om_cost_check");
        List<OMCostCheckConsumeParams> paramsList = new ArrayList();
        // An empty checkTypes list inserts and queues nothing and returns two empty lists, while a
        // repeated type gets its own row and its own queue entry.
        for(Integer checkType: checkTypes){
            //存入表 crusc_om_cost_check
            table.newRow()
                    .set("yearMonth",yearMonth)
                    .set("checkType",checkType)
                    .set("createUser",
                            DWServiceContext.getContext().getProfile().get("userId"))
                    .set("createUserName",
                            DWServiceContext.getContext().getProfile().get("userName"))
                    .set("$state", "C");
            OMCostCheckConsumeParams params = new OMCostCheckConsumeParams();
            // yearMonth is split by position: for "202403", characters 0 to 3 give year 2024 and
            // the rest gives month Integer.valueOf("03") = 3. A string shorter than four
            // characters or with non-digits throws before anything is saved.
            params.setYear(Integer.valueOf(yearMonth.substring(0,4)));
            params.setMonth(Integer.valueOf(yearMonth.substring(4)));
            params.setCheckType(checkType);
            paramsList.add(params);
        }
        DWSQLExecutionResult result = dao.execute(dataSet, option);
        // Key i is taken to belong to paramsList entry i, so the keys must come back in row order.
        List<Object> ids = result.getGeneratedKeys("crusc_om_cost_check");
        List<Integer> success = new ArrayList();
        List<Integer> failed = new ArrayList();
        resultMap.put("success",success);
        resultMap.put("failed",failed);
        for(int i=0;i<paramsList.size();i++){
            OMCostCheckConsumeParams params = paramsList.get(i);
            // The cast requires the generated key to be a Long.
            params.setId((Long)ids.get(i));
            boolean flag = queue.add(params);
            if(flag){
                log.info("queue add success :" + params.toString());
                success.add(params.getCheckType());
            }else{
                failed.add(params.getCheckType());
                //失败的, 移除表数据
                String delSql = "delete from crusc_om_cost_check where id = ?";
                // Reuses the non-tenant option so the delete reaches the same row the insert
                // wrote.
                dao.update(option,delSql,new Object[]{ids.get(i)});
                log.info("queue add failed :" + params.toString()+"【delete id = "+ids.get(i)+"】");
            }
        }
        return new DWServiceResult(resultMap);
    }

    @Override
    public DWServiceResult consume(OMCostCheckConsumeParams params) {
        // The numeric check type is mapped to its enum entry, whose getService value is used as a
        // Spring bean name to find the checker.
        OMCostCheckConsumeParams.CheckType checkType = OMCostCheckConsumeParams.CheckType.getByType(params.getCheckType());
        IOMCostCheckBase costCheckBase  = (IOMCostCheckBase) SpringContextUtils.getBean(checkType.getService());
        costCheckBase.check(params);
        return new DWServiceResult();
    }

    /**
     * 获取数据
     */
    @Override
    public DWPaginationListMapServiceResult getList(@NotNull @Valid OMCostCheckQueryParams params) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // "where 1=1" lets each optional filter below begin with "and".
        StringBuilder sql = new StringBuilder("select * from crusc_om_cost_check where 1=1 ");
        List<Object> parameters = new ArrayList<>();
        SimpleDateFormat sdf =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if(StringUtils.isNotEmpty(params.getYearMonthBegin())){
            sql.append("and createTime >= ?");
            // The begin date gets the start of its day appended, so "2024-03-01" becomes
            // 2024-03-01 00:00:00. Anything not in yyyy-MM-dd form makes parse throw.
            parameters.add(sdf.parse(params.getYearMonthBegin()+" 00:00:00"));
        }
        if(StringUtils.isNotEmpty(params.getYearMonthEnd())){
            sql.append("and createTime <= ?");
            // The end date gets 23:59:59 appended so that rows created at any time on that last
            // day still match.
            parameters.add(sdf.parse(params.getYearMonthEnd()+" 23:59:59"));
        }
        if(StringUtils.isNotEmpty(params.getCreateUser())){
            sql.append("and ( createUser like ? or createUserName like ? )");
            // The same pattern is bound twice, once for each placeholder, so a fragment matches
            // either the user id or the user name.
            parameters.add("%"+params.getCreateUser()+"%");
            parameters.add("%"+params.getCreateUser()+"%");
        }
        Consumer<List<Map<String, Object>>> consumer = (list)->{
            for(Map<String, Object> map:list){
                // The i18n key is built from the row's type, so checkType 2 looks up
                // "usageExcelCheckType2".
                map.put("checkTypeName",I18nUtils.getMessage(String.format("usageExcelCheckType%s",map.get("checkType"))));
                map.put("checkResultName",OMCostCheckQueryParams.CheckResult.RESULTMAP.get(map.get("checkResult")));
            }
        };
        sql.append(" order by id desc");
        // parameters were added in the same order as their placeholders, which is how positional
        // binding pairs them.
        return BatchProcessUtils.getPaginationList(dao,sql.toString(),option,params.getPageNumber(),params.getPageSize(),consumer,parameters.toArray());
    }
}
