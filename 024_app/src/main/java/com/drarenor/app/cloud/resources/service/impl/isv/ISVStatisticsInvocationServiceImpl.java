/*
 * Collects one tenant's service invocation counts for a single day, per application, method and
 * URL, across one or more clouds and areas. postAssignDay walks the cloud-area pairs chosen from
 * the request. For each pair it resets the shared params object, then either calls the
 * AssignDayInSelfCloud resource on another cloud or runs postAssignDayInSelfCloud locally, and
 * merges the returned rows. The local path has getInvocationData query the area's invocation table
 * and feed the results into the params' AppInvocation objects. It then flattens those objects into
 * one map per counted entry.
 */
package com.drarenor.app.cloud.resources.service.impl.isv;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.indicator.ValidationUtils;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.isv.IISVStatisticsInvocationCrossCloudService;
import com.drarenor.app.cloud.resources.service.isv.IISVStatisticsInvocationService;
import com.drarenor.app.cloud.resources.service.pojo.isv.IsvStatisticsInvocationParams;
import com.drarenor.app.cloud.resources.service.pojo.isv.IsvStatisticsInvocationParams.AppInvocation;
import com.drarenor.app.cloud.resources.service.pojo.isv.IsvStatisticsInvocationParams.CloudAndAreaEnum;
import com.drarenor.app.cloud.resources.service.utils.BatchProcessUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWServiceResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ISVStatisticsInvocationServiceImpl")
public class ISVStatisticsInvocationServiceImpl implements IISVStatisticsInvocationService {

    private static Log log = LogFactory.getLog(ISVStatisticsInvocationServiceImpl.class);

    /**
     * Base table name; the area-specific name is derived from it in getInvocationData.
     */
    private static final String INVOCATION_TABLE_NAME = "details_general_service_invocations";

    private static final String FORMAT = "yyyy-MM-dd";

    private static final Integer LIMIT = 1000;
    @Autowired
    private IISVStatisticsInvocationCrossCloudService crossCloudService;

    @Autowired
    private DWDao dao;

    @Override
    public DWServiceResult postAssignDay(@NotNull @Valid IsvStatisticsInvocationParams params) throws Exception {
        // The authority check runs before any cloud is touched, so an unauthorized caller gets the
        // exception instead of a partial result.
        AuthorizationUtils.checkDrarenorUserAuthority();

        List<Map<String, Object>> result = new ArrayList<>();
        CloudAndAreaEnum[] cloudAndAreaEnums = CloudAndAreaEnum.getCloudAndArea(params.getCloud(), params.getArea());
        // 逐个云区查询，其他云的数据通过跨云调用获取
        for (CloudAndAreaEnum cloudAndAreaEnum : cloudAndAreaEnums) {
            try {
                // One params object is reused for every pair. Each iteration overwrites its cloud
                // and area first, so both the local query and the object sent to a remote cloud
                // carry the current pair.
                params.resetCloud(cloudAndAreaEnum.getCloud(), cloudAndAreaEnum.getArea());
                log.info(params.getCloud()+" -> "+params.getArea()+" -> "+"postAssignDayInSelfCloud start!");
                DWBaseServiceResult<Boolean,List<Map<String,Object>>> cloudResult = null;
                // Clouds other than this one are reached through the cross-cloud call, which runs
                // postAssignDayInSelfCloud there. The local cloud is queried directly.
                if(CrossCloudQueryUtils.isCrossCloudQuery(params.getCloud())){
                    Type type = new TypeToken<DWBaseServiceResult<Boolean, List<Map<String, Object>>>>(){}.getType();
                    String[] resourceNames = new String[]{"ISVStatisticsInvocation","AssignDayInSelfCloud"};
                    Map<String, Object> invokeParams = Collections.singletonMap("params", params);
                    cloudResult = (DWBaseServiceResult) CrossCloudQueryUtils.invokeOtherCloudCRUSCService(
                            params.getCloud(), resourceNames, invokeParams, type, "post");
                }else{
                    cloudResult = postAssignDayInSelfCloud(params);
                }
                log.info(params.getCloud()+" -> "+params.getArea()+" -> "+"postAssignDayInSelfCloud end!");
                result.addAll((Collection) cloudResult.getData());
            } catch (Exception e){
                String message = String.format("IISVStatisticsInvocationService cloud: %s postAssignDay(day=%s) failed(ex type=%s ex msg=%s)! ",
                        params.getCloud(), params.getInvocationDate(), e.getClass().getSimpleName(), e.getMessage());
                log.error(message, e);
            }
        }
        // The result reports success even when every cloud failed; in that case the list is empty.
        return DWServiceResultBuilder.build(true, result);
    }

    @Override
    public DWBaseServiceResult<Boolean,List<Map<String,Object>>> postAssignDayInSelfCloud(@NotNull @Valid IsvStatisticsInvocationParams params) throws Exception {
        // Only internal platform users may read the per-cloud statistics.
        AuthorizationUtils.checkDrarenorUserAuthority();
        // Fills the AppInvocation objects inside params in place; the loop below reads what was
        // stored there.
        getInvocationData(params);
        List<Map<String, Object>> resultMap = new ArrayList<>();
        // Each app, each of its URLs and each entry of that URL's per-app count map becomes one
        // row. The map key is stored as appId and the value as invocationTimes. For example, an
        // app with 2 URLs that each hold 3 keys yields 6 rows.
        params.getAppInvocations().forEach(app ->
                app.getUrls().forEach(url -> url.getInvocationTimesByApp().forEach((k, v) -> {
                    Map<String, Object> map = new HashMap<>();
                    map.put("tenantId", params.getTenantId());
                    map.put("cloud", params.getCloud());
                    map.put("area", params.getArea());
                    map.put("method", url.getMethod());
                    map.put("path", url.getPath());
                    map.put("appId", k);
                    map.put("invocationTimes", v);
                    resultMap.add(map);
                })));
        DWBaseServiceResult<Boolean,List<Map<String,Object>>> result = new DWBaseServiceResult<>();
        result.setSuccess(true);
        result.setData(resultMap);
        return result;
    }

    /**
     * 查询cloud下的服务调用，按应用汇总到入参中
     */
    private void getInvocationData(IsvStatisticsInvocationParams params) throws Exception {

        // The physical table depends on the area, so each cloud-area pair reads its own table.
        String tableName = ValidationUtils.getRealTableName(INVOCATION_TABLE_NAME, params.getArea());
        // 获取租户下的所有应用
        Set<String> appIds = ISVInfoProvider.getInstance().getAppIdList(params.getTenantId());
        // With no apps for the tenant, it returns without querying, and the params' AppInvocation
        // objects stay as they were.
        if(appIds == null || appIds.size() <= 0){
            return;
        }
        // Each app id is wrapped in single quotes and the ids are joined with commas for the IN
        // list, so ids a and b become 'a','b'.
        String appIdsStr = appIds.stream().map(s -> "'" + s + "'").collect(Collectors.joining(","));

        String[] times = getStringTime(params.getInvocationDate());
        List<AppInvocation> appInvocations = params.getAppInvocations();
        // 按应用id及方法各自存入map
        appInvocations.forEach(appInvocation->{
            // 根据appId添加过滤条件
            String appendAppInfo = "";
            // The parameter order must match the placeholders. When the eventSource filter is
            // added, its value comes first, followed by the start and end of the day.
            Object[] queryParams = new Object[]{times[0], times[1]};
            String eventSource = appInvocation.getAppId();
            if (StringUtils.isNotBlank(eventSource)) {
                appendAppInfo = "eventSource = ? and ";
                queryParams = new Object[]{eventSource, times[0], times[1]};
            }
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);
            // Rows are counted per sysId, eventSource, method and requestUrl. The max id of each
            // group gives it an id, so the groups come back in a fixed order.
            String querySql = "select max(id) as id, sysId as appId,eventSource,method,requestUrl,COUNT(*) as invocationTimes" +
                    " from "+tableName+" where "+appendAppInfo+" sysId in ( " + appIdsStr + " ) and invokeTime BETWEEN ? and ? group by sysId,eventSource,method,requestUrl order by id";
            // The query is run through BatchProcessUtils, and the rows are passed to this
            // AppInvocation's filterInvocations.
            BatchProcessUtils.batchDealPaginationData(dao, querySql, option, appInvocation::filterInvocations, queryParams);
        });
    }

    /**
     * 根据postAssignDay的Day -- invocationDate属性构造查询时间范围
     */
    private String[] getStringTime(Date invocationDate) {
        // Slots 0 and 1 hold the inclusive range bounds used by the query. Slot 2 holds the same
        // day with its dashes removed.
        String[] times = new String[3];
        // A new formatter is made on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // With BETWEEN, the bounds 00:00:00.000 and 23:59:59.999 cover the whole day at
        // millisecond precision.
        times[0] = simpleDateFormat.format(invocationDate)+" 00:00:00.000";
        times[1] =  simpleDateFormat.format(invocationDate)+ " 23:59:59.999";
        times[2] = simpleDateFormat.format(invocationDate).replaceAll("-", "");

        return times;
    }

}
