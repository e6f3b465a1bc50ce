/*
 * Central dispatcher that resolves a module, service and method name to a registered header,
 * method and service object, then runs the method. Constructing it stores the instance in a static
 * slot that getInstance reads, and a second construction throws. Each public invoke narrows to the
 * private invoke. That method checks anonymous access, runs the invocation processors'
 * beforeInvoke, onInvoke and afterInvoke hooks around the call, fills the thread's service context
 * and records the elapsed time. As an Observer, update refreshes one module through the lookup
 * processor and then runs that module's DWOnLoad methods.
 */
package com.drarenor.app.container;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.container.exceptions.DWHeaderNotFoundException;
import com.drarenor.app.container.exceptions.DWMethodNotAllowAnonymousException;
import com.drarenor.app.container.exceptions.DWMethodNotFoundException;
import com.drarenor.app.container.exceptions.DWServiceNotFoundException;
import com.drarenor.app.container.exceptions.DWSingletonAlreadyExistsException;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.service.DWOnLoad;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceLocationInfo;
import com.drarenor.app.service.DWServiceLookupProcessor;
import com.drarenor.app.service.DWSimpleServiceLocationInfo;
import com.drarenor.app.service.concurrent.DWAsyncSupportService;
import com.drarenor.app.service.eai.DWEAIHeader;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 容器上下文物件，透過本物件來執行作業，實作上應該只需要存在一個Instance
 *
 */
public class DWContainerContext implements Observer {
	private static Log log = LogFactory.getLog(DWContainerContext.class);
	/**
	 * Set by the constructor and not reset anywhere in this class, so every later construction
	 * fails.
	 */
	private static DWContainerContext _singleton = null;
	private DWHeaderRepository headerRepository;
	private DWServiceRepository serviceRepository;
	/**
	 * Read only through getHotDeploy; nothing in this class acts on the flag.
	 */
	private static boolean hotDeploy = true;
	/**
	 * Hooks run in the order of the constructor's array; without an array, the list is empty and
	 * no hooks run.
	 */
	private List<DWServiceInvocationProcessor> serviceInvocationProcessors;
	/**
	 * May be null, in which case both refresh methods do nothing.
	 */
	private DWServiceLookupProcessor serviceLookupProcessor;
	
	public DWContainerContext(DWHeaderRepository headerRepository, DWServiceRepository serviceRepository) {
		// Uses no invocation processors and no lookup processor, so the delegated constructor logs
		// its null-lookup warning.
		this(headerRepository, serviceRepository, null, null);
	}
	
	public DWContainerContext(DWHeaderRepository headerRepository, DWServiceRepository serviceRepository, DWServiceInvocationProcessor[] serviceInvocationProcessors, DWServiceLookupProcessor lookupProcessor) {
		if (headerRepository == null)
			throw new IllegalArgumentException();
		if (serviceRepository == null)
			throw new IllegalArgumentException();
		if(serviceInvocationProcessors == null)
			this.serviceInvocationProcessors = Collections.emptyList();
		else
			this.serviceInvocationProcessors = Arrays.asList(serviceInvocationProcessors);

		this.serviceLookupProcessor = lookupProcessor;
		if(this.serviceLookupProcessor == null){
			log.warn("DWContainerContext lookup processor is null.");
		}
		
		// This check runs after the argument checks, so a rejected argument leaves an existing
		// singleton in place; the instance is published before its repositories are assigned.
		if (_singleton != null)
			throw new DWSingletonAlreadyExistsException(this);

		_singleton = this;
		this.headerRepository = headerRepository;
		this.serviceRepository = serviceRepository;
	}

	/**
	 * Container Context的Instance，本物件實作上應該只會有一個Instance.
	 * 
	 * @return
	 */
	public static DWContainerContext getInstance() {
		// Returns null until a context has been constructed.
		return _singleton;
	}
	
	/**
	 * 設定熱更新機制
	 */
	public static void setHotDeploy(boolean hotDeploy){
		DWContainerContext.hotDeploy = hotDeploy;
	}
	
	public static boolean getHotDeploy(){
		return DWContainerContext.hotDeploy;
	}

	/**
	 * 透過物件代理程式，透過本方法，執行指定的Service.Method，並回傳執行結果
	 * 
	 * @param command 物件代理程式
	 * @param profile 使用者資訊(包含企業別、就業服務站別、執行卡、使用者)
	 * @return
	 * @throws Exception
	 */
	public Object invoke(DWCommand command, Map<String, Object> profile) throws Exception {
		// Wrapping the command's raw map in DWDefaultParameters also removes any $id entry and
		// keeps it as the idempotent id used further down.
		String moduleName = command.getModuleName();
		String serviceName = command.getServiceName();
		String methodName = command.getMethodName();
		DWParameters parameters = new DWDefaultParameters(command.getParameters());
		return invoke(moduleName, serviceName, methodName, parameters, profile);
	}

	/**
	 * 執行指定Service.Method，並回傳執行結果
	 * 
	 * @param groupName   Service Module Name
	 * @param serviceName Service Name
	 * @param methodName  Method Name
	 * @param parameters  Method參數
	 * @param profile     使用者資訊(包含企業別、就業服務站別、執行卡、使用者)
	 * @return
	 * @throws Exception
	 */
	public Object invoke(String groupName, String serviceName, String methodName, DWParameters parameters,
			Map<String, Object> profile) throws Exception {
		if (groupName == null)
			throw new IllegalArgumentException();
		if (serviceName == null)
			throw new IllegalArgumentException();
		if (methodName == null)
			throw new IllegalArgumentException();
		if (parameters == null)
			throw new IllegalArgumentException();
		if (profile == null)
			throw new IllegalArgumentException();
		// Lookup failures map to distinct exceptions: a missing header for the module and service,
		// then no method matching the name and parameters.
		DWHeader header = getDWHeader(groupName, serviceName);
		if (header == null) {
			throw new DWHeaderNotFoundException(groupName, serviceName);
		}

		DWMethod method = getDWMethod(header, methodName, parameters);
		if (method == null) {
			throw new DWMethodNotFoundException(groupName, serviceName, methodName, parameters);
		}

		return invoke(header, method, parameters, profile);
	}

	/**
	 * Skips name lookup for an API that is already resolved; parameters and profile go on without
	 * the null checks the name-based overload makes.
	 */
	public Object invoke(DWTargetAPI api, DWParameters parameters, Map<String, Object> profile) throws Exception {
		Objects.requireNonNull(api);
		if(api.getHeader()==null)throw new DWArgumentException("api.header", "Header is null!");
		if(api.getMethod()==null)throw new DWArgumentException("api.method", "Method is null!");
		return invoke(api.getHeader(), api.getMethod(), parameters, profile);
	}

	private Object invoke(DWHeader header, DWMethod method, DWParameters parameters, Map<String, Object> profile)
			throws Exception {
		// An empty profile counts as anonymous, e.g. a method whose allowAnonymous is false called
		// with profile {} is rejected before any processor hook runs.
		if (!method.allowAnonymous() && profile.size() == 0) // 如果需要憑證，但未提供，則要求提供
			throw new DWMethodNotAllowAnonymousException(header.getModuleName(), header.getServiceName(),
					method.getMethodName(), parameters);

		// This code only ever sets the cross-tenant flag to true; it never clears it.
		if(method.allowCrossTenant()){
            DWServiceContext.getContext().setAllowCrossTenant(true);
        }

		// beforeInvoke runs before the service lookup, so it also runs when no service is found
		// and no afterInvoke follows.
		serviceInvocationProcessors.forEach(p -> p.beforeInvoke(header, method));
		Object service = getService(header, method);
		if (service == null)
			throw new DWServiceNotFoundException(header.getModuleName(), header.getServiceName());

		// The context is filled only once a service is found; the UUID is the idempotent id taken
		// from the $id parameter, or null if none was given.
		DWServiceContext.getContext().setModuleName(header.getModuleName());
		DWServiceContext.getContext().setProfile(profile);	
		DWServiceContext.getContext().setUUID(parameters.getIdempotentId());

		Date startTime = Calendar.getInstance().getTime();

		Object result;
		// afterInvoke sits in finally so processors can undo their state even when onInvoke or the
		// method throws.
		try {
			serviceInvocationProcessors.forEach(p -> p.onInvoke(header, method, service));
			result = method.invoke(service, parameters);
		} finally {
			serviceInvocationProcessors.forEach(p -> p.afterInvoke(header, method, service));
		}

		// The duration is pushed only when the method returns normally, e.g. start at 1000 ms and
		// end at 1250 ms pushes 250.
		Date endTime = Calendar.getInstance().getTime();
		long diffs = endTime.getTime() - startTime.getTime();
		DWServiceContext.getContext().pushDuration(diffs);
		return result;
	}

	/**
	 * 檢查指定Service是否支援非同步執行
	 * 
	 * @param command 物件代理程式
	 * @param profile 使用者資訊(包含企業別、就業服務站別、執行卡、使用者)
	 * @return
	 * @throws Exception
	 */
	public boolean supportAsyncInvoke(DWCommand command, Map<String, Object> profile) throws Exception {
		// Repeats invoke's lookups and anonymous check without running the method, hooks or
		// context updates, only to test whether the service object implements
		// DWAsyncSupportService.
		String groupName = command.getModuleName();
		String serviceName = command.getServiceName();
		String methodName = command.getMethodName();
		DWParameters parameters = new DWDefaultParameters(command.getParameters());
        if (groupName == null)
            throw new IllegalArgumentException("groupName is null!");
        if (serviceName == null)
            throw new IllegalArgumentException("serviceName is null!");
        if (methodName == null)
            throw new IllegalArgumentException("methodName is null!");
		if (profile == null)
			throw new IllegalArgumentException("profile is null!");
		DWHeader header = getDWHeader(groupName, serviceName);
		if (header == null) {
			throw new DWHeaderNotFoundException(groupName, serviceName);
		}

		DWMethod method = getDWMethod(header, methodName, parameters);
		if (method == null) {
			throw new DWMethodNotFoundException(groupName, serviceName, methodName, parameters);
		}

		if (!method.allowAnonymous() && profile.size() == 0) // 如果需要憑證，但未提供，則要求提供
			throw new DWMethodNotAllowAnonymousException(groupName, serviceName, methodName, parameters);

		// A null service gives false, since instanceof is false for null.
		Object service = getService(header, method);
		return service instanceof DWAsyncSupportService;
	}

	/**
	 * 取得指定Service的Header(註冊資訊)
	 * 
	 * @param groupName   Service Module Name
	 * @param serviceName Service Name
	 * @return
	 */
	public DWHeader getDWHeader(String groupName, String serviceName) {
		if (groupName == null)
			throw new IllegalArgumentException("groupName is null!");
		if (serviceName == null)
			throw new IllegalArgumentException("serviceName is null!");
		// Returns null when nothing is registered; the invoke paths turn that into
		// DWHeaderNotFoundException.
		return headerRepository.getHeader(groupName, serviceName);
	}

	/**
	 * 取得指定Service的Method
	 * 
	 * @param header     目標Service的Header物件
	 * @param methodName Method名稱
	 * @param parameters Method用參數
	 * @return
	 */
	public DWMethod getDWMethod(DWHeader header, String methodName, DWParameters parameters) {
		if (header == null)
			throw new IllegalArgumentException("header is null!");
		if (methodName == null)
			throw new IllegalArgumentException("methodName is null!");
		if (parameters == null)
			throw new IllegalArgumentException("parameters is null!");

		// The repository resolves the API from a location made of header, method name and
		// parameters; a null API becomes a null method, which the callers here turn into
		// DWMethodNotFoundException.
		DWSimpleServiceLocationInfo location = new DWSimpleServiceLocationInfo(header, methodName, parameters);
		DWTargetAPI api = headerRepository.getAPI(location);
		return api == null ? null : api.getMethod();
	}

	public DWTargetAPI getAPI(DWServiceLocationInfo locationInfo) {
		return headerRepository.getAPI(locationInfo);
	}

	/**
	 * 取得所有 EAI 服務代碼(已註冊的 EAI Header)
	 */
	public List<String> getEaiServiceList() {
		// Only headers that are DWEAIHeader contribute, in the order getAllHeader returns them.
		List<String> eaiServiceList = new ArrayList<String>();
		for (DWHeader header : headerRepository.getAllHeader()) {
			if (header instanceof DWEAIHeader) {
				eaiServiceList.add(((DWEAIHeader) header).getEAIServiceId());
			}
		}
		return eaiServiceList;
	}

	public DWServiceInfo getServiceInfo(String groupName, String serviceName) {
		return serviceRepository.getServiceInfo(groupName, serviceName);
	}

	public Object getService(DWHeader header, DWMethod method) throws Exception {
		if (header == null){
			throw new IllegalArgumentException();
		}
		// Only the header is checked; method is passed to the repository as given.
		return serviceRepository.getService(header, method);
	}

	public void invokeDWOnloadMethods(String groupName) throws Exception {
		List<DWHeader> headers = headerRepository.getHeaders(groupName);
		invokeDWOnloadMethods(headers);
	}

	public void invokeDWOnloadMethods() throws Exception {
		List<DWHeader> headers = headerRepository.getAllHeader();
		invokeDWOnloadMethods(headers);
	}

	private void invokeDWOnloadMethods(List<DWHeader> headers) throws Exception {
		// Records service types already handled, so a type registered under several headers has
		// its onload methods run only for the first of them.
		List<Class<?>> checkedInterfaceList = new ArrayList<Class<?>>();
		// Uses the thread's current profile, or an empty map; with an empty map an onload method
		// that disallows anonymous access throws, and that ends the whole loop.
		Map<String, Object> profile = DWServiceContext.getContext().getProfile() == null ? Collections.emptyMap() : DWServiceContext.getContext().getProfile();
		for (DWHeader header : headers) {
			if (checkedInterfaceList.contains(header.getServiceType()))
				continue;
			checkedInterfaceList.add(header.getServiceType());
			for (List<DWMethod> methods : header.getDWMethods().values()) {
				for (DWMethod m : methods) {
					// Every DWOnLoad method is called with each reflected parameter name mapped to
					// null; those names are the source names only when parameter names were kept
					// at compile time, otherwise arg0, arg1 and so on.
					if (m.getMethod().isAnnotationPresent(DWOnLoad.class)) {
						DWDefaultParameters defaultParameters = new DWDefaultParameters();
						for (Parameter param : m.getMethod().getParameters()) {
							defaultParameters.put(param.getName(), null);
						}
						// Goes through the name-based invoke, so lookup, the anonymous check,
						// processor hooks and timing all apply.
						invoke(header.getModuleName(), header.getServiceName(), m.getMethodName(),
								defaultParameters, profile);
					}
				}
			}
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> param = (Map<String, String>) arg;
			String moduleName = param.getOrDefault("moduleName", "");
			refresh(moduleName);
			invokeDWOnloadMethods(moduleName);
		} catch (Exception e) {
			log.error(e);
		}
	}

	public void refresh() {
		if(this.serviceLookupProcessor != null){
			this.serviceLookupProcessor.process();
		}
	}
	public void refresh(String groupName) {
		if(this.serviceLookupProcessor != null){
			this.serviceLookupProcessor.process(groupName);
		}
	}

	/**
	 * Builds a line such as >invoke[5000]{12}>mod.Svc.run(a, b) input: DWDefaultParameters@[{a=1,
	 * b=2}] and returns the timestamp so the result and exception lines can be matched to it.
	 */
	private long logInvoke(String groupName, String serviceName, String methodName, DWParameters parameters) {
		StringBuilder invokeMessage = new StringBuilder();
		long timestamp = System.currentTimeMillis();
		long threadId = Thread.currentThread().getId();
		invokeMessage.append(">invoke[").append(timestamp).append("]").append("{").append(threadId).append("}")
				.append(">").append(groupName).append(".").append(serviceName).append(".").append(methodName)
				.append("(");
		if (parameters != null) {
			String[] names = parameters.getNames();
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					invokeMessage.append(names[i]);
					if (i != names.length - 1) {
						invokeMessage.append(", ");
					}
				}
			}
		}
		invokeMessage.append(")");
		invokeMessage.append(" input: ").append(parameters == null ? "null" : parameters.toString());
		log.info(invokeMessage.toString());
		return timestamp;
	}

	private void logResult(long invokeTimestamp, Object result) {
		StringBuilder resultMessage = new StringBuilder();
		// Tagged with the timestamp from logInvoke to pair result with call.
		resultMessage.append(">result[").append(invokeTimestamp).append("]>").append(result);
		log.info(resultMessage.toString());
	}

	private void logException(long invokeTimestamp, Throwable e) {
		StringBuilder exceptionMessage = new StringBuilder();
		// Same timestamp tag as logInvoke, with the stack trace passed to the logger.
		exceptionMessage.append(">Exception[").append(invokeTimestamp).append("]>");
		log.error(exceptionMessage.toString(), e);
	}

	@Deprecated
	enum EaiTargetType {
		service, callback
	}

	@Deprecated
	enum EaiMapType {
		method, header
	}
}
