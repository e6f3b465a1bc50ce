// Stand-in for the maker's LMC (log management center) client library (com.drarenor.dap.middleware.lmc): POSTs event logs as JSON to the LMC
// service at its URL, with this app's id and IAM token (and secret, if any) as headers.
package com.drarenor.dap.middleware.lmc;

import com.drarenor.dap.middleware.lmc.request.SaveEventLog;
import com.drarenor.dap.middleware.lmc.util.JsonUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class LMCClient {

    public static final String PATH_SAVE_EVENT_LOG = "/api/lmc/v1/eventlog/save";
    public static final String PATH_SAVE_EVENT_LOG_BATCH = "/api/lmc/v1/eventlog/batch/save";

    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createSystem();

    private final String lmcUrl;
    private final String appId;
    private final String appToken;
    private final String appSecret;

    public LMCClient(String lmcUrl, String appId, String appToken, String appSecret) {
        this.lmcUrl = lmcUrl;
        this.appId = appId;
        this.appToken = appToken;
        this.appSecret = appSecret;
    }

    public void saveEventLog(SaveEventLog eventLog) throws IOException {
        post(PATH_SAVE_EVENT_LOG, eventLog);
    }

    public void saveEventLogBatch(List<SaveEventLog> eventLogs) throws IOException {
        post(PATH_SAVE_EVENT_LOG_BATCH, eventLogs);
    }

    private void post(String path, Object body) throws IOException {
        if (lmcUrl == null || lmcUrl.isEmpty()) {
            throw new IOException("No LMC URL set");
        }
        HttpPost post = new HttpPost(lmcUrl + path);
        post.setHeader("digi-middleware-auth-app-id", appId);
        if (appToken != null) {
            post.setHeader("digi-middleware-auth-app", appToken);
        }
        if (appSecret != null) {
            post.setHeader("digi-middleware-auth-app-secret", appSecret);
        }
        post.setEntity(new StringEntity(JsonUtils.writeValueAsString(body), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new IOException("LMC answered " + status + ": " + answer);
            }
        }
    }
}
