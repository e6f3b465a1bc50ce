/*
 * Log4j 2 appender plugin that sends each log event as a JSON document in an HTTP POST to a remote
 * log service. createAppender checks the attributes and appends the service path to the endpoint.
 * append lazily builds one HTTP client with 5-second timeouts, collects time, level, logger name,
 * app id, host and message into a map, serializes it and posts it. stop closes that client before
 * the normal appender shutdown. Errors while sending are reported through the status logger and
 * are not thrown to the logging caller.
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
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.StringEntity;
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

@Plugin(name = "DwLogAppender", category = "Core", elementType = "appender", printObject = true)
public class DwLogAppender extends AbstractAppender {

    /**
     * SimpleDateFormat is not thread-safe, so append locks on it while formatting. The timestamp
     * is taken when the event is sent, not from the event itself.
     */
    private SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private String endpoint;
    private String app;
    private CloseableHttpClient client;
    
    protected DwLogAppender(String name, Filter filter,
            Layout<? extends Serializable> layout, String endpoint, String app) {
        super(name, filter, layout);
        setEndpoint(endpoint);
        setApp(app);
    }

    public void append(LogEvent event) {
        CloseableHttpResponse h_response = null;
        // The client is created on first use and kept for later events and for stop(). If
        // setHttpClient supplied one first, these timeouts are not applied.
        if (client == null) {
        	RequestConfig requestConfig = RequestConfig.custom()
        	          .setConnectTimeout(5, TimeUnit.SECONDS)
        	          .setResponseTimeout(5, TimeUnit.SECONDS)
        	          .setConnectionRequestTimeout(5, TimeUnit.SECONDS)
        	          .build();
        	client = HttpClientBuilder.create()
        			  .setDefaultRequestConfig(requestConfig)
        			  .build();
        }
        try {
            HttpPost postMethod = new HttpPost(this.getEndpoint());
            Map<String, Object> logMap = new HashMap<String, Object>();
            String time;
            synchronized (this._sdf) {
                time = this._sdf.format(new Date());
            }
            // putIfAbsent behaves like put here, because each key is added once to a fresh map.
            logMap.putIfAbsent("time", time);

            logMap.putIfAbsent("level", event.getLevel().toString());
            logMap.putIfAbsent("loggerName", event.getLoggerName());
            logMap.putIfAbsent("appId", getApp());

            logMap.putIfAbsent("appender", "DwLogAppender");
            String addr = DWLogUtils.getLocalHostIpName();
            logMap.putIfAbsent("source", addr);

            Message message = event.getMessage();
            // An ObjectMessage's parameter becomes the message value itself, so a Map parameter
            // turns into a nested JSON object. Any other message is wrapped as defaultMessage
            // holding the formatted text.
            if (message instanceof ObjectMessage) {
                Object parameter = ((ObjectMessage) message).getParameter();
                logMap.putIfAbsent("message", parameter);
            } else {
                Map<String, Object> map = new HashMap<String, Object>();
                map.putIfAbsent("defaultMessage", message.getFormattedMessage());
                logMap.putIfAbsent("message", map);
            }

            JSONObject tmepObject = new JSONObject(logMap);
            // toString(5) pretty-prints with an indent of five spaces per nesting level.
            String formatValue = tmepObject.toString(5);

            StringEntity entity = new StringEntity(formatValue, ContentType.APPLICATION_JSON);
            postMethod.setEntity(entity);

            // The handler only extracts the status code. With this execute overload the client
            // consumes and closes the response itself.
            int statusCode = client.execute(postMethod, new HttpClientResponseHandler<Integer>() {
    			@Override
    			public Integer handleResponse(ClassicHttpResponse response) throws HttpException, IOException {

    		        int statusCode = response.getCode();
    				return statusCode;
    			}
    		});	
            // A status other than 200 is neither retried nor reported. The request is aborted and
            // the event is dropped.
            if (statusCode != 200) {
                postMethod.abort();
            }
        } catch (ConnectTimeoutException e) {
            LOGGER.error(e.getMessage());
        }catch (SocketTimeoutException e) {
            LOGGER.error(e.getMessage());
        } catch (Exception e) {
            // LOGGER is the Log4j status logger, so these errors do not feed back into this
            // appender.
            LOGGER.error(e.getMessage());
        } finally {
            if (h_response!=null) {
                try {
                    h_response.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage());   
                }
            }
        }
    }
    @Override
    public void stop() {
    	// client is still null if no event was ever appended and none was set, and then nothing is
    	// closed.
    	if(client!=null) {
    		try {
    			client.close();
    		}catch (IOException e) {
    			LOGGER.error(e.getMessage());  
    		}
    	}
    	super.stop();
    }
    @PluginFactory
    public static DwLogAppender createAppender(
            @PluginAttribute("name") String name, @PluginElement("Filter") final Filter filter,
            @PluginElement("Layout") Layout<? extends Serializable> layout,
            @PluginAttribute("endpoint") String endpoint, @PluginAttribute("app") String app) {

        // A null name or endpoint makes the factory return null, so no appender is built. A null
        // layout falls back to the default pattern layout.
        if (name == null) {
            LOGGER.error("no name defined in conf.");
            return null;
        }

        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }

        if (endpoint == null) {
            LOGGER.error("no endpoint defined in conf.");
            return null;
        }
        // The service path is joined to the endpoint attribute as given, so an endpoint that ends
        // in a slash yields a double slash before restful.
        return new DwLogAppender(name, filter, layout, endpoint + "/restful/service/DWSys/ILogService/post", app);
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
