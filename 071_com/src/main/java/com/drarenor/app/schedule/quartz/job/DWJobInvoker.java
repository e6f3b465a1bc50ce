/*
 * Runs a scheduled job by calling a named module service's "executeJob" method in one of three
 * ways: a direct local call through the schedule service provider, the provider's inner
 * invocation, or an HTTP POST to an external container, depending on distributed-schedule and
 * remote-invocation settings. execute reads the module, service and parameter map from the job
 * detail's data map and builds a profile tied to the scheduler's data source. It then retries
 * until a result's status is "completed" or the configured retry count is used up. Outcomes are
 * written back into that data map under execute_status, message and message_detail.
 */
package com.drarenor.app.schedule.quartz.job;

import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;
import com.obnenia.component.schedule.api.ScheduleServiceProvider;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.DWScheduleProperties;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.schedule.quartz.multi.DataSourceProvider;
import com.drarenor.app.schedule.util.DWScheduleExceptionUtils;
import com.drarenor.app.schedule.util.DWScheduleServiceContextUtil;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;
import com.drarenor.iam.HttpResponseModel;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.StdScheduler;

/**
 * 
 * DWJob Invoker
 *
 */
public class DWJobInvoker implements Job, InterruptableJob {
	private static Log log = LogFactory.getLog(DWJobInvoker.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		// 此服務運行之機器角色
		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		// On a worker node only the worker chosen for this trigger goes on. The not_executor flag
		// records whether this node ran the job and is not set at all on non-worker nodes.
		if (DistributedScheduleUtils.isWorker()) {
			if (!DistributedScheduleUtils.isExecuteWorker(context.getTrigger())) {
				jobDataMap.put("not_executor", true);
				return;
			} else {
				jobDataMap.put("not_executor", false);
			}
		}

		// Exclusion is checked after the worker test, so a non-chosen worker still gets
		// not_executor set even for an excluded job.
		boolean isExclude = jobDataMap.getBoolean("isExclude");

		// 已排除則不執行
		if (isExclude) {
			return;
		}

		String moduleName = jobDataMap.getString("module_name");
		String serviceName = jobDataMap.getString("job_name");
		@SuppressWarnings("unchecked")
		Map<String, Object> paramMap = (Map<String, Object>) jobDataMap.get("schedule_param");

		// A missing module or job name fails the run at once, without entering the retry loop.
		if (StringUtils.isEmpty(moduleName) || StringUtils.isEmpty(serviceName)) {
			throw new JobExecutionException("設定異常");
		}

		String dataSourceName = null;
		// If the data source name cannot be read, the error is only logged and the profile is
		// built with a null name.
		try {
			Scheduler scheduler = context.getScheduler();
			dataSourceName = DataSourceProvider.get((StdScheduler) scheduler);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
			log.error(ex.getMessage(), ex);
		}
		Map<String, Object> profile = DWScheduleServiceContextUtil.initProfile(jobDataMap, dataSourceName);

		// times counts the retries still allowed, so there are at most retryTimes + 1 attempts.
		// With 2 configured, attempts run at times 2, 1 and 0; after the third failure --times
		// gives -1 and the loop ends.
		int times = DWScheduleProperties.getDefaultProperties().getDistributedScheduleProperties()
				.getScheduleRetryTimes();
		do {
			// Only attempts after the first log a retry, numbered as configured count minus times,
			// e.g. 2 - 1 = 1 for the first retry.
			if (times != DWScheduleProperties.getDefaultProperties().getDistributedScheduleProperties()
					.getScheduleRetryTimes()) {
				log.debug(String.format("開始第" + (DWScheduleProperties.getDefaultProperties()
						.getDistributedScheduleProperties().getScheduleRetryTimes() - times) + "次重試"));
			}
			DWJobResult result = new DWJobResult();
			try {

				DWScheduleProperties scheduleProperties = DWScheduleProperties.getDefaultProperties();
				ScheduleConfigProvider configProvider = (ScheduleConfigProvider) SpringContextUtils
						.getBean("scheduleConfigProvider");
				// When service chaining is enabled, the service chain context is removed at the
				// start of each attempt before any call is made.
				if (configProvider.isServiceChainEnabled()) {
					ScheduleRequestContextProvider requestContextProvider = (ScheduleRequestContextProvider) SpringContextUtils
							.getBean("scheduleRequestContextProvider");
					requestContextProvider.removeServiceChainContext();
				}

				// Redirect mode sends the call to an external container. Its success path does not
				// copy the result into the data map; only the exception path below records status
				// there.
				if (DistributedScheduleUtils.isRedirectSchedule()) {
					Map<String, Object> parameters = new HashMap<>();
					parameters.put("paramMap", paramMap);
					result = this.outerInvoke(moduleName, serviceName, "executeJob",
							parameters, profile);
				} else {
					if (scheduleProperties.isRemoteInvocation()) {
						Map<String, Object> parameters = new HashMap<>();
						parameters.put("paramMap", paramMap);
						result = this.innerInvoke(moduleName, serviceName, "executeJob",
								parameters, profile);
					} else {
						// For a direct local call the service chain context is additionally set to
						// null before invoking.
						if (configProvider.isServiceChainEnabled()) {
							ScheduleRequestContextProvider requestContextProvider = (ScheduleRequestContextProvider) SpringContextUtils
									.getBean("scheduleRequestContextProvider");
							requestContextProvider.setServiceChainContextNull();
						}

						DWDefaultParameters parameters = new DWDefaultParameters();
						parameters.put("paramMap", paramMap);
						ScheduleServiceProvider serviceProvider = (ScheduleServiceProvider) SpringContextUtils
								.getBean("scheduleServiceProvider");

						result = serviceProvider.invoke(moduleName, serviceName, "executeJob",
								parameters, profile);
					}

					jobDataMap.put("execute_status", result == null ? "" : result.getExecuteStatus());
					jobDataMap.put("message", result == null ? "" : result.getMessage());
					jobDataMap.put("message_detail", result == null ? "" : result.getMessageDetail());
				}

				// Only a "completed" status ends the job; any other status counts as a failed
				// attempt and is retried.
				if ("completed".equals(result.getExecuteStatus()))
					return;

				// Sleeps only when another attempt follows. The setting is in seconds, so 5 gives
				// 5000 ms. An interrupted sleep is printed and the loop carries on.
				if (--times >= 0) {
					try {
						Thread.sleep(DWScheduleProperties.getDefaultProperties()
								.getDistributedScheduleProperties().getScheduleRetrySleepSeconds() * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// Any exception from an attempt, including the response-failed exceptions below,
				// is recorded through its deepest cause and then retried like a non-completed
				// result. When attempts run out, execute returns normally instead of throwing.
				Throwable actualException = this.getCause(e);
				String exeErrorDetailMsg = DWScheduleExceptionUtils.getStackTrace(actualException);

				jobDataMap.put("execute_status", "error");
				jobDataMap.put("message", actualException.getMessage());
				jobDataMap.put("message_detail", exeErrorDetailMsg);

				if (--times >= 0) {
					try {
						Thread.sleep(DWScheduleProperties.getDefaultProperties()
								.getDistributedScheduleProperties().getScheduleRetrySleepSeconds() * 1000);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			}
		} while (times >= 0); // if do not finish the job, do it again
	}

	/**
	 * Calls the service through the provider's inner invocation and accepts only HTTP 200. Any
	 * other code raises DWInnerInvokeResponseFailedException with the response body as its
	 * message, which execute then records as the error message.
	 */
	@SuppressWarnings("unchecked")
	private DWJobResult innerInvoke(String moduleName, String serviceName, String methodName,
			Map<String, Object> parameters, Map<String, Object> profile) throws Exception {
		ScheduleServiceProvider serviceProvider = (ScheduleServiceProvider) SpringContextUtils
				.getBean("scheduleServiceProvider");

		HttpResponseModel responseModel = serviceProvider.innerInvoke(moduleName, serviceName, methodName, parameters,
				profile);

		// 確認當前回應狀態碼
		int httpStatusCode = responseModel.getHttpStatusCode();
		if (httpStatusCode != HttpURLConnection.HTTP_OK) {
			DWInnerInvokeResponseFailedException ex = new DWInnerInvokeResponseFailedException(
					responseModel.getResponseBody(), httpStatusCode);
			ex.setStatusCode(httpStatusCode);
			throw ex;
		}
		return this.postInvoke(responseModel);
	}

	/**
	 * Posts the parameters as JSON to the module's external container and converts a 200 response
	 * through postInvoke. Headers carry the inner token added for the profile, a JSON content type
	 * and the current tenant id as routerKey.
	 */
	@SuppressWarnings("unchecked")
	private DWJobResult outerInvoke(String moduleName, String serviceName, String methodName,
			Map<String, Object> parameters, Map<String, Object> profile) throws Exception {
		// 將暫存資料轉為JSON字串
		String requestBody = DWGsonProvider.getGson().toJson(parameters);

		Map<String, String> header = new HashMap<>();

		// 裝載Header
		ScheduleRequestContextProvider requestContextProvider = (ScheduleRequestContextProvider) SpringContextUtils
				.getBean("scheduleRequestContextProvider");
		String tenantId = requestContextProvider.getTenantId();
		requestContextProvider.addInnerToken(header, profile);
		header.put("Content-Type", "application/json;charset=UTF-8");
		header.put("routerKey", tenantId);

		// 取排程服務Url前置
		DWScheduleProperties scheduleProperties = DWScheduleProperties.getDefaultProperties();
		String distributedScheduleTargetUrl = scheduleProperties.getDistributedScheduleProperties()
				.getTargetJobAppUrl();

		// 沒有設置外部容器服務URL
		if (StringUtils.isBlank(distributedScheduleTargetUrl)) {
			throw new JobExecutionException("no distributedScheduleTargetUrl");
		}

		// The target setting is a comma-separated list of module::baseUrl pairs, e.g.
		// a::base1,b::base2. Entries are checked in order and the first whose module equals
		// moduleName wins. Entries before it must be well formed or the call fails, while entries
		// after it are never checked. Entries are not trimmed, so a space after a comma keeps that
		// module from matching.
		List<String> mappingList = Arrays.asList(distributedScheduleTargetUrl.split(","));
		String[] mappingParts;

		for (String mapping : mappingList) {
			mappingParts = mapping.split("::");

			// A base URL that itself contains "::" splits into more than two parts and is
			// rejected.
			if (mappingParts.length != 2) {
				throw new JobExecutionException("check distributedScheduleTargetUrl pattern");
			}

			String targetModuleName = mappingParts[0];
			String targetUrl = mappingParts[1];

			if (StringUtils.isBlank(targetModuleName)) {
				throw new JobExecutionException("check distributedScheduleTargetUrl module");
			}

			if (StringUtils.isBlank(targetUrl)) {
				throw new JobExecutionException("check distributedScheduleTargetUrl " + targetModuleName + " url");
			}

			if (!targetModuleName.equals(moduleName))
				continue;

			// For module a, service s and method executeJob this yields
			// base1/restful/service/a/s/executeJob.
			String url = String.format("%s/restful/service/%s/%s/%s", targetUrl, moduleName, serviceName, methodName);

			long threadId = Thread.currentThread().getId();
			log.info(String.format("[DWJobInvoker]>outerInvoke invocation request{%s}>routerKey=%s, url=%s",
					threadId, tenantId, url));

			ScheduleServiceProvider serviceProvider = (ScheduleServiceProvider) SpringContextUtils
					.getBean("scheduleServiceProvider");

			// 發送POST請求
			HttpResponseModel responseModel = serviceProvider.outerInvoke(requestBody, header, url);

			log.info(String.format("[DWJobInvoker]>outerInvoke invocation result{%s}>status=%s", threadId,
					responseModel.getHttpStatusCode()));

			// 確認當前回應狀態碼
			int httpStatusCode = responseModel.getHttpStatusCode();
			if (httpStatusCode != HttpURLConnection.HTTP_OK) {
				DWOuterInvokeResponseFailedException ex = new DWOuterInvokeResponseFailedException(
						responseModel.getResponseBody(), httpStatusCode);
				ex.setStatusCode(httpStatusCode);
				throw ex;
			}

			return this.postInvoke(responseModel);
		}

		// Reached only when no entry names this module.
		throw new JobExecutionException("no distributedScheduleTargetUrl " + moduleName + " url");
	}

	/**
	 * 回應後，取出內容並轉為DWJobResult
	 * 
	 * @param responseModel
	 * @return
	 * @throws Exception
	 */
	private DWJobResult postInvoke(HttpResponseModel responseModel) throws Exception {
		// Conversion of the HTTP response into a DWJobResult is left entirely to the schedule
		// service provider.
		ScheduleServiceProvider serviceProvider = (ScheduleServiceProvider) SpringContextUtils
				.getBean("scheduleServiceProvider");

		// 讀取保存的結果
    	DWJobResult result = serviceProvider.getDwJobResult(responseModel);
		return result;
	}

	/**
	 * Does nothing, so an interrupt request neither stops a running call nor cuts short a retry
	 * sleep.
	 */
	@Override
	public void interrupt() throws UnableToInterruptJobException {
	}

	/**
	 * 沿著 cause 鏈取得最底層的 Exception
	 * 
	 * @param e
	 * @return
	 */
	private Throwable getCause(Throwable e) {
		// Follows getCause until it returns null or the exception itself, and returns the last one
		// reached. For a wrapper around an exception that has no cause, the inner exception is
		// returned.
		Throwable cause = null;
		Throwable result = e;

		while (null != (cause = result.getCause()) && (result != cause)) {
			result = cause;
		}

		return result;
	}

	/**
	 * http請求異常處理
	 *
	 */
	private abstract class InvokeResponseFailedException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Carries the HTTP status code alongside the response body, which is passed as the
		 * exception message.
		 */
		private int statusCode;

		private InvokeResponseFailedException(String message, int statusCode) {
			super(message);
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}
	}

	/**
	 * Raised by innerInvoke for a non-200 response.
	 */
	private class DWInnerInvokeResponseFailedException extends InvokeResponseFailedException {
		private static final long serialVersionUID = 1L;

		private DWInnerInvokeResponseFailedException(String message, int statusCode) {
			super(message, statusCode);
		}
	}

	/**
	 * Raised by outerInvoke for a non-200 response.
	 */
	private class DWOuterInvokeResponseFailedException extends InvokeResponseFailedException {
		private static final long serialVersionUID = 1L;

		private DWOuterInvokeResponseFailedException(String message, int statusCode) {
			super(message, statusCode);
		}
	}

	/**
	 * inner invocation result
	 *
	 */
	public class DWJobInnerInvocationResult {
		private DWJobResult response;

		public DWJobResult getResponse() {
			return response;
		}
	}

}
