/*
 * Static entry points for the service chain. initContext builds the thread's DWServiceChainContext
 * from an incoming session-info header when a call starts, and beforeInvokeOutterAPI counts an
 * outgoing call and writes the context's session info into the outgoing request.
 * recoveryFromChildInfo rebuilds the context from a child call's info. The static identity is
 * passed as this node's app id, isServiceChainEnabled is true only once it is set, and each
 * context setup puts the context id into the Log4j ThreadContext under sessionId. A last set of
 * helpers keeps header providers in DWServiceContext so the current context can carry chosen
 * headers.
 */
package com.drarenor.app.service.utils;

import com.drarenor.app.service.DWServiceChainContext;
import com.drarenor.app.service.DWServiceChainInfoProvider;
import com.drarenor.app.service.DWServiceChainInfoStorage;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.callback.DWServiceChainDataProvider;
import com.drarenor.app.service.callback.DWServiceChainDefaultHeaderProvider;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.ThreadContext;

public class DWServiceChainUtils {

	public static String HEADER_KEY_SERVICE_CHAIN_INFO = "digi-dap-service-chain-info";
	public static String HEADER_KEY_SERVICE_CHAIN_TARGET_ID = "digi-dap-service-chain-target-id";
	public static String HEADER_KEY_EAI_CALLBACK_SRV_CHAIN_INFO = "digi-callback-dap-service-chain-info";
	
	private static Log log = LogFactory.getLog(DWServiceChainUtils.class);

	/**
	 * App id of this node. It stays null until setIdentity is called, and initContext and
	 * recoveryFromChildInfo pass it to the context.
	 */
	private static String identity;

	public static void setIdentity(String id) {
		identity = id;
	}
	
	public static String getIdentity() {
		return identity;
	}

	public static void setPrinterType(String type) {
		// Only "full", in any letter case, switches the printer. Any other value leaves the
		// current one in place, so this method cannot switch back to the standard printer.
		if ("full".equalsIgnoreCase(type)) {
			receivedPrinter = DWServiceChainUtils::fullInfoPrinter;
		}
	}

	/**
	 * Called by initContext for every non-root context to log how the call was reached.
	 */
	private static Consumer<DWServiceChainContext> receivedPrinter = DWServiceChainUtils::standardPriner;

	public static final String CONTEXT_OPTION_ATTACHED_DATA_PROVIDERS = "dap.service-chain.attached-data.providers";

	public static boolean isServiceChainEnabled() {
		return identity != null;
	}
	
	public static void beforeInvokeOutterAPI(DWServiceChainInfoStorage sessionInfoStorage) {
		beforeInvokeOutterAPI(false, sessionInfoStorage);
	}
	
	public static void beforeInvokeEAICallbackAPI(Map<String, Object> requestHeaderMap) {
		// The standard key is removed first, so the callback request carries the session info only
		// under the callback key.
		cleanSessionInfo(requestHeaderMap);
		beforeInvokeOutterAPI(true, requestHeaderMap::put);
	}
	
	private static void cleanSessionInfo(Map<String, Object> requestHeaderMap) {
		// Any Throwable from remove, such as an unmodifiable map's UnsupportedOperationException,
		// is logged as a warning and the call goes on.
		try {
			requestHeaderMap.remove(HEADER_KEY_SERVICE_CHAIN_INFO);
		} catch (Throwable e) {
			log.warn("Can not clean session info!");
		}
	}
	
	public static void beforeInvokeOutterAPI(boolean isCallbackRequest, DWServiceChainInfoStorage sessionInfoStorage) {
		DWServiceChainContext context = DWServiceChainContext.getContext();
		// The count rises even when storage is null and nothing is passed on.
		context.increaseInvocationCount();
		if (sessionInfoStorage == null) {
			log.warn("beforeInvokeOutterAPI sessionInfoStorage is null, can not pass session info to next API!");
			return;
		}
		String sessionInfo = context.getSessionInfo();
		// A callback request stores under digi-callback-dap-service-chain-info, and any other
		// request under digi-dap-service-chain-info.
		sessionInfoStorage.save(isCallbackRequest?HEADER_KEY_EAI_CALLBACK_SRV_CHAIN_INFO:HEADER_KEY_SERVICE_CHAIN_INFO, sessionInfo);
	}

	/**
	 * Runs recoveryFromChildInfo on a fixed string. identity is still null here unless setIdentity
	 * ran first.
	 */
	public static void main(String[] args) throws Exception {

		String sessionInfo = "1,1:crusc^a5f0a809-008b-436b-97f8-37d58bbe5ea3,crusc^fcf04ef1-b111-45b1-a77c-3bf9b1f38405";
		recoveryFromChildInfo(sessionInfo);
	}

	/**
	 * 根据子流程API的上下文信息，恢复当前节点的服务链上下文
	 * 
	 */
	public static void recoveryFromChildInfo(String childSessionInfoString) {
		String selfAppId = identity;

		DWServiceChainContext context = DWServiceChainContext.getContext();
		// A null identity is passed through unchanged when setIdentity was never called.
		context.recoveryFromChildInfo(selfAppId, childSessionInfoString);

		ThreadContext.put("sessionId", context.getId());
	}

	/**
	 * 被调用点执行本方法，实现服务链初始化及传递
	 */
	public static void initContext(DWServiceChainInfoProvider sessionInfoProvider) {
		String sessionInfoString = null;
		if (sessionInfoProvider != null) {
			// The standard header wins. The callback header is read only when the standard one is
			// missing, and with no provider the context is initialized with a null string.
			Object result = sessionInfoProvider.get(HEADER_KEY_SERVICE_CHAIN_INFO);
			if (result == null) {
				result = sessionInfoProvider.get(HEADER_KEY_EAI_CALLBACK_SRV_CHAIN_INFO);
			}
			if (result != null) {
				// Any non-null value is accepted and turned into text with toString.
				sessionInfoString = result.toString();
			}
		}

		String selfAppId = identity;

		DWServiceChainContext context = DWServiceChainContext.getContext();
		context.initialize(selfAppId, sessionInfoString);

		ThreadContext.put("sessionId", context.getId());

		// 为打印日志，故进行子层判断
		if (context.isRoot()) {
			// A root context has no parent, so only its id is logged.
			log.info(String.format("root invocation> %s", context.getId()));
		}
		else {
			receivedPrinter.accept(context);
		}
	}

	private static void standardPriner(DWServiceChainContext context) {

		// Logs this context's id and layer together with the parent's id, app id and the trace
		// element's seq.
		log.info(String.format("trace info> me: %s, layer=%s from parent> %s (appId=%s seq=%s)",
				context.getId(), context.getLayer(),
				context.getParentId(), context.getParentAppId(),
				context.getTraceElement().getSeq()
		));
	}

	/**
	 * 打印完整的追踪信息
	 * 
	 */
	private static void fullInfoPrinter(DWServiceChainContext context) {
		log.info(context.getTraceElement().getTraceInfo(true));
	}

	/**
	 * 当前上下文将自动额外携带提供的指定headers
	 */
	public static void setAutoAttachHeadersToContext(String... headers) {
		// A null array clears the providers, but a call with no arguments stores an empty set.
		if (headers == null) {
			clearAutoAttachHeadersToContext();
			return;
		}

		Set<DWServiceChainDataProvider> providers = new HashSet<>();

		for (String header : headers) {
			providers.add(new DWServiceChainDefaultHeaderProvider(header));
		}

		// Replaces any providers stored earlier in this service context.
		DWServiceContext.getContext().set(CONTEXT_OPTION_ATTACHED_DATA_PROVIDERS, providers);
	}
	
	public static void clearAutoAttachHeadersToContext() {
		DWServiceContext.getContext().remove(CONTEXT_OPTION_ATTACHED_DATA_PROVIDERS);
	}
	
	public static Set<DWServiceChainDataProvider> getAutoAttachHeadersFromContext() {
		return (Set<DWServiceChainDataProvider>) DWServiceContext.getContext().get(CONTEXT_OPTION_ATTACHED_DATA_PROVIDERS);
	}
}
