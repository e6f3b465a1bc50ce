/*
 * Connects one application to a RabbitMQ broker for event messaging between applications. init
 * first uses the HTTP management client to set up a virtual host, a policy and a per-app user. It
 * then opens an AMQP connection, declares the app's durable queue and starts consuming. bind and
 * unbind attach this app's queue to another app's topic exchange under an event name, storing the
 * target group, service and method as binding arguments. Sending reads the bindings of this app's
 * own exchange and publishes straight to each matching destination queue, whose consumer reads
 * those arguments back to invoke a container service. Every publish, consume and failure is
 * written as an event log through one shared static LMCClient, and init must run before any other
 * public call because it sets the connection, REST client and names.
 */
package com.drarenor.app.serviceclient.mq;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.dap.middleware.lmc.LMCClient;
import com.drarenor.dap.middleware.lmc.request.SaveEventLog;
import com.google.gson.reflect.TypeToken;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class DWMq {

	private static Log log = LogFactory.getLog(DWMq.class);
	/**
	 * Static and shared by every DWMq instance; it stays null until initLmcClient runs on the
	 * first event log.
	 */
	private static LMCClient LMCCLIENT_INSTANCE = null;
	
	private DWContainerContext containerContext;
	private static final String VHOST = "dwmq";
	private static final String PREFIX = "dwmq_";
	/**
	 * Set by init; every channel used by send, bind and the consumer comes from this connection.
	 */
	private DWMqConnection mqConnection = null;
	private String appId = null;
	private String exchangeName = null;
	private String queueName = null;
	/**
	 * Supplies both the management endpoint and the AMQP endpoint used in init.
	 */
	private DWMqInfo mqInfo = null;
	private RabbitMqRestClient rabbitMqRestClient = null;

	
	public DWMq(DWContainerContext containerContext,String appId,DWMqInfo mqInfo) {
		this.containerContext = containerContext;
		this.appId = appId;
		this.mqInfo = mqInfo;
	}
	
	/**
	 * The order matters: the user must exist with permissions on the vhost before the AMQP login
	 * below, and the queue must exist before basicConsume.
	 */
	public void init() throws ClientProtocolException, IOException, TimeoutException  {
		
		//create exchange,queue and user by apid
		String prefixAppid = attachPrefix(appId);
		// For appId "erp" the exchange, queue and broker username are all "dwmq_erp".
		exchangeName = prefixAppid;
		queueName = prefixAppid;
		String username = prefixAppid;
		//keyed by the broker's admin credentials, so the app id alone does not give the password
		String password = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, mqInfo.getBasic()).hmacHex(username);
		
		
		String basic = mqInfo.getBasic();
		String protocol = mqInfo.getProtocol();
		String host = mqInfo.getHost();
		int port = mqInfo.getPort();
		String virtualHost = mqInfo.getVirtualHost();
		// Falls back to "dwmq" when no virtual host is configured.
		if(virtualHost==null) virtualHost=VHOST;
		String webPort = mqInfo.getWebPort();
		
		this.rabbitMqRestClient = new RabbitMqRestClient(protocol,host, virtualHost,basic, webPort);
		
		//create vhost & admin user
		rabbitMqRestClient.createVhost();  //webport
		rabbitMqRestClient.addVhostPolicy();  //webport
		rabbitMqRestClient.createUser(username,password); //webport
		rabbitMqRestClient.addUserPermission(username);  //webport
		
		//create mq connection
		ConnectionFactory connectionFactory = new ConnectionFactory();
		connectionFactory.setHost(host);
		connectionFactory.setPort(port);
		connectionFactory.setVirtualHost(virtualHost);
		connectionFactory.setUsername(username);
		connectionFactory.setPassword(password);
		
		DWMqConnection mqConnection = new DWMqConnection(connectionFactory);
		this.mqConnection = mqConnection;
		
		//create ap queue
		createQueue();
		
		//necessary to consume
		startConsume();
	}


	/**
	 * Subscribes this app's queue to targetAppId's events: it declares the target's exchange and
	 * binds this queue to it with the event as the routing key.
	 */
	public void bind(String targetAppId,String event,String groupName,String serviceName,String methodName) throws IOException, TimeoutException {
		String targetExchangeName = attachPrefix(targetAppId);
		createExchange(targetExchangeName);
		
		// These arguments are kept on the binding; send reads them back from the management API
		// and the consumer uses them to choose which service method to invoke.
		Map<String, Object> arguments = new HashMap<String,Object>();
		arguments.put("groupName", groupName);
		arguments.put("serviceName", serviceName);
		arguments.put("methodName", methodName);
		
		bindExchange(targetExchangeName,event,arguments);
	}


	/**
	 * Removing a binding needs the same arguments it was created with, so they are read back from
	 * the management API instead of being rebuilt.
	 */
	public void unbind(String targetAppId,String event) throws IOException, TimeoutException {
		String targetExchangeName = attachPrefix(targetAppId);

		//unbind every binding of this queue to the target exchange with the event
		JSONArray jsonArray = rabbitMqRestClient.getQueueBindings(queueName);
		int length = jsonArray.length();
		for(int i=0;i<length;i++){
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String source = jsonObject.optString("source", "");
			String routingKey = jsonObject.optString("routing_key", "");
			// Every binding with this source and routing key is removed, so several bind calls for
			// the same event with different methods are all undone.
			if(source.equals(targetExchangeName) && routingKey.equals(event)){
				JSONObject arguments = jsonObject.optJSONObject("arguments");
				unbindExchange(targetExchangeName,event,arguments.toMap());
			}
		}

	}

	/**
	 * Sends with an empty custom header map.
	 */
	public String sendMessage(String targetAppId,String event, Map<String, Object> parameter) throws ClientProtocolException, IOException, TimeoutException {
		String uuid = send(targetAppId,event,new HashMap<String,String>(),parameter);
		return uuid;
	}
	
	public String sendMessage(String targetAppId,String event,Map<String, String> customHeader, Map<String, Object> parameter) throws ClientProtocolException, IOException, TimeoutException {
		String uuid = send(targetAppId,event,customHeader,parameter);
		return uuid;
	}
	
	/**
	 * Passing "" as the target makes send publish to every queue bound to this app's exchange for
	 * the event.
	 */
	public String broadcast(String event, Map<String, Object> parameter) throws ClientProtocolException, IOException, TimeoutException {
		String uuid = send("",event,new HashMap<String,String>(),parameter);
		return uuid;
	}
	
	public String broadcast(String event,Map<String, String> customHeader, Map<String, Object> parameter) throws ClientProtocolException, IOException, TimeoutException {
		String uuid = send("",event,customHeader,parameter);
		return uuid;
	}
		
	/**
	 * Returns the uuid even when publishing fails, since the failure is only logged.
	 */
	private String send(String targetAppId, String event,Map<String, String> customHeader, Map<String, Object> parameter) {
		
		//uuid is same with lmcid
		String uuid = UUID.randomUUID().toString();
		// Declared outside the try so the catch can log the last destination that was tried.
		String destination = "";
		Map<String,Object> messageMap = new HashMap<String,Object>();
		//send
		try(Channel channel = this.mqConnection.getChannel()){
			// For "crm" this gives "dwmq_crm"; for a broadcast it gives "dwmq_", which the check
			// below does not need.
			String targetQueueName = attachPrefix(targetAppId);
			

			//get profile data & buildReqHeaders
			Map<String, Object> requestHeader = DWServiceContext.getContext().getRequestHeader();
			Map<String, String> header = new HashMap<String, String>();
			requestHeader.forEach((k,v)-> header.put(k, String.valueOf(v)));

			//add custom header
			header.putAll(customHeader);
			
			Map<String, Object> profile = DWServiceContext.getContext().getProfile();
			if(profile == null){
				profile = new HashMap<String,Object>();
			}
			
			// Bindings whose source is this app's exchange; each one's destination is a queue of
			// an app that subscribed through bind.
			JSONArray jsonArray = rabbitMqRestClient.getExchangeBindings(exchangeName);
			int length = jsonArray.length();
			for(int i=0;i<length;i++){
				destination = "";
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String routingKey = jsonObject.optString("routing_key", "");
				//event routing
				if(routingKey.equals(event)){
					// A fresh map for each matching binding, so each published message and its log
					// entry carry only that binding's arguments and destination.
					messageMap = new HashMap<String,Object>();
					destination = jsonObject.optString("destination", "");
					Map<String,Object> dataMap = new HashMap<String,Object>();
					dataMap.put("profile", profile);
					JSONObject arguments = jsonObject.optJSONObject("arguments");
					dataMap.put("arguments", arguments.toMap());
					dataMap.put("source", appId);
					dataMap.put("destination", unattachPrefix(destination));
					dataMap.put("uuid", uuid);
					dataMap.put("event", event);
					
					messageMap.put("data", dataMap);
					messageMap.put("header", header);
					messageMap.put("parameter", parameter);

					String message = DWGsonProvider.getGson().toJson(messageMap,new TypeToken<Map<String, Object>>() {}.getType());
					
					//broadcast
					if(!StringUtils.isNoneBlank(targetAppId) || destination.equals(targetQueueName)){
						//destination is the last destination queue
						channel.basicPublish("", destination, null, message.getBytes("UTF-8"));
						
						//save event log
						this.saveEventLogOnSend(uuid, messageMap);
					}
				}

			}
		}catch (Throwable e) {
			// Any failure ends the loop, so matching bindings after the failing one get nothing;
			// the log records the last destination and message built.
			String message = ExceptionUtils.getMessage(e);
			log.error("[DWMq] send exception");
			log.error("[DWMq] " +message,e);
			
			//save event log
			this.saveEventLogOnSendException(uuid, unattachPrefix(destination), e, messageMap);
		}

		return uuid;
	}
	
	/**
	 * This channel is not closed because the consumer keeps running on it after init returns.
	 */
	private void startConsume() throws IOException, TimeoutException {
		Channel channel = this.mqConnection.getChannel();
		DeliverCallback deliverCallback = (consumerTag, delivery) -> {
			String uuid = "";
			Map<String,Object> messageMap = new HashMap<String,Object>();
			try {
				// The body is the JSON built by send, with data, header and parameter keys.
				String message = new String(delivery.getBody(), "UTF-8");//rabbit mq consume    data && header 
				messageMap = DWGsonProvider.getGson().fromJson(message, new TypeToken<Map<String, Object>>() {}.getType());
				Map<String, Object> dataMap = (Map<String, Object>) messageMap.get("data");
				//consume data
				Map<String, Object> arguments = (Map<String, Object>) dataMap.get("arguments");//groupname servicename methodname
				String groupName = String.valueOf(arguments.get("groupName"));
				String methodName = String.valueOf(arguments.get("methodName"));
				String serviceName = String.valueOf(arguments.get("serviceName")); 
				Map<String, Object> profile = (Map<String, Object>)dataMap.get("profile"); //profile
				String source = String.valueOf(dataMap.get("source")); //source
				uuid = String.valueOf(dataMap.get("uuid"));
				String event = String.valueOf(dataMap.get("event"));
				//set service context
				DWServiceContext.getContext().remove();
				DWServiceContext.getContext().setProfile(profile);
								
				Map<String,String> header = (Map<String, String>) messageMap.get("header"); //header
							
				Map<String,Object> parameter = (Map<String, Object>) messageMap.get("parameter"); //body
			
				//set requestHeader
				header.put("source", source);
				header.put("uuid", uuid);
				header.put("event", event);

				Map<String, Object> parameterMap = new HashMap<String, Object>();
				parameterMap.put("headers", header);
				parameterMap.put("messageBody", parameter);
				
				//invoke the service
				DWParameters parameters = new DWDefaultParameters(parameterMap);
				containerContext.invoke(groupName, serviceName, methodName, parameters,profile);
				// The ack comes only after invoke returns, so a service that throws leaves the
				// message for the nack in the catch.
				channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
			
				//save event log
				this.saveEventLogOnConsume(uuid, messageMap);
			} catch (Throwable t) {
				String message = ExceptionUtils.getMessage(t);
				log.error("[DWMq] consume exception");
				log.error("[DWMq] " +message ,t);//print log to server
				
				//save event log
				this.saveEventLogOnConsumeException(uuid, t, messageMap);
				// A first failure requeues the message once; if its redelivery also fails,
				// isRedeliver is true and the message is not requeued.
				channel.basicNack(delivery.getEnvelope().getDeliveryTag(), false, !delivery.getEnvelope().isRedeliver());
			} 
		};
		
		// Auto-ack is off because acks are sent by the callback; the cancel callback does nothing.
		channel.basicConsume(queueName, false, deliverCallback, consumerTag -> { });
	}



	private void createExchange(String exchangeName) throws IOException, TimeoutException {
		//create exchange
		//The exchange is effectively the queue name
		try(Channel channel = this.mqConnection.getChannel()){
			// A durable topic exchange; redeclaring one that already exists with the same settings
			// succeeds.
			channel.exchangeDeclare(exchangeName, BuiltinExchangeType.TOPIC,true);
		}
	}
	
	private void createQueue() throws IOException, TimeoutException {
		//create queue
		try(Channel channel = this.mqConnection.getChannel()){
			// Durable, not exclusive and not auto-deleted, so the queue outlives this connection.
			channel.queueDeclare(queueName, true, false, false,new HashMap<String,Object>());
		}
	}
	
	private void bindExchange(String exchangeName,String event,Map<String, Object> arguments) throws IOException, TimeoutException {
		//bind exchange
		try(Channel channel = this.mqConnection.getChannel()){
			channel.queueBind(queueName, exchangeName,event,arguments);
		}
	}
	
	private void unbindExchange(String exchangeName,String event,Map<String, Object> arguments) throws IOException, TimeoutException {
		//unbind exchange
		try(Channel channel = this.mqConnection.getChannel()){
			channel.queueUnbind(queueName,exchangeName,event,arguments);
		}
	}

	private String attachPrefix(String s){
		// A null input gives "dwmq_null".
		String format = String.format("dwmq_%s", s);
		return s = format;
	}
	
	private String unattachPrefix(String s){
		// Removes every occurrence, not just a leading one: "dwmq_a_dwmq_b" becomes "a_b".
		return s = s.replace("dwmq_", "");
	}
	
	private void saveEventLogOnSend(String uuid,Map<String, Object> message) {
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("message", message);
		// Status 0 marks success.
		saveEventLog(PREFIX + "send", uuid, 0, content);
	}

	private void saveEventLogOnSendException(String uuid,String destination,Throwable t,Map<String, Object> message) {
		// The root cause message and the full stack trace are stored together with the message
		// map.
		String rootCauseMessage = ExceptionUtils.getRootCauseMessage(t);
		String stackTrace = ExceptionUtils.getStackTrace(t);
		
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("uuid", uuid);
		content.put("destination", destination);
		content.put("rootCauseMessage", rootCauseMessage);
		content.put("stackTrace", stackTrace);
		content.put("message", message);		
		
		// Status 1 marks failure.
		saveEventLog(PREFIX + "send", uuid, 1, content);//log error message
	}
	
	private void saveEventLogOnConsume(String uuid,Map<String, Object> message) {
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("message", message);
		saveEventLog(PREFIX + "consume", uuid, 0, content);
	}

	private void saveEventLogOnConsumeException(String uuid,Throwable t,Map<String, Object> message) {
		String rootCauseMessage = ExceptionUtils.getRootCauseMessage(t);
		String stackTrace = ExceptionUtils.getStackTrace(t);
		
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("uuid", uuid);
		content.put("rootCauseMessage", rootCauseMessage);
		content.put("stackTrace", stackTrace);
		content.put("message", message);
		
		saveEventLog(PREFIX + "consume", uuid, 1, content);//log error message
	}	
	
	/**
	 * Catches its own exceptions, so a logging failure never reaches send or the consumer.
	 */
	private void saveEventLog(String event, String uuid, int status, Map<String, Object> content)  {
	
		SaveEventLog saveEventLog = null;
		try {
			//get current timestamp and put to content
			long timestamp = Calendar.getInstance().getTimeInMillis();
			content.put("timestamp", timestamp);
						
			//get current tenantId 
			Map<String, Object> profile= DWServiceContext.getContext().getProfile();
			if (profile==null)profile = new HashMap<String, Object>();
			// A missing tenantId becomes "".
			String tenantId =String.valueOf( profile.getOrDefault("tenantId", ""));
			
			//dwmq  -> lmc
			saveEventLog = new SaveEventLog();
			saveEventLog.setEventId(uuid);						        //unique id
			saveEventLog.setEventName(event);			                //event name
			saveEventLog.setEventType(0);
			saveEventLog.setTenantId(tenantId);                         //tenant id
			saveEventLog.setStatus(status);                             //0->success, 1->error
			saveEventLog.setContent(content);                           //error message body or appz send message
			
			// Creates the shared client on first use; appId only matters on that first call.
			initLmcClient(appId);
			
			LMCCLIENT_INSTANCE.saveEventLog(saveEventLog);
			
		} catch (Exception e) {
			String message = ExceptionUtils.getMessage(e);
			log.error("[DWMq] " +message,e);
		}
	}
	
	public static void initLmcClient(String appId){
		// Only the first call builds the client; the URL and token come from application config,
		// and the appId of later calls is ignored.
		if(LMCCLIENT_INSTANCE == null){
			
			String lmcUrl = DWApplicationConfigUtils.getProperty("lmcUrl");
			String appToken = DWApplicationConfigUtils.getProperty("iamApToken");
			String appSecret = null;
			LMCCLIENT_INSTANCE = new LMCClient(lmcUrl, appId, appToken, appSecret);
		}	
	}

}
