/*
 * Registers this application's service IDs with a remote server when the object is constructed.
 * Registration runs only if the APPIMAGENAME environment variable is non-blank and the
 * eaiAutoRegistrationEnable property is "true". The service ID list comes from a repository bean,
 * and host details come from configuration and the local address. These are sent together as one
 * JSON POST. Any exception is caught and logged in the constructor, so a failed registration never
 * stops the object from being created.
 */
package com.drarenor.gateway.service.eai;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.eai.DWEAIHeaderRepository;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;

@ConditionalOnClass(DWEAIHeaderRepository.class)
public class DWEAIAutoRegistration{

    private static Log log = LogFactory.getLog(DWEAIAutoRegistration.class);

    public DWEAIAutoRegistration(){
        try {
            log.info("EAI Services is enabled...: " + isEAIAutoRegistrationEnabled());
            Map<String, String> env = System.getenv();
            String appImageName = MapUtils.getString(env, "APPIMAGENAME", "");
            log.info("appImageName: " + appImageName);
            // A missing variable yields the "" default, so unset and blank both return here before
            // the enable flag is checked again.
            if (StringUtils.isBlank(appImageName)){
                log.info("EAI Services don't need to registered.");
                return;
            }
            if(isEAIAutoRegistrationEnabled()){
                this.auotRegister();
            }
        } catch (Exception e) {
            log.error("Failed to register EAI Services: " + e);
        }
    }

    public void auotRegister() throws Exception{

        // request body: {"service": {"srvname": [...]}, "host": {"prod", "ver", "ip", "id", "uid"}}
        Map<String, Object> result = new HashMap<>();
        log.info("EAI Services start auto-registering...");

        // The bean is looked up by name, so the Spring context must already hold it when this
        // runs.
        DWEAIHeaderRepository eaiHeaderRepository = (DWEAIHeaderRepository) SpringContextUtils.getBean("DWEAIHeaderRepository");

        // generate request body
        result = this.getSrvRegInfo(eaiHeaderRepository.getEaiServiceIdList());

        HttpPost post = new HttpPost(getEAIRegSrvURL());
        post.addHeader("Content-Type", "application/json; charset=utf-8");
        post.addHeader("connection", "close");

        // The result map serializes to a shape like
        // {"service":{"srvname":["a","b"]},"host":{"prod":...,"ip":...}}, with keys in HashMap
        // order.
        String jsonString = DWGsonProvider.getGson().toJson(result, result.getClass());
        StringEntity stringEntity = new StringEntity(jsonString, StandardCharsets.UTF_8);
        post.setEntity(stringEntity);
        // fill in headers and map data into body

        post.setEntity(stringEntity);

        EntityUtils.toString(post.getEntity(), StandardCharsets.UTF_8);

        post.addHeader("digi-action", "reg");
        HttpClientBuilder builder = HttpClientBuilder.create();
        CloseableHttpClient httpClient = builder.build();
        HttpResponse response = httpClient.execute(post);
        // Only exactly 200 counts as success; 201 or 204 also log the body as an error. A non-200
        // reply throws nothing, so the caller cannot see the failure.
        int statusCode = response.getStatusLine().getStatusCode();

        // check response
        if(statusCode != 200){
            log.error("Something wrong in the process of eai services auto-registration...");
            log.error(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        }else {
            log.info("EAI Services have rigistered automatically.");
        }
    }

    /**
     * The list is stored under service.srvname as given; a null list is kept as a null value. The
     * host block is then added into the same map.
     */
    public Map<String, Object> getSrvRegInfo(List<String> serviceIdList) throws Exception {
        Map<String, Object> result =new HashMap<>();
        Map<String, List<String>> service = new HashMap<>();

        service.put("srvname", serviceIdList);
        result.put("service", service);
        this.attachHostInfo(result);
        return result;
    }

    /**
     * Writes into the caller's map in place under "host" and also returns the same host map.
     */
    public Map<String, String> attachHostInfo(Map<String, Object> resultMap) throws UnknownHostException {
        Map<String, String> hostInfo = this.getHostBasicInfo();
        resultMap.put("host", hostInfo);
        return hostInfo;
    }

    /**
     * prod, id and uid fall back to appId when their own properties are unset; ver has no fallback
     * argument.
     */
    public Map<String, String> getHostBasicInfo() throws UnknownHostException {
        String ip = this.getHostIP();
        String appId = DWApplicationConfigUtils.getProperty("appId");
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

    /**
     * The local address is resolved before the override is read. An UnknownHostException can
     * therefore occur even when eaiHostIp is set.
     */
    private String getHostIP() throws UnknownHostException{
        String defaultIp = InetAddress.getLocalHost().getHostAddress();
        String ip = DWApplicationConfigUtils.getProperty("eaiHostIp", defaultIp);
        return ip;
    }

    /**
     * The path is appended directly to eaiUrl with no separator added, so eaiUrl should not end
     * with a slash when the default path is used.
     */
    public String getEAIRegSrvURL(){
        String host = DWApplicationConfigUtils.getProperty("eaiUrl");
        String url = DWApplicationConfigUtils.getProperty("eaiUrlRegSrv", "/CROSS/RESTful/regSrv");
        log.info("CROSS Server Host:" + host);

        return host + url;
    }

    /**
     * Only the exact lowercase text "true" after trimming enables registration. "TRUE", "yes" or
     * an unset property all give false, because trimming null stays null and is not equal to
     * "true".
     */
    private boolean isEAIAutoRegistrationEnabled(){
        String enabled = DWApplicationConfigUtils.getProperty("eaiAutoRegistrationEnable");
        log.info("Value of eaiAutoRegistrationEnable:" + enabled);
        return StringUtils.equals("true", StringUtils.trim(enabled));
    }
}
