/*
 * Handles a data-source update request for one app. It reads the current HTTP request body, checks
 * that the appId inside the body's "params" matches the appId argument, and then runs every
 * configured data-source event against the parsed body. Each event's outcome, or its exception,
 * becomes one result. The results are built into a single service result and passed through the
 * result handler chain. The response copies the service context's response headers, so anything
 * events set there reaches the client.
 */
package dap.framework.service.component.dao;

import com.obnenia.component.dao.api.UpdateDataSource;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.event.DWDataSourceEvent;
import com.drarenor.gateway.event.DWDataSourceEventConfig;
import com.drarenor.gateway.event.DWDataSourceEventParameters;
import com.drarenor.gateway.event.DWDataSourceEventResult;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;
import com.drarenor.gateway.utils.HttpServerletUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class DapUpdateDataSource implements UpdateDataSource{
    private static Log log = LogFactory.getLog(DapUpdateDataSource.class);
	private static final String KEY_APP_ID = "appId";


    @Override
	public ResponseEntity<Object> execute(String appId) throws Exception {
		// The body is read through a wrapper around the request held by the current thread, so
		// this only works inside a request.
		HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
        DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);

        // 获取请求正文内容
        String body = new String(requestWrapper.getBody(),StandardCharsets.UTF_8);
        // An empty or whitespace-only body is rejected before any parsing.
        if(StringUtils.isBlank(body)){
            throw new DWBusinessException("body is null");
        }
        DWDataSourceEventParameters orgParameters = new DWDataSourceEventParameters(body);
        Map<String, Object> originalParams = (Map<String, Object>)orgParameters.getPararmeters().get("params");
        // A body without an appId is refused by the else branch; a body whose appId differs from
        // the argument is refused just below.
        if(originalParams.containsKey(KEY_APP_ID)){
            String appIdInBody = (String) originalParams.get(KEY_APP_ID);
            if(!appId.equals(appIdInBody)){
                throw new DWBusinessException("request body appId(" + appIdInBody + ") not equal to " + appId);
            }
            DWResultHandler handler = DWResultHandlerList.getInstance();
            List<DWDataSourceEventResult> resultList = new ArrayList<>();
            List<DWDataSourceEvent> eventList = DWDataSourceEventConfig.getEventList();
            // Events run in the order the config returns them, all against the same parsed
            // parameters.
            for (DWDataSourceEvent event : eventList) {
				try {
					DWDataSourceEventResult result = (DWDataSourceEventResult) event.doInvoke(orgParameters);
					resultList.add(result);
				} catch (Exception e) {
					log.error(event.getClass().getName() + ".doInvoke exception occured!", e);
					DWDataSourceEventResult result = new DWDataSourceEventResult(event, e);
					resultList.add(result);
				}
            }
                // Overall success means no result reports failure. For example, with three events
                // where one throws, success is false. With no events configured, the list is empty
                // and success is true.
                boolean success = !resultList.stream().anyMatch(item -> !item.isSuccess());
                Object finalResult = DWServiceResultBuilder.build(success, "done!", resultList);

                // The handler chain may replace the result object, so its return value is what
                // gets sent.
                finalResult = handler.process(finalResult);
                // 處理 ResponseHeader
                Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
                // 設定 ResponseHeader 到 Response Header
                HttpHeaders responseHeaders = new HttpHeaders();
                // Header values are turned into strings, because HttpHeaders holds only text
                // values.
                for (String key : headerMap.keySet()) {
                    responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
                }
            return ResponseEntity.ok().headers(responseHeaders).body(finalResult);
        }else{
            // Reached when the body's params map has no appId key at all.
            throw new DWBusinessException("request body no appId");
        }
    }
}
