package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.container.exceptions.IDWException;
import com.drarenor.app.eai.DWEAICallback;
import com.drarenor.app.eai.DWEAIProperties;
import com.drarenor.app.eai.DigiSrvcode;
import com.drarenor.app.eai.fasynctask.FasyncTaskService;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWEAIErrorResult;
import com.drarenor.app.service.DWEAIFasyncChainEndResult;
import com.drarenor.app.service.DWEAIFasyncResult;
import com.drarenor.app.service.DWEAIFasyncTaskResult;
import com.drarenor.app.service.DWEAIResult;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.result.DWEAIResultHandler;
import com.drarenor.gateway.service.eai.IEAISyncProdService;
import com.drarenor.gateway.service.eai.SyncProdServiceVo;
import com.drarenor.gateway.utils.HttpServerletUtil;
import com.obnenia.component.eai.api.EaiRequestContextProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;

/**
 * Serves the EAI calls of this application's EAI services and the EAI callbacks it receives, at
 * the paths that DWEaiRestfulUrlRegisterAutoConfiguration maps. The method-locate filters have put
 * the located method on the request as "targetAPI". The method is given the request headers and
 * the body, by place: a method with one parameter gets the body, one with two gets the headers and
 * the body. The answer is the EAI std_data form with the digi-srvcode header; a fasync result is
 * answered at once, and its task runs on a pool, stored while it runs when fasync tasks are kept
 * in MongoDB, and its result goes back to the caller as the callback. A chain of fasync calls
 * sends that callback at its end: when a callback answers a DWEAIFasyncChainEndResult, the chain's
 * total result goes back as the callback of the chain's first call.
 */
public class EaiController {

	private static Log log = LogFactory.getLog(EaiController.class);

	/**
	 * There is one pool per pool name, made on first use and kept for the application's life. The
	 * pool size of the first result under a name fixes that pool's size.
	 */
	private static final Map<String, ExecutorService> FASYNC_TASK_POOLS = new ConcurrentHashMap<>();

	/**
	 * The digi-reqid of a chain's first call, as the headers of that call, handed along the chain as
	 * callback headers, come back: digi-callback-<name>.
	 */
	static final String HEADER_CHAIN_REQID = "digi-callback-digi-reqid";

	public ResponseEntity<String> eai() throws Exception {
		return invoke(HttpServerletUtil.getRequest(), false);
	}

	public ResponseEntity<String> callback() throws Exception {
		return invoke(HttpServerletUtil.getRequest(), true);
	}

	public ResponseEntity<String> syncProd() throws Exception {
		return syncProd(HttpServerletUtil.getRequest());
	}

	static ResponseEntity<String> invoke(HttpServletRequest request, boolean callback) throws Exception {
		Map<String, Object> headers = getHeaders(request);
		String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
		DWServiceContext context = DWServiceContext.getContext();
		context.setRequestHeader(headers);
		context.setRequestBody(body);
		DWTargetAPI api = (DWTargetAPI) request.getAttribute("targetAPI");
		DWEAIResult result;
		try {
			// A call without a profile is invoked with an empty map, never null.
			Map<String, Object> profile = context.getProfile() == null ? new HashMap<>() : context.getProfile();
			Object returned = DWContainerContext.getInstance().invoke(api,
					getParameters(api.getMethod().getMethod().getParameters(), headers, body), profile);
			// A fasync result starts its task only for an EAI call. From a callback it is answered
			// as a plain result by toEAIResult.
			if (!callback && returned instanceof DWEAIFasyncResult) {
				result = startFasyncTask((DWEAIFasyncResult) returned, headers, body);
			} else if (callback && returned instanceof DWEAIFasyncChainEndResult) {
				result = endFasyncChain((DWEAIFasyncChainEndResult) returned, headers);
			} else {
				result = toEAIResult(returned);
			}
		} catch (Exception e) {
			// An invoke failure is answered as an EAI error, not thrown, so ExceptionFilter never
			// sees it.
			return getErrorAnswer(e, headers);
		}
		return getAnswer(HttpStatus.OK, result, headers);
	}

	static ResponseEntity<String> syncProd(HttpServletRequest request) throws Exception {
		Map<String, Object> headers = getHeaders(request);
		SyncProdServiceVo syncProd = new SyncProdServiceVo(getBodyMap(
				StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8)));
		try {
			// Each IEAISyncProdService bean gets the output of the one before it. With no bean,
			// the object built from the body is answered as it is.
			for (IEAISyncProdService service : SpringContextUtils.getContext().getBeansOfType(IEAISyncProdService.class).values()) {
				syncProd = service.execute(syncProd);
			}
		} catch (Exception e) {
			return getErrorAnswer(e, headers);
		}
		return getAnswer(HttpStatus.OK, new DWEAIResult("0", "0", "OK", syncProd.getData()), headers);
	}

	/**
	 * The answer of an error: an EAI error result with the error code (-1 when the error has none)
	 * and message, digi-srvcode failure, status 500.
	 */
	public static ResponseEntity<String> getErrorAnswer(Exception exception, Map<String, Object> headers) throws Exception {
		// The target of a reflective call is reported, so its own error code and message reach the
		// caller.
		Throwable error = exception instanceof InvocationTargetException ? ((InvocationTargetException) exception).getTargetException() : exception;
		log.error("[EaiController] " + error.getMessage(), error);
		String code = error instanceof IDWException ? ((IDWException) error).getErrorCode() : null;
		// String.valueOf turns a null message into the text "null".
		String message = String.valueOf(error.getMessage());
		DWEAIErrorResult errorResult = new DWEAIErrorResult(code == null ? "-1" : code, "", message, new HashMap<>());
		errorResult.setMessage(message);
		errorResult.setDigiSrvcode(DigiSrvcode.failure);
		return getAnswer(HttpStatus.INTERNAL_SERVER_ERROR, errorResult, headers);
	}

	/**
	 * Writes an answer where no handler method runs, as a filter does.
	 */
	public static void write(ResponseEntity<String> answer, HttpServletResponse response) throws IOException {
		response.setStatus(answer.getStatusCode().value());
		// Only the first value of each answer header is written.
		answer.getHeaders().forEach((name, values) -> response.setHeader(name, values.get(0)));
		response.getOutputStream().write(answer.getBody().getBytes(StandardCharsets.UTF_8));
	}

	public static Map<String, Object> getHeaders(HttpServletRequest request) {
		// Case-insensitive keys let digi-reqid be found however the caller cased it. A repeated
		// header keeps only its first value.
		Map<String, Object> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String name : Collections.list(request.getHeaderNames())) {
			headers.put(name, request.getHeader(name));
		}
		return headers;
	}

	private static ResponseEntity<String> getAnswer(HttpStatus status, DWEAIResult result, Map<String, Object> headers)
			throws Exception {
		HttpHeaders answerHeaders = new HttpHeaders();
		answerHeaders.set(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");
		// A result that sets no digi-srvcode is answered as success.
		answerHeaders.set("digi-srvcode", result.getDigiSrvcodeOrDefault(DigiSrvcode.success).value());
		// The caller's digi-reqid is sent back so the caller can match the answer to its request.
		if (headers.get("digi-reqid") != null) {
			answerHeaders.set("digi-reqid", String.valueOf(headers.get("digi-reqid")));
		}
		return new ResponseEntity<>((String) new DWEAIResultHandler().process(result), answerHeaders, status);
	}

	private static DWDefaultParameters getParameters(Parameter[] parameters, Map<String, Object> headers, String body) {
		DWDefaultParameters values = new DWDefaultParameters();
		Map<String, Object> bodyMap = getBodyMap(body);
		// Parameters are filled by position, not by name. One parameter gets the body map. With
		// two or more, the first gets the headers, the second the body, and the rest stay unset.
		if (parameters.length == 1) {
			values.put(parameters[0].getName(), bodyMap);
		} else if (parameters.length > 1) {
			Map<String, String> headerValues = new HashMap<>();
			// Header values are turned into text for the Map of String to String that the method
			// takes.
			headers.forEach((name, value) -> headerValues.put(name, String.valueOf(value)));
			values.put(parameters[0].getName(), headerValues);
			values.put(parameters[1].getName(), bodyMap);
		}
		return values;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getBodyMap(String body) {
		// A blank body, or the JSON text null, gives an empty map. A body that is no JSON object
		// makes Gson throw.
		Map<String, Object> bodyMap = StringUtils.isBlank(body) ? null : DWGsonProvider.getGson().fromJson(body, Map.class);
		return bodyMap == null ? new HashMap<>() : bodyMap;
	}

	/**
	 * A result that is no EAI result becomes the parameter of a success (a map as it is, anything
	 * else under "data"); a fasync result answering a callback loses its tasks.
	 */
	private static DWEAIResult toEAIResult(Object returned) {
		if (returned instanceof DWEAIFasyncResult) {
			// The fields are copied into a plain DWEAIResult, leaving the task and callback task
			// behind.
			DWEAIResult fasyncResult = (DWEAIResult) returned;
			DWEAIResult result = new DWEAIResult(fasyncResult.getCode(), fasyncResult.getSqlCode(),
					fasyncResult.getDescription(), fasyncResult.getParameter());
			result.getStdData().putAll(fasyncResult.getStdData());
			result.setDigiSrvcode(fasyncResult.getDigiSrvcode());
			return result;
		}
		if (returned instanceof DWEAIResult) {
			return (DWEAIResult) returned;
		}
		// E.g. a returned string "abc" becomes the parameter {data: "abc"}, and null gives an
		// empty parameter.
		Map<String, Object> parameter = new HashMap<>();
		if (returned instanceof Map) {
			((Map<?, ?>) returned).forEach((key, value) -> parameter.put(String.valueOf(key), value));
		} else if (returned != null) {
			parameter.put("data", returned);
		}
		return new DWEAIResult("0", "0", "OK", parameter);
	}

	private static DWEAIResult startFasyncTask(DWEAIFasyncResult fasyncResult, Map<String, Object> headers, String body)
			throws Exception {
		String digiReqid = headers.get("digi-reqid") == null ? null : String.valueOf(headers.get("digi-reqid"));
		// The task id is the caller's digi-reqid, or a random UUID without one. digiReqid itself
		// stays null for the callback.
		String taskId = digiReqid == null ? UUID.randomUUID().toString() : digiReqid;
		FasyncTaskService taskService = SpringContextUtils.getContext().getBeanProvider(FasyncTaskService.class).getIfAvailable();
		// The context is deep-cloned because the request thread removes its own context when the
		// request ends, while the task runs later on a pool thread.
		DWServiceContext context = DWServiceContext.getContext().deepClone();
		// Tasks are stored only when a FasyncTaskService bean exists. The tenant comes from the
		// profile's tenantId, and is null without a profile.
		if (taskService != null) {
			Map<String, Object> profile = context.getProfile();
			taskService.insertFasyncTask(taskId, profile == null ? null : (String) profile.get("tenantId"), headers, body);
		}
		getFasyncTaskPool(fasyncResult).execute(() -> runFasyncTask(fasyncResult, digiReqid, taskId, taskService, context));
		// The caller gets the fasync result at once, without its tasks. The task's outcome comes
		// back only as the callback.
		return toEAIResult(fasyncResult);
	}

	/**
	 * Sends the chain's total result as the callback of its first call, with that call's stored
	 * task, and runs the end's callback task with the answer, as a fasync task's callback is sent.
	 */
	private static DWEAIResult endFasyncChain(DWEAIFasyncChainEndResult chainEnd, Map<String, Object> headers) throws Exception {
		// The header holds the digi-reqid of the chain's first call. It serves as both the
		// callback's reqid and the stored task's id.
		String chainReqid = (String) headers.get(HEADER_CHAIN_REQID);
		if (chainReqid == null) {
			log.warn("[EaiController] the end of a fasync chain without " + HEADER_CHAIN_REQID + ": no callback is sent");
			return chainEnd;
		}
		// The total result is fetched by the method reference only when the pool runs the task,
		// not here.
		DWEAIFasyncResult chainCallback = new DWEAIFasyncResult(chainEnd::getChainTotalResult, chainEnd.getCallbackTask());
		FasyncTaskService taskService = SpringContextUtils.getContext().getBeanProvider(FasyncTaskService.class).getIfAvailable();
		DWServiceContext context = DWServiceContext.getContext().deepClone();
		getFasyncTaskPool(chainCallback).execute(() -> runFasyncTask(chainCallback, chainReqid, chainReqid, taskService, context));
		return chainEnd;
	}

	private static ExecutorService getFasyncTaskPool(DWEAIFasyncResult fasyncResult) {
		String poolName = fasyncResult.getFasyncTaskPoolName() != null ? fasyncResult.getFasyncTaskPoolName()
				: DWEAIProperties.getProperties().getFasyncTaskExecutorServiceThreadNamePrefix();
		return FASYNC_TASK_POOLS.computeIfAbsent(poolName, name -> {
			AtomicInteger threads = new AtomicInteger();
			// Daemon threads keep the pool from holding the JVM open. They are named by the pool
			// name plus a count, e.g. name1, name2.
			return Executors.newFixedThreadPool(fasyncResult.getFasyncTaskPoolSize(), task -> {
				Thread thread = new Thread(task, name + threads.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			});
		});
	}

	/**
	 * Runs the task in the context of the request that started it and sends its result as the
	 * callback: straight to the callback URL the caller gave (logged to LMC), else through the EAI
	 * server. The stored task is marked running, and removed once its callback is sent.
	 */
	@SuppressWarnings("unchecked")
	private static void runFasyncTask(DWEAIFasyncResult fasyncResult, String digiReqid, String taskId,
			FasyncTaskService taskService, DWServiceContext context) {
		// The cloned context is set on this pool thread and removed in finally, so the next task
		// on the thread does not see it.
		DWServiceContext.setContext(context);
		try {
			if (taskService != null) {
				taskService.updateFasyncTask(taskId);
			}
			DWEAIFasyncTaskResult taskResult;
			try {
				taskResult = fasyncResult.getFasyncTask().execute();
			} catch (Exception e) {
				log.error("[EaiController] fasync task " + taskId + " failed", e);
				// A failing task still sends a callback, as a failure with code -1 and the error's
				// message.
				taskResult = new DWEAIFasyncTaskResult();
				taskResult.setCode("-1");
				taskResult.setDescription(String.valueOf(e.getMessage()));
				taskResult.setDigiSrvcode(DigiSrvcode.failure);
			}
			if (taskResult == null) {
				// a chain's first task: its callback is sent, and its stored task removed, at the chain's end
				return;
			}
			DWEAICallback callback = new DWEAICallback(digiReqid, taskResult);
			callback.setCustomHeader(taskResult.getCustomHeader());
			EaiRequestContextProvider requestContext = (EaiRequestContextProvider) SpringContextUtils.getBean(EaiRequestContextProvider.BEAN_NAME);
			// Any callback header from the caller sends the result straight to the caller, not
			// through the EAI server.
			boolean decentralized = StringUtils.isNotBlank(requestContext.getRequestHeaderCallbackServicenameurl(""))
					|| StringUtils.isNotBlank(requestContext.getRequestHeaderCallbackUrl(""))
					|| StringUtils.isNotBlank(requestContext.getRequestHeaderCallbackLocalUrl(""));
			Map<String, Object> answer = decentralized ? callback.decentralization(context.getRequestHeader(), true) : callback.execute();
			// The stored task is removed only after its callback is sent. If sending throws, it
			// stays stored.
			if (taskService != null) {
				taskService.deleteFasyncTask(taskId);
			}
			// The callback task gets the headers and body map of the callback's answer. A missing
			// messageBody counts as an empty body.
			if (fasyncResult.getCallbackTask() != null) {
				fasyncResult.getCallbackTask().execute((Map<String, Object>) answer.get("headers"),
						getBodyMap(String.valueOf(answer.getOrDefault("messageBody", ""))));
			}
		} catch (Exception e) {
			// A failure of the callback or of the callback task is only logged, since nothing
			// waits on this pool thread.
			log.error("[EaiController] callback of fasync task " + taskId + " failed", e);
		} finally {
			DWServiceContext.getContext().remove();
		}
	}
}
