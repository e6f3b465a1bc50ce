/*
 * Runs a job either in process, through the DAP container, or over HTTP, and lists the services
 * that can run as jobs. innerInvoke builds a loopback URL for this program, adds auth headers from
 * the request-context bean and hands off to outerInvoke. outerInvoke POSTs the body and wraps the
 * status and body; getDwJobResult then turns such a body into a DWJobResult. No state is kept
 * between calls.
 */
package dap.framework.service.component.schedule;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWHeaderRepository;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.iam.HttpResponseModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;
import com.obnenia.component.schedule.api.ScheduleServiceProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Runs a schedule's job through the DAP service container (DWContainerContext) or, remotely,
 * through the restful service URL of this program (http://127.0.0.1:&lt;serverPort&gt;) or of
 * another.
 */
public class DapScheduleServiceProvider implements ScheduleServiceProvider {

	private static final String JOB_METHOD = "executeJob";

	@Override
	public DWJobResult invoke(String moduleName, String serviceName, String methodName, DWDefaultParameters parameters,
			Map<String, Object> profile) throws Exception {
		Object result = DWContainerContext.getInstance().invoke(moduleName, serviceName, methodName, parameters, profile);
		// A null result, or one that is already a DWJobResult, is returned as is. Anything else,
		// such as a Map with matching field names, goes through a Gson round trip to JSON and back
		// into a DWJobResult.
		if (result == null || result instanceof DWJobResult) {
			return (DWJobResult) result;
		}
		return DWGsonProvider.getGson().fromJson(DWGsonProvider.getGson().toJson(result), DWJobResult.class);
	}

	@Override
	public HttpResponseModel innerInvoke(String moduleName, String serviceName, String methodName,
			Map<String, Object> parameters, Map<String, Object> profile) throws Exception {
		String url = String.format("http://127.0.0.1:%s%s/restful/service/%s/%s/%s",
				DWApplicationConfigUtils.getProperty("serverPort", "8080"), DWPathUtils.getContextPath(),
				moduleName, serviceName, methodName);
		Map<String, String> header = new HashMap<>();
		ScheduleRequestContextProvider requestContextProvider = (ScheduleRequestContextProvider) SpringContextUtils.getBean("scheduleRequestContextProvider");
		requestContextProvider.addInnerToken(header, profile);
		header.put("Content-Type", "application/json;charset=UTF-8");
		// The parameters map is serialized with the platform's Gson and sent as the request body.
		return outerInvoke(DWGsonProvider.getGson().toJson(parameters), header, url);
	}

	@Override
	public HttpResponseModel outerInvoke(String requestBody, Map<String, String> header, String url) throws Exception {
		HttpPost post = new HttpPost(url);
		header.forEach(post::setHeader);
		post.setEntity(new StringEntity(requestBody, StandardCharsets.UTF_8));
		HttpResponse response = new DWHttpClient().execute(post);
		// The status code and body are returned for every status, error codes included, so callers
		// must check the status themselves; the body is null when the response has no entity.
		String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		return new HttpResponseModel(response.getStatusLine().getStatusCode(), body);
	}

	@Override
	public DWJobResult getDwJobResult(HttpResponseModel responseModel) throws Exception {
		JsonElement answer = JsonParser.parseString(responseModel.getResponseBody());
		// An answer wrapped as {"response": {...}} is unwrapped; any other JSON is mapped to
		// DWJobResult as it stands.
		if (answer.isJsonObject() && answer.getAsJsonObject().has("response")) {
			answer = answer.getAsJsonObject().get("response");
		}
		return DWGsonProvider.getGson().fromJson(answer, DWJobResult.class);
	}

	@Override
	public List<String> getAvailableJobList() throws Exception {
		DWHeaderRepository headerRepository = SpringContextUtils.getBean(DWHeaderRepository.class);
		List<String> jobList = new ArrayList<>();
		for (DWHeader header : headerRepository.getAllHeader()) {
			// Only services whose header lists an executeJob method qualify; each entry has the
			// form module/service, and the list is empty when none qualify.
			if (header.getDWMethods().containsKey(JOB_METHOD)) {
				jobList.add(header.getModuleName() + "/" + header.getServiceName());
			}
		}
		return jobList;
	}
}
