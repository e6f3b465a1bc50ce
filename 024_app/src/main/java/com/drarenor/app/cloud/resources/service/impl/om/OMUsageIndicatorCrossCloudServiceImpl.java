/*
 * Forwards write operations on usage indicators to the IOMUsageIndicatorService of other clouds.
 * Each public create, update or delete method first marks its argument: a data set gets an extra
 * primary-table row whose marker column is true, and an oid list gets the marker string appended.
 * It then wraps the argument in a one-entry map and calls crossCloudInvoke. That method posts to
 * "huawei" and then "azure" and returns each cloud's result keyed by cloud name. isEntryInvocation
 * lets a receiver detect and strip that marker, so a forwarded call can be told apart from a first
 * entry and is not forwarded again.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMUsageIndicatorCrossCloudService;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 使用量指标跨云服务实现类
 */
@Service("OMUsageIndicatorCrossCloudServiceImpl")
public class OMUsageIndicatorCrossCloudServiceImpl implements IOMUsageIndicatorCrossCloudService {

    /**
     * isEntryInvocation(params) 通过该方法避免自己调用自己，而导致的死循环问题
     * 该方法用于判断是否是第一次入口调用，
     * 当判断本次调用的入口是否是其他云的调用，是的话，则不需要继续调用其他云，若不是，则继续调用
     */
    private static String CROSS_CLOUD_IDENTITY_ROW = "$crossCloudInvocation$";

    /**
     * markExist starts true, so a data set with no tables counts as not an entry; tables are
     * scanned until one holds a row whose marker value is Boolean.TRUE. For a list the marker is
     * also removed, so an incoming list of an oid plus the marker yields false and leaves just the
     * oid. A null argument matches no branch and fails on getClass in the else branch.
     */
    public static boolean isEntryInvocation(Object params){
        boolean markExist = true;
        if(params instanceof DWDataSet){
            DWDataSet dataSet = (DWDataSet)params;
            for(DWDataTable table : dataSet.getTables()){
                markExist = table.getRows().stream().anyMatch(r->Boolean.TRUE.equals(r.get(CROSS_CLOUD_IDENTITY_ROW)));
                if(markExist)break;
            }

        }else if(params instanceof List){
            List<Object> list = (List<Object>) params;
            markExist = list.contains(CROSS_CLOUD_IDENTITY_ROW);
            list.remove(CROSS_CLOUD_IDENTITY_ROW);
        }else{
            throw new DWRuntimeException("isEntryInvocation not support -> " + params.getClass());
        }
        return !markExist;
    }

    /**
     * Must run before crossCloudInvoke so that the forwarded payload carries the marker; an
     * immutable list such as one from Collections.singletonList throws
     * UnsupportedOperationException on add.
     */
    private void markCrossCloudInvocation(Object params){
        if(params instanceof DWDataSet){
            DWDataSet dataSet = (DWDataSet)params;
            dataSet.getTables().getPrimaryTable().newRow(
                    Collections.singletonMap(CROSS_CLOUD_IDENTITY_ROW,true));
        }else if(params instanceof List) {
            List<Object> list = (List<Object>) params;
            list.add(CROSS_CLOUD_IDENTITY_ROW);
        }else{
            throw new DWRuntimeException("isEntryInvocation not support -> " + params.getClass());
        }

    }

    @Override
    public Map<String,Object> postPrimary(DWDataSet dataSet) throws Exception {
        markCrossCloudInvocation(dataSet);
        // Target service name and method name; the method name matches the local method being
        // forwarded.
        String[] resourceNames = {"IOMUsageIndicatorService","postPrimary"};
        Map<String,Object> invokeParams = Collections.singletonMap("dataSet",dataSet);
        return crossCloudInvoke(resourceNames,invokeParams);
    }


    @Override
    public Map<String,Object> putPrimary(DWDataSet dataSet) throws Exception {
        markCrossCloudInvocation(dataSet);
        String[] resourceNames = {"IOMUsageIndicatorService","putPrimary"};
        Map<String,Object> invokeParams = Collections.singletonMap("dataSet",dataSet);
        return crossCloudInvoke(resourceNames,invokeParams);
    }


    @Override
    public Map<String,Object> deletePrimary(List<String> oids) throws Exception {
        markCrossCloudInvocation(oids);
        String[] resourceNames = {"IOMUsageIndicatorService","deletePrimary"};
        Map<String,Object> invokeParams = Collections.singletonMap("oids",oids);
        return crossCloudInvoke(resourceNames,invokeParams);
    }


    @Override
    public Map<String,Object> post(DWDataSet dataSet) throws Exception {
        markCrossCloudInvocation(dataSet);
        String[] resourceNames = {"IOMUsageIndicatorService","post"};
        Map<String,Object> invokeParams =  Collections.singletonMap("dataSet",dataSet);
        return crossCloudInvoke(resourceNames,invokeParams);
    }


    @Override
    public Map<String,Object> put(DWDataSet dataSet) throws Exception {
        markCrossCloudInvocation(dataSet);
        String[] resourceNames = {"IOMUsageIndicatorService","put"};
        Map<String,Object> invokeParams = Collections.singletonMap("dataSet",dataSet);
        return crossCloudInvoke(resourceNames,invokeParams);
    }


    @Override
    public Map<String,Object> delete(List<String> oids) throws Exception {
        markCrossCloudInvocation(oids);
        String[] resourceNames = {"IOMUsageIndicatorService","delete"};
        Map<String,Object> invokeParams = Collections.singletonMap("oids",oids);
        return crossCloudInvoke(resourceNames,invokeParams);
    }


    /**
     * The TypeToken captures DWServiceResult as the type each remote response is converted to, and
     * the group name of the current service context goes with every call. Boolean.parseBoolean
     * gives false for a missing property or any text other than "true" in any case. Clouds are
     * called in sequence, so an exception from huawei stops the azure call. Every operation passes
     * "post" as the last argument, and the LinkedHashMap keeps huawei before azure.
     */
    private Map<String,Object> crossCloudInvoke(String[] resourceNames,Map<String,Object> invokeParams) throws Exception {
        Type type = new TypeToken<DWServiceResult>(){}.getType();
        String groupName = DWServiceContext.getContext().getGroupName();
        Map<String,Object> invocationResultList = new LinkedHashMap<>();
        boolean testMode = Boolean.parseBoolean(SpringContextUtils.getContext().getEnvironment().getProperty("testMode"));
        for(String cloud : new String[]{"huawei","azure"}){
            Object result;
            if(testMode){
                result = "This is test mode, no need to invoke other cloud api!";
            }else{
                result = CrossCloudQueryUtils.invokeOtherCloudCRUSCService(cloud,groupName,
                        resourceNames,invokeParams,type,"post");
            }
            invocationResultList.put(cloud,result);
        }
        return invocationResultList;
    }

}
