/*
 * Registers this application's service ids with a remote registration endpoint over HTTP, but only
 * when the eaiAutoRegistrationEnable property is set. Construction triggers the whole flow: the
 * service id list from the container context and host details read from application properties are
 * combined into one nested map. That map is serialized to JSON and POSTed to the URL built from
 * eaiUrl and eaiUrlRegSrv. The response status is only logged.
 */
package com.drarenor.app.container;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.json.gson.DWGsonProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class DWEAIAutoRegistration {
    private static Log log = LogFactory.getLog(DWEAIAutoRegistration.class);

    /**
     * Registration runs inside the constructor, so any exception it throws makes construction
     * itself fail.
     */
    public DWEAIAutoRegistration() throws Exception {
        if(this.isEAIAutoRegistrationEnabled()){
            auotRegister();
        }
    }

    public void auotRegister() throws Exception {
        Map<String, Object> result = new HashMap<>();
        log.info("EAI Services start auto-registering...");
        result = getSrvRegInfo(DWContainerContext.getInstance().getEaiServiceList());

        HttpPost post = new HttpPost(getEAIRegSrvURL());
        post.addHeader("Content-Type", "application/json; charset=utf-8");

        String jsonString = DWGsonProvider.getGson().toJson(result, result.getClass());

        StringEntity stringEntity = new StringEntity(jsonString, StandardCharsets.UTF_8);
        post.setEntity(stringEntity);
        post.setEntity(stringEntity);

        EntityUtils.toString(post.getEntity(), StandardCharsets.UTF_8);

        // The digi-action header with value reg is sent together with the JSON content type when
        // the request executes below.
        post.addHeader("digi-action", "reg");

        HttpClientBuilder builder = HttpClientBuilder.create();
        CloseableHttpClient httpClient = builder.build();
        HttpResponse response = httpClient.execute(post);

        int statusCode = response.getStatusLine().getStatusCode();
        // A status other than 200 is only logged with the response body; no exception is thrown,
        // so the caller sees the same outcome as on success.
        if (statusCode != 200) {
            log.error("Something wrong in the process of eai services auto-registration...");
            log.error(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        } else {
            log.info("EAI Services have rigistered automatically.");
        }
    }

    /**
     * Builds a map that serializes as
     * {"service":{"srvname":[ids...]},"host":{"prod","ver","ip","id","uid"}}.
     */
    public Map<String, Object> getSrvRegInfo(List<String> serviceIdList) throws Exception {
        Map<String, Object> result = new HashMap<>();
        Map<String, List<String>> service = new HashMap<>();

        service.put("srvname", serviceIdList);
        result.put("service", service);
        attachHostInfo(result);

        return result;
    }

    /**
     * Mutates the caller's map under the key host and also returns the host map.
     */
    public Map<String, String> attachHostInfo(Map<String, Object> resultMap) throws UnknownHostException {
        Map<String, String> hostInfo = getHostBasicInfo();
        resultMap.put("host", hostInfo);
        return hostInfo;
    }

    public Map<String, String> getHostBasicInfo() throws UnknownHostException {
        String ip = getHostIP();
        final String appId = DWApplicationConfigUtils.getProperty("appId");

        // prod, id and uid are passed appId as the fallback argument; ver gets none.
        String prod = DWApplicationConfigUtils.getProperty("eaiHostProd", appId);
        String ver = DWApplicationConfigUtils.getProperty("eaiHostVer");
        String id = DWApplicationConfigUtils.getProperty("eaiHostId", appId);
        String uid = DWApplicationConfigUtils.getProperty("eaiHostUid", appId);

        Map<String, String> host = new HashMap<>();
        host.put("prod", prod);
        host.put("ver", ver);
        host.put("ip", ip);
        host.put("id", id);
        host.put("uid", uid);

        return host;
    }

    private String getHostIP() throws UnknownHostException {
        // getLocalHost runs before the property is read, so it can throw UnknownHostException even
        // when eaiHostIp is configured.
        String defaultIp = InetAddress.getLocalHost().getHostAddress();
        String ip = DWApplicationConfigUtils.getProperty("eaiHostIp", defaultIp);
        return ip;
    }

    public String getEAIRegSrvURL() {
        String host = DWApplicationConfigUtils.getProperty("eaiUrl");
        String url = DWApplicationConfigUtils.getProperty("eaiUrlRegSrv", "/CROSS/RESTful/regSrv");
        log.info("CROSS Server Host:" + host);
        return host + url;
    }

    private boolean isEAIAutoRegistrationEnabled(){
        String enabled = DWApplicationConfigUtils.getProperty("eaiAutoRegistrationEnable");
        // Surrounding whitespace is trimmed, but the comparison is case-sensitive, so TRUE
        // disables registration, and a null value compares false.
        return StringUtils.equals("true", StringUtils.trim(enabled));
    }
}
