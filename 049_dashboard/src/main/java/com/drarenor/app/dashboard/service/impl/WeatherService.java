/*
 * Serves weather data by passing the caller's queryString to the provider that
 * WeatherManager.getProvider returns. A provider failure is logged and turned into a failed result
 * whose data map holds the exception under "exception". A missing queryString is not caught and
 * propagates as an argument exception. The msg001 text is used for both success and failure
 * results.
 */
package com.drarenor.app.dashboard.service.impl;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.dashboard.service.IWeatherService;
import com.drarenor.app.dashboard.weather.IWeatherProvider;
import com.drarenor.app.dashboard.weather.WeatherManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

public class WeatherService implements IWeatherService {
	private static final Log log = LogFactory.getLog(WeatherService.class);

    /**
     * The only parameter read; its value is passed unchanged to the provider.
     */
    private static final String KEY_QUERY_STRING = "queryString";
    @Autowired
    private MessageSource messageSource;

	@Override
	public Object get(Object params) throws Exception {
		// 检查参数是否为null
        checkParam(params);
        Map<String, Object> paramsMap = (Map<String, Object>) params;

        String queryValue = "";
        if(paramsMap.containsKey(KEY_QUERY_STRING)) {
                queryValue = (String)paramsMap.get(KEY_QUERY_STRING);

                Object returnResult = null;
                boolean success = true;
                // Both obtaining the provider and fetching data sit inside the try block, so a
                // failure in either one yields a failed result instead of an exception.
                try {
                    IWeatherProvider provider = WeatherManager.getProvider();
                    returnResult = provider.getData(queryValue);
                } catch (Exception e) {
                	success = false;
                    log.error("WeatherService", e);
                    Map<String, Object> returnData = new HashMap<String, Object>();
                    // The exception object itself is returned to the caller, not only its message.
                    returnData.put("exception", e);
                    returnResult = returnData;
                }

                return DWServiceResultBuilder.build(success, messageSource.getMessage("msg001", null, null), returnResult);
		}else{
            throw new DWArgumentException(KEY_QUERY_STRING, "queryString is not existed!");
        }
	}

    /**
     * Throws before the Map cast in get when no parameters are given.
     */
    private void checkParam(Object params) throws Exception {
    	if(params == null) {
            throw new DWArgumentException("params", "params is null!");
    	}

    }
}
