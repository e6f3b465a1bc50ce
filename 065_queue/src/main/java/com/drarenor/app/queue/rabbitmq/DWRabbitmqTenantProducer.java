/*
 * Registers a gateway by attaching a consumer to the heartbeat queue with a consumer tag that
 * joins tenant id, gateway id, gateway name and app name with dots, and returns a JSON status.
 * onRegister passes a null gateway id so that a new one is generated, while onReRegister keeps the
 * id it is given.
 */
package com.drarenor.app.queue.rabbitmq;

import com.drarenor.app.queue.DWQueueTenantProducer;
import com.drarenor.app.queue.Queue;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class DWRabbitmqTenantProducer extends DWRabbitmqProducer implements DWQueueTenantProducer {
	
	@Autowired
	private DWRabbitmqChannel rabbitmqChannel;
	
	@Override
	public String onRegister(String tenantId, String gatewayName, String apName) throws Exception {
		String responseAsStr = this.onReRegister(tenantId, null, gatewayName, apName);
		return responseAsStr;
	}
	
	@Override
	public String onReRegister(String tenantId, String gatewayId, String gatewayName, String apName) throws Exception {
		JSONObject jo = new JSONObject();
		try {
			// The new id is a name-based UUID from a seed of tenant, names and both clocks;
			// removing the dashes leaves 32 hex characters, and deleting index 16 and then index
			// 12 removes the fixed variant and version characters, leaving 30.
			if(gatewayId == null) {
				Long currentTimeMillis = System.currentTimeMillis();
				Long nanoTime = System.nanoTime();
				String seed = tenantId + gatewayName + apName + currentTimeMillis.toString() + nanoTime.toString();
				UUID uuid = UUID.nameUUIDFromBytes(seed.toString().getBytes("UTF-8"));
				StringBuilder stringBuilder = new StringBuilder(uuid.toString().replaceAll("-", ""));
				stringBuilder.deleteCharAt(16);
				stringBuilder.deleteCharAt(12);
				gatewayId = stringBuilder.toString();
			}
			RabbitmqTopicSupporter topicSupporter = new RabbitmqTopicSupporter(Queue.HEARTBEAT.toString());
			Channel channel = rabbitmqChannel.getChannel();
			String queueName = topicSupporter.getQueueName();
			// Consumer tags must be unique per channel, so a tag already in use makes basicConsume
			// throw, and that is reported as result false.
			String consumerTag = tenantId + "." + gatewayId + "." + gatewayName + "." + apName;
			channel.basicConsume(queueName, true, consumerTag, new DefaultConsumer(channel));
			
			jo.put("result", true);
			jo.put("tenantId", tenantId);
			jo.put("gatewayId", gatewayId);
			jo.put("description", "");
		}catch (Exception e) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			jo.put("result", false);
			jo.put("tenantId", tenantId);
			jo.put("gatewayId", "");
			jo.put("description", stringWriter.toString());
		}
		return jo.toString();
	}
	
}
