/*
 * Sends service calls to other parts of the platform and returns each reply as a string. The DAP
 * and SaaS methods each build a new persistent-connection client with a routing chain (SaaS, this
 * tenant's DAP, or a tenant gateway) and return what invoke gives back. The EAI methods instead
 * build a DWEAI request that also carries the three per-instance settings from the setters. Those
 * setters must therefore be called before the EAI call they should affect. The generic invoke
 * wraps a target and message in a DWInvocation for DWHttpInvoker.
 */
package com.drarenor.app.serviceclient;

import com.drarenor.app.eai.DWEAI;
import com.drarenor.app.eai.DWEAIBuilder;
import com.drarenor.app.persistconn.DWPersistconnClientBuilder;
import com.drarenor.app.persistconn.client.DWPersistconnClient;
import com.drarenor.app.serviceclient.rpc.DWDapInvTarget;
import com.drarenor.app.serviceclient.rpc.DWInvMessage;
import com.drarenor.app.serviceclient.rpc.DWInvocation;
import com.drarenor.app.serviceclient.rpc.protocol.http.DWHttpInvoker;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ServiceClient {

	/**
	 * Stays null until setDigiHostAcct is called, and only the EAI methods read it.
	 */
	private String digiHostAcct;
	/**
	 * Both maps start empty rather than null, so the EAI builders get a map even when no setter
	 * was called.
	 */
	private Map<String, String> customHeader = new HashMap<>();
	private Map<String, String> customCallbackHeader = new HashMap<>();
    public String invokeSaasService(String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter) throws Exception {
        DWPersistconnClient persistconnClient = new DWPersistconnClientBuilder().toSaas().invokeSaasService(apName, moduleName, serviceName, methodName, parameter).build();
        String result = persistconnClient.invoke();
        return result;
    }

    public String invokeThisDapService(String moduleName, String serviceName, String methodName, Map<String, Object> parameter) throws Exception {
        DWPersistconnClient persistconnClient = new DWPersistconnClientBuilder().toTenant().toDap().invokeThisDapService(moduleName, serviceName, methodName, parameter).build();
        String result = persistconnClient.invoke();
        return result;
    }

    public String invokeOtherDapService(String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter) throws Exception {
        DWPersistconnClient persistconnClient = new DWPersistconnClientBuilder().toTenant().toDap().invokeOtherDapService(apName, moduleName, serviceName, methodName, parameter).build();
        String result = persistconnClient.invoke();
        return result;
    }

    public String invokeDapService(String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter) throws Exception {
        DWPersistconnClient persistconnClient = new DWPersistconnClientBuilder().toTenant().toDap().invokeDapService(apName, moduleName, serviceName, methodName, parameter).build();
        String result = persistconnClient.invoke();
        return result;
    }

    public String invokeTenantDapService(String gatewayId, String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter, Integer timeout, TimeUnit timeoutUnit) throws Exception {
        // Unlike the other DAP routes, this chain goes through toTenant() without toDap(). It
        // takes a gateway id plus a timeout and adds Sync() before build.
        DWPersistconnClient persistconnClient = new DWPersistconnClientBuilder().toTenant().invokeTenantDapService(gatewayId, apName, moduleName, serviceName, methodName, parameter, timeout, timeoutUnit).Sync().build();
        String result = persistconnClient.invoke();
        return result;
    }

    public String invokeTenantDapService(String gatewayId, String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter) throws Exception {
        // Callers that give no timeout get -1 with TimeUnit.SECONDS.
        return invokeTenantDapService(gatewayId, apName, moduleName, serviceName, methodName, parameter, -1, TimeUnit.SECONDS);
    }

    public String invokeTenantEaiService(String site_id, String prod, String name, String uid, Map<String, Object> parameter) throws Exception {
        DWEAIBuilder dwEAIBuilder = new DWEAIBuilder(site_id, prod, name, parameter)
                .setDigiServiceUid(uid)
                .setCustomHeader(customHeader)
                .setCustomCallbackHeader(customCallbackHeader)
                .sync();
        // isNotBlank skips null, empty and whitespace-only values, so the switch account is added
        // only when it has content.
        if (StringUtils.isNotBlank(digiHostAcct)) {
            dwEAIBuilder =  dwEAIBuilder.setDigiHostAcct(digiHostAcct);
        }
        DWEAI dwEAI = dwEAIBuilder.build();
        Map<String, Object> result = dwEAI.execute();
        // The map from execute is serialized with Gson, so EAI callers get a JSON string like the
        // other methods return.
        return new Gson().toJson(result);
    }

    public String invokeTenantEaiServiceAsync(String site_id, String prod, String name, String uid, Map<String, Object> parameter, String callbackId) throws Exception {
        DWEAIBuilder dwEAIBuilder = new DWEAIBuilder(site_id, prod, name, parameter)
                .setDigiServiceUid(uid)
                .setCustomHeader(customHeader)
                .setCustomCallbackHeader(customCallbackHeader)
                .async(callbackId);
        if (StringUtils.isNotBlank(digiHostAcct)) {
            dwEAIBuilder =  dwEAIBuilder.setDigiHostAcct(digiHostAcct);
        }
        DWEAI dwEAI = dwEAIBuilder.build();
        Map<String, Object> result = dwEAI.execute();
        return new Gson().toJson(result);
    }

    /**
     * Calls a DAP service through its service route: in this app locally, otherwise over HTTP.
     */
    public <T> T invoke(DWDapInvTarget invTarget, DWInvMessage message, Class<T> resultType) throws Exception {
        return new DWHttpInvoker().invoke(new DWInvocation(invTarget, message), resultType);
    }

    /**
     * 設定切換公司別用帳號
     *
     * @param digiHostAcct 切換公司別用帳號
     */
	public void setDigiHostAcct(String digiHostAcct) {
		this.digiHostAcct = digiHostAcct;
	}

	/**
	 * 設定自訂 header
	 *
	 * @param customHeader 自訂 header
	 */
	public void setCustomHeader(Map<String, String> customHeader) {
		// The caller's map itself is stored, not a copy, so changes the caller makes later show up
		// in the next EAI call.
		this.customHeader = customHeader;
	}

	/**
	 * 設定回調自訂 header
	 *
	 * @param customCallbackHeader 設定回調自訂 header
	 */
	public void setCustomCallbackHeader(Map<String, String> customCallbackHeader) {
		this.customCallbackHeader = customCallbackHeader;
	}

}
