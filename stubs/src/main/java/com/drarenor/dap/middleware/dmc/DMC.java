// Stand-in for the maker's DMC (document management center) client library (com.drarenor.dap.middleware.dmc): stores, describes, shares and returns files at
// the DMC service over HTTP, in one bucket. It signs in once with its identity and sends the token
// it got (and this app's IAM token) with each call.
package com.drarenor.dap.middleware.dmc;

import com.drarenor.dap.middleware.dmc.model.FileInfo;
import com.drarenor.dap.middleware.dmc.model.ShareInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class DMC {

    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createSystem();

    private final Gson gson = new Gson();
    private final String serviceUrl;
    private final String bucketName;
    private final String appToken;
    private final String identityName;
    private final String identityPwd;
    private volatile String userToken;

    DMC(String serviceUrl, String bucketName, String appToken, String identityName, String identityPwd) {
        this.serviceUrl = serviceUrl;
        this.bucketName = bucketName;
        this.appToken = appToken;
        this.identityName = identityName;
        this.identityPwd = identityPwd;
    }

    /** Stores the bytes; the returned description carries the new file's id. */
    public FileInfo upload(byte[] bytes, FileInfo fileInfo) throws IOException {
        HttpPost post = new HttpPost(bucketUrl("/files"));
        post.setEntity(MultipartEntityBuilder.create()
                .addBinaryBody("file", bytes, ContentType.APPLICATION_OCTET_STREAM, fileInfo.getFileName())
                .addTextBody("fileInfo", gson.toJson(fileInfo), ContentType.APPLICATION_JSON)
                .build());
        return gson.fromJson(new String(call(post), StandardCharsets.UTF_8), FileInfo.class);
    }

    public FileInfo getFileInfo(String fileId) throws IOException {
        return gson.fromJson(new String(call(new HttpGet(bucketUrl("/files/" + fileId + "/info"))), StandardCharsets.UTF_8),
                FileInfo.class);
    }

    public byte[] download(String fileId) throws IOException {
        return call(new HttpGet(bucketUrl("/files/" + fileId)));
    }

    public ShareInfo share(String fileId) throws IOException {
        HttpPost post = new HttpPost(bucketUrl("/files/" + fileId + "/share"));
        return gson.fromJson(new String(call(post), StandardCharsets.UTF_8), ShareInfo.class);
    }

    private String bucketUrl(String path) throws IOException {
        if (serviceUrl == null || serviceUrl.isEmpty() || bucketName == null || bucketName.isEmpty()) {
            throw new IOException("DMC service URL or bucket not set");
        }
        return serviceUrl + "/api/dmc/v2/buckets/" + bucketName + path;
    }

    private byte[] call(HttpUriRequest request) throws IOException {
        if (appToken != null) {
            request.setHeader("digi-middleware-auth-app", appToken);
        }
        request.setHeader("digi-middleware-auth-user", signIn());
        return send(request);
    }

    private String signIn() throws IOException {
        if (userToken == null) {
            Map<String, String> identity = new HashMap<>();
            identity.put("username", identityName);
            identity.put("password", identityPwd);
            HttpPost login = new HttpPost(serviceUrl + "/api/dmc/v2/auth/login");
            login.setEntity(new StringEntity(gson.toJson(identity), ContentType.APPLICATION_JSON));
            if (appToken != null) {
                login.setHeader("digi-middleware-auth-app", appToken);
            }
            Map<?, ?> answer = gson.fromJson(new String(send(login), StandardCharsets.UTF_8), Map.class);
            Object token = answer == null ? null : answer.get("token");
            if (token == null) {
                throw new IOException("DMC sign-in gave no token");
            }
            userToken = token.toString();
        }
        return userToken;
    }

    private static byte[] send(HttpUriRequest request) throws IOException {
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
            HttpEntity entity = response.getEntity();
            byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                throw new IOException("DMC answered " + status + " to " + request.getURI() + ": "
                        + new String(body, StandardCharsets.UTF_8));
            }
            return body;
        }
    }
}
