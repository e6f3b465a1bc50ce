/*
 * Sends each Log4j2 event as a JSON body in an HTTP POST, as the DwLogAppender plugin that a
 * log4j2 configuration can declare. createAppender checks the attributes and fixes the full
 * endpoint URL. On the first event, append builds one Apache HttpClient that later events reuse;
 * each event's time, level, logger name, app id, host and message are then put into a map,
 * serialised and posted. Failures go to the status logger and never reach the code that logged,
 * and stop closes the client before the base class stops.
 */
package com.drarenor.app.log.appender;

import com.drarenor.app.log.utils.DWLogUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ObjectMessage;
import org.json.JSONObject;

@Plugin(name="DwLogAppender",category="Core",elementType ="appender",printObject = true)
public class DwLogAppender extends AbstractAppender {

    /**
     * SimpleDateFormat keeps mutable state, so every call to append uses this per-instance
     * formatter only under a lock on it.
     */
    private SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Full URL to post to; createAppender has already added the fixed service path to the
     * configured base.
     */
    private String endpoint;
	private String app;
	
	/**
	 * Null until the first append or a call to setHttpClient; a client set beforehand is used as
	 * is, without the 5000 ms timeouts built in append.
	 */
	private CloseableHttpClient client;
	
	protected DwLogAppender(String name, Filter filter,
			Layout<? extends Serializable> layout,
			String endpoint,
			String app) {
		super(name, filter, layout);
		setEndpoint(endpoint);
		setApp(app);
	}

	@Override
	public void append(LogEvent event) {

	    CloseableHttpResponse response = null;

		if(this.client == null) {
			// The connect timeout, the socket read timeout and the wait for a pooled connection are
			// 5000 ms, so one event blocks for at most about 5 s on each of those steps.
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(5000)
					.setSocketTimeout(5000)
					.setConnectionRequestTimeout(5000)
					.build();
			this.client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
		}

		try {

			HttpPost postMethod = new HttpPost(this.getEndpoint());
			
			Map<String,Object> logMap = new HashMap<String,Object>();
			String time;
			synchronized (_sdf) {
				time = _sdf.format(new Date());
			}
			logMap.putIfAbsent("time", time);
			logMap.putIfAbsent("level", event.getLevel().toString());
			logMap.putIfAbsent("loggerName", event.getLoggerName());
			logMap.putIfAbsent("appId", this.getApp());
			logMap.putIfAbsent("appender", "DwLogAppender");
			String addr = DWLogUtils.getLocalHostIpName();
			logMap.putIfAbsent("source", addr);
			
	        Message message = event.getMessage();
	        
	        // An ObjectMessage's parameter is stored unchanged under "message" and converted by
	        // JSONObject; any other message becomes a nested map holding its formatted text under
	        // "defaultMessage".
	        if(message instanceof ObjectMessage){
	        	Object parameter = ( (ObjectMessage) message).getParameter();
				logMap.putIfAbsent("message", parameter);
		     }else {	        
				// Some other type
				Map<String,Object> map = new HashMap<String,Object>();
				map.putIfAbsent("defaultMessage", message.getFormattedMessage());
				logMap.putIfAbsent("message", map);
		     }
			
			JSONObject jsonObject = new JSONObject(logMap);
			// An indent factor of 5 pretty-prints the body, indenting each nested level by 5
			// spaces.
			String formatValue = jsonObject.toString(5);

			
			// The JSON is encoded as UTF-8, so non-ASCII log text reaches the service intact.
			postMethod.setEntity(new StringEntity(formatValue, "UTF-8"));
			
			response = client.execute(postMethod);
			response.getEntity();
			int i = response.getStatusLine().getStatusCode();

			if (i == 200) {

			}else{
				// Any status other than 200 aborts the request instead of reading the body;
				// nothing retries the event.
				postMethod.abort();
			}

		} catch (ConnectTimeoutException e) {
			LOGGER.error(e.getMessage());
		} catch (SocketTimeoutException e) {
			LOGGER.error(e.getMessage());
		} catch (Exception e) {
			// LOGGER is the Log4j status logger, so these errors do not route back into this
			// appender; every exception is swallowed here and that event is not delivered.
			LOGGER.error(e.getMessage());
		}finally {

			// response is still null when the request failed before execute returned, so only a
			// received response is closed, which releases its connection back to the client.
			if(response != null){
				try {
					response.close();
				} catch (IOException e) {
					LOGGER.error(e.getMessage());
				}
			}


		}
		
	}
	
	@Override
	public void stop() {
	    
	    // Release the used Http client.
        if (this.client != null) {
            try {
                // Closes the client built in append or supplied through setHttpClient.
                this.client.close();
            } catch (IOException e) {
				LOGGER.error(e.getMessage());
            }
        }
	    
		super.stop();
	}

    @PluginFactory
    public static DwLogAppender createAppender(@PluginAttribute("name") String name,
                                                    @PluginElement("Filter") final Filter filter,
                                                    @PluginElement("Layout") Layout<? extends Serializable> layout,
                                                    @PluginAttribute("endpoint") String endpoint,
                                                    @PluginAttribute("app") String app) {
        // Returning null means no appender is built; a missing name or endpoint is reported only
        // through the status logger.
        if (name == null) {
            LOGGER.error("no name defined in conf.");
            return null;
        }
 
        // Falls back to the default pattern layout, although append builds the body without using
        // the layout.
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }
        
        if (endpoint == null) {
            LOGGER.error("no endpoint defined in conf.");
            return null;
        }
        
        // For a configured endpoint "E", events are posted to
        // "E/restful/service/DWSys/ILogService/post"; a trailing slash on E yields a double slash.
        return new DwLogAppender(name, filter, layout, endpoint+"/restful/service/DWSys/ILogService/post" , app);
    }
    
	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getApp() {
		return app;
	}
	
	public void setApp(String app) {
		this.app = app;
	}

	public CloseableHttpClient getHttpClient() {
		return client;
	}

	public void setHttpClient(CloseableHttpClient client) {
		this.client = client;
	}

}
