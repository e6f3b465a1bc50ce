/*
 * Wraps a few calls to the RabbitMQ management HTTP API: two lookups that read binding lists as
 * JSON, and PUT requests that create a vhost, a user, that user's permissions and a mirroring
 * policy. Each method builds its URL from the protocol, host and vhost fixed at construction and
 * sends the same Basic authorization header. Each method also opens and closes its own HTTP
 * client, so an instance keeps no connection state between calls. The binding, policy and
 * permission calls all act on the single vhost given to the constructor.
 */
package com.drarenor.app.serviceclient.mq;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RabbitMqRestClient {

    /**
     * Connection settings, set once by the constructor; protocol becomes the URL scheme, and host
     * may already carry a ":port" suffix added by the five-argument constructor.
     */
    private String protocol = null;
    private String host = null;
    private String vhost = null;
    private String authorization = null;

    public RabbitMqRestClient(final String protocol, final String host, final String vhost, final String basic){
        this.protocol = protocol;
        this.host = host;
        this.vhost = vhost;
        // The caller passes only the encoded credential part; the "Basic " prefix is added here so
        // every request can send the value directly as its Authorization header.
        this.authorization = String.format("Basic %s", basic);
    }

    /**
     * The management API listens on webPort of host; a blank webPort leaves host as given.
     */
    public RabbitMqRestClient(final String protocol, final String host, final String vhost, final String basic, final String webPort){
        // For example, host "mq" with webPort "15672" gives "mq:15672", while a null or
        // all-whitespace webPort keeps "mq"; a non-blank webPort is appended untrimmed.
        this(protocol, webPort == null || webPort.trim().isEmpty() ? host : host + ":" + webPort, vhost, basic);
    }

    /**
     * 使用 rest api 列出指定 queue 上的 bindings.
     * Get the bindings from queue to source exchange
     */
    public JSONArray getQueueBindings(final String queueName) throws IOException {
        JSONArray rtn = null;
        // A fresh client is used per call and closed by try-with-resources; the inner try closes
        // the response as well, including on the early return below.
        try(CloseableHttpClient httpClient = HttpClients.createDefault()) {

            try(CloseableHttpResponse response =
                        httpClient.execute(new HttpGet(String.format("%s://%s/api/queues/%s/%s/bindings", this.protocol, this.host, this.vhost, queueName)){{
                            this.addHeader("authorization", authorization);
                        }})) {

                // A non-200 status, such as for an unknown queue, yields an empty array rather
                // than an exception, so an empty result covers both "no bindings" and a failed
                // lookup.
                if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                   return new JSONArray();

                // The body is decoded as UTF-8 and parsed as a JSON array; a body that is not an
                // array makes JSONArray throw an unchecked JSONException, which the IOException
                // handler does not catch.
                final String bindingStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                rtn = new JSONArray(bindingStr);
            }
        }
        catch(final IOException ex){
            throw ex;
        }
        return rtn;
    }

    /**
     * 使用 rest api 列出指定 exchange 上的 bindings.
     * Get the bindings from exchange to sources queue
     */
    public JSONArray getExchangeBindings(final String exchangeName) throws IOException {
        JSONArray rtn = null;
        try(CloseableHttpClient httpClient = HttpClients.createDefault()) {
            try(CloseableHttpResponse response =
                        httpClient.execute(new HttpGet(String.format("%s://%s/api/exchanges/%s/%s/bindings/source", this.protocol, this.host, this.vhost, exchangeName)){{
                            this.addHeader("authorization", authorization);
                        }})) {


                // Same contract as getQueueBindings: any non-200 status gives an empty array.
                if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                    return new JSONArray();

                final String bindingStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                rtn = new JSONArray(bindingStr);
            }
        }
        catch(final IOException ex){
            throw ex;
        }
        return rtn;
    }

    /**
     * 建立使用者帳號
     * @param username
     * @param password
     * @throws IOException
     */
    public void createUser(final String username, final String password) throws IOException {
        try(CloseableHttpClient httpClient = HttpClients.createDefault()) {
            // A PUT to /api/users/{name} creates the user or replaces an existing one with this
            // password; the instance initializer builds the JSON body before execute runs.
            httpClient.execute(new HttpPut(String.format("%s://%s/api/users/%s", this.protocol, this.host, username)){{
                this.addHeader("authorization", authorization);
                final JSONObject jsonObj = new JSONObject();
                jsonObj.put("password", password);
                jsonObj.put("tags", "none");

                HttpEntity params = new StringEntity(jsonObj.toString());
                this.setEntity(params);
            }});
        }
        catch(final IOException ex){
            throw ex;
        }
    }


    /**
     * 建立 vhost
     * @throws IOException
     */
    public void createVhost() throws IOException {
        try(CloseableHttpClient httpClient = HttpClients.createDefault()) {
            httpClient.execute(new HttpPut(String.format("%s://%s/api/vhosts/%s", this.protocol, this.host, this.vhost)){{
                this.addHeader("authorization", authorization);
            }});
        }
        catch(final IOException ex){
            throw ex;
        }
    }

    /**
     * 建立 vhost ha policy
     * @throws IOException
     */
    public void addVhostPolicy() throws IOException {
        // api/policies/{vhost}/{name}
        try(CloseableHttpClient httpClient = HttpClients.createDefault()) {
            // The policy name is fixed as "ha-all", so calling this again overwrites the same
            // policy rather than adding another.
            httpClient.execute(new HttpPut(String.format("%s://%s/api/policies/%s/ha-all", this.protocol, this.host, this.vhost)){{
                this.addHeader("authorization", authorization);

                final JSONObject definitionJsonObj = new JSONObject();
                // ha-mode "all" mirrors matching queues on every cluster node, and ha-sync-mode
                // "automatic" synchronises a new mirror without a manual step.
                definitionJsonObj.put("ha-mode", "all");
                definitionJsonObj.put("ha-sync-mode", "automatic");

                final JSONObject jsonObj = new JSONObject();
                // An empty regex pattern matches every name, and apply-to "all" covers both queues
                // and exchanges, so the policy reaches everything in the vhost.
                jsonObj.put("pattern", "");
                jsonObj.put("apply-to", "all");
                jsonObj.put("definition", definitionJsonObj);

                HttpEntity params = new StringEntity(jsonObj.toString());
                this.setEntity(params);
            }});
        }
        catch(final IOException ex){
            throw ex;
        }
    }

    /**
     * 新增使用者權限
     * @param username
     * @throws IOException
     */
    public void addUserPermission(final String username) throws IOException {
        try(CloseableHttpClient httpClient = HttpClients.createDefault()) {
            // Permissions apply only within this instance's vhost; each ".*" regex matches every
            // resource name, granting full configure, write and read access.
            httpClient.execute(new HttpPut(String.format("%s://%s/api/permissions/%s/%s", this.protocol, this.host, this.vhost, username)){{
                this.addHeader("authorization", authorization);

                final JSONObject jsonObj = new JSONObject();
                jsonObj.put("configure", ".*");
                jsonObj.put("write", ".*");
                jsonObj.put("read", ".*");

                HttpEntity params = new StringEntity(jsonObj.toString());
                this.setEntity(params);
            }});
        }
        catch(final IOException ex){
            throw ex;
        }
    }
}
