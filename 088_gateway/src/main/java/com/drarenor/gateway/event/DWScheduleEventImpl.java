/*
 * Registers itself at class load as a schedule event. When invoked, it forwards tenant schedule
 * stop or start requests through the container to ITenantScheduleBatchService of DWSys. doInvoke
 * stops: it turns the single params.tenantSid into a one-element list of longs before calling
 * postStop. doInvokeForActive starts: it builds params.tenantIdList, aligned by position with
 * params.tenantSid, by matching each sid against params.tenants, then calls postStart. Both return
 * a successful result that wraps the service's data with an empty message.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DWScheduleEventImpl implements DWScheduleEvent{

    private static final Log log = LogFactory.getLog(DWScheduleEventImpl.class);
    private static final String CLASS_TAG = "[DWScheduleEventImpl]";


    static {
        // The static block runs once when the class loads, and it registers an instance it creates
        // itself, separate from any instance the Spring container makes.
        staticInitializer();
    }

    private static void staticInitializer() {
        try{
            DWScheduleEventConfig.register(new DWScheduleEventImpl());
        } catch (Exception e){
            // Any registration failure is rethrown unchecked, which makes class initialization
            // fail with ExceptionInInitializerError.
            throw new DWRuntimeException(CLASS_TAG + " register init event failed. check logs for details!", e);
        }
    }

    @Override
    public DWScheduleEventResult doInvoke(DWDefaultParameters parameters) throws Exception {
        return this.invokeScheduleStop(parameters);
    }

    @Override
    public DWScheduleEventResult doInvokeForActive(DWDefaultParameters parameters) throws Exception {
        return this.invokeScheduleStart(parameters);
    }

    private DWScheduleEventResult invokeScheduleStop(DWDefaultParameters parameters) throws Exception {
        
        String resultMsg = "";
        log.debug(CLASS_TAG + " start");
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        DWServiceResult reportObject;
        String key_tenant_sid = "tenantSid";
        String key_params = "params";
        List<Long> tenantSids = new ArrayList<Long>();
        Long tenantSid;
        Map<String, Object> paramMap = (Map<String, Object>) parameters.getPararmeters().get(key_params);
        Object tenantSidObject = paramMap.get(key_tenant_sid);
        // Double values are truncated to a long. Anything else is parsed from its string form,
        // with null treated as "0"; for example, "42" becomes 42L and a non-numeric string throws
        // NumberFormatException.
        if(tenantSidObject instanceof Double){
            tenantSid =((Double) tenantSidObject).longValue();
        }else{
            tenantSid = Long.parseLong(ObjectUtils.toString(tenantSidObject, "0"));
        }
        tenantSids.add(tenantSid);
        // The scalar tenantSid is replaced by a list, so 42.0 becomes [42]. This changes the
        // caller's params map in place before it is sent to postStop.
        paramMap.put(key_tenant_sid, tenantSids);
        parameters.getPararmeters().put(key_params, paramMap);
        // The same parameters object, now holding the list, is the request, and the reply is cast
        // to DWServiceResult.
        reportObject = (DWServiceResult) DWContainerContext.getInstance().invoke("DWSys"
                , "ITenantScheduleBatchService"
                , "postStop", parameters, profile);
        log.debug(CLASS_TAG + " end");
        Object data = reportObject.getData();
        return new DWScheduleEventResult(this, true, resultMsg, data);
    }

    /**
     * Applies the same conversion as invokeScheduleStop: a Double is truncated, other values are
     * parsed from their string form, and null becomes 0.
     */
    private Long convertTenantSidToLong(Object tenantSid) {
        Long longTypeTenantSid;
        if(tenantSid instanceof Double){
            longTypeTenantSid =((Double) tenantSid).longValue();
        }else{
            longTypeTenantSid = Long.parseLong(ObjectUtils.toString(tenantSid, "0"));
        }
        return longTypeTenantSid;
    }

    @SuppressWarnings("unchecked")
	private DWScheduleEventResult invokeScheduleStart(DWDefaultParameters parameters) throws Exception {
        
        String resultMsg = "";
        log.debug(CLASS_TAG + " start");

        try {
            Map<String, Object> paramMap = (Map<String, Object>) parameters.getPararmeters().get("params");
            List<Map<String, Object>> tenants = (List<Map<String, Object>>) paramMap.get("tenants");
            // Collects the tenants' sids in the same order as tenants, so an index found in this
            // list picks the matching tenant map.
            List<Long> tenantsTenantSidListForTenantIdIndexUsage = tenants.stream().map(tenant -> {

                Object tenantSid = tenant.get("tenantSid");
                return convertTenantSidToLong(tenantSid);
                
            }).collect(Collectors.toList());
    
    
            // params.tenantSid must already be a list at this point. Each element is converted the
            // same way as the tenants' sids.
            List<Long> longTypeTenantSidList = ((List<?>) paramMap.get("tenantSid")).stream().map(sid -> {
                return convertTenantSidToLong(sid);
            }).collect(Collectors.toList());
    
            List<Object> tenantIdList = new ArrayList<Object>();
            for(int i=0;i<longTypeTenantSidList.size();i++){
                // Example: tenants with sids [5, 7] and tenantSid [7, 9] give tenantIdList
                // [tenantId of the second tenant, null]. indexOf returns the first match, so a sid
                // repeated in tenants maps to its first occurrence.
                int mappingIndex = tenantsTenantSidListForTenantIdIndexUsage.indexOf(longTypeTenantSidList.get(i));
                tenantIdList.add(mappingIndex == -1 ? null: tenants.get(mappingIndex).get("tenantId"));
            }
            paramMap.put("tenantIdList",tenantIdList);
        } catch (Exception e) {
            log.error("invokeScheduleStart exception occured! can not handle tenantId mapping list before re-start schedule!", e);
        }


        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        DWServiceResult reportObject;
        reportObject = (DWServiceResult) DWContainerContext.getInstance().invoke("DWSys"
                , "ITenantScheduleBatchService"
                , "postStart", parameters, profile);
        
        log.debug(CLASS_TAG + " end");
        Object data = reportObject.getData();
        return new DWScheduleEventResult(this, true, resultMsg, data);
    }


}
