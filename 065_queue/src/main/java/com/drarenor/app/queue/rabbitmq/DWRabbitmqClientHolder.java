/*
 * Asks the broker's management HTTP API for its consumers and turns those listening on the
 * heartbeat queue into gateway records. The constructor builds the Basic auth header once. get
 * fetches the URL and fails on any non-200 status. It then splits each matching consumer's tag
 * into tenant, gateway id, gateway name and ap name, and keeps only the records that fit the
 * optional tenant and ap filters.
 */
package com.drarenor.app.queue.rabbitmq;

import com.drarenor.app.queue.DWQueueClientHolder;
import com.drarenor.app.queue.Queue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the registered gateways from the broker's consumers (management API /api/consumers): a
 * gateway registers as a consumer of the heartbeat queue whose tag is tenantId.gatewayId.gatewayName.apName.
 */
public class DWRabbitmqClientHolder implements DWQueueClientHolder {

	private String url;

	private String authorization;

	public DWRabbitmqClientHolder(String url, String username, String password) {
		this.url = url;
		String basic = username + ":" + password;
		// The credentials are joined as username:password in UTF-8 and Base64-encoded once here,
		// and the header is reused on every request.
		this.authorization = "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A null tenantId or apName matches every gateway.
	 */
	@Override
	public List<Map<String, String>> get(String tenantId, String apName) throws Exception {
		String body;
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Authorization", authorization);
			try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
				body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				// The body is read before the status check so that the failure message can include
				// what the broker returned.
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new Exception("query consumers failed: " + response.getStatusLine() + " " + body);
				}
			}
		}
		// Consumers are matched against the queue name that RabbitmqTopicSupporter derives from
		// the heartbeat topic.
		String heartbeatQueue = new RabbitmqTopicSupporter(Queue.HEARTBEAT.toString()).getQueueName();
		List<Map<String, String>> clients = new ArrayList<>();
		JSONArray consumers = new JSONArray(body);
		for (int i = 0; i < consumers.length(); i++) {
			JSONObject consumer = consumers.getJSONObject(i);
			JSONObject queue = consumer.optJSONObject("queue");
			if (queue == null || !heartbeatQueue.equals(queue.optString("name"))) {
				continue;
			}
			// the gateway name may itself hold dots, so the ap name is what follows the last dot
			String consumerTag = consumer.optString("consumer_tag");
			String[] tag = consumerTag.split("\\.", 3);
			int lastDot = consumerTag.lastIndexOf('.');
			// A usable tag needs at least three dots. With "t1.g7.gw" the split gives three parts,
			// but lastDot is 5, which is the second dot itself, so the consumer is skipped. With
			// "t1.g7.my.gw.erp", lastDot is 11, which is past 5, so the ap name is "erp".
			if (tag.length < 3 || lastDot <= tag[0].length() + tag[1].length() + 1) {
				continue;
			}
			String gatewayApName = consumerTag.substring(lastDot + 1);
			if ((tenantId == null || tenantId.equals(tag[0])) && (apName == null || apName.equals(gatewayApName))) {
				Map<String, String> client = new HashMap<>();
				client.put("tenantId", tag[0]);
				client.put("gatewayId", tag[1]);
				// Cuts the ap name and its dot off the tail of the third part, so "my.gw.erp"
				// becomes "my.gw".
				client.put("gatewayName", tag[2].substring(0, tag[2].length() - gatewayApName.length() - 1));
				client.put("apName", gatewayApName);
				clients.add(client);
			}
		}
		return clients;
	}
}
