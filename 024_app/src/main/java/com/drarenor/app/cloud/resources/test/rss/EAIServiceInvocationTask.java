/*
 * Timer task that, on each run, reads a page of schedule records and then posts a fixed EAI
 * service request over HTTP, printing progress and results to standard output. The constructor
 * snapshots the current service token and a deep copy of the security context. Each later run,
 * which can execute on a timer thread, therefore sends the credentials of the thread that created
 * the task. The query result is used only to log its row count, and the POST target and body are
 * constant. Every exception in run is caught and printed, so one failed run does not stop later
 * ones.
 */
package com.drarenor.app.cloud.resources.test.rss;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWPaginationQueryResult;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.service.permission.DWSecurityContext;
import com.drarenor.gateway.service.permission.util.DWSecurityTokenUtil;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.entity.DWJsonEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;

public class EAIServiceInvocationTask extends TimerTask {

    private String token;
    private DWSecurityContext securityContext =  null;

    private DWDao dao;
    private DWHttpClient httpClient;

    public EAIServiceInvocationTask(DWDao dao, DWHttpClient httpClient) {
        token = DWServiceContext.getContext().getToken();
        try {
            // A clone failure is only logged; securityContext then stays null, and run omits the
            // security-token header.
            securityContext = DWSecurityContext.getSecurityContext().deepClone();
        } catch (Exception e) {
            System.out.println("EAIServiceInvocationTask deep clone security context failed!");
            e.printStackTrace();
        }
        this.httpClient = httpClient;
        this.dao = dao;
    }

    @Override
    public void run() {
        System.out.println(String.format("[%s] EAIServiceInvocationTask execute...", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss").format(new Date())));
        try {

            // Reads one page of 200 rows from dw_schedule_record, with the option's tenant setting
            // disabled.
            DWPagableQueryInfo pageableQueryInfo = new DWPagableQueryInfo("dw_schedule_record");
            pageableQueryInfo.setPageSize(200);
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);
            DWPaginationQueryResult result = dao.selectWithPage(pageableQueryInfo, option);

            // The chained getters expect a primary table in the result; a null anywhere along the
            // chain raises an exception that lands in the catch block.
            System.out.println(String.format("[%s] query schedule result, size=%s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss").format(new Date()),
                    result.getData().getTables().getPrimaryTable().getRows().size()));

            String httpHost = "https://paas.service.example";
            String serviceName = "ITestService";

            URIBuilder uriBuilder = new URIBuilder(String.format("%s/restful/service/CloudResources/%s/postEAIService", httpHost, serviceName));
            HttpPost post = new HttpPost(uriBuilder.build());
            Map<String, Object> body = new HashMap<>();
            body.put("serviceId", "falcon.test.async.001");
            body.put("failed", false);
            body.put("successReturnCodeFailed", false);

            // 创建 JsonEntity
            DWJsonEntity jsonEntity = new DWJsonEntity(body);

            post.setEntity(jsonEntity);

            Map<String, String> requestHeader = new HashMap<>();
            requestHeader.put("token",token);
            if(securityContext != null)
                requestHeader.put("security-token", DWSecurityTokenUtil.generateSecurityToken(securityContext));

            // The header supplier returns the same prebuilt map on every call.
            HttpResponse response = httpClient.execute(post,  () -> requestHeader);
            // Consuming the entity releases the response content so the connection can be reused.
            // Only the status code is read afterwards, and it is logged whatever its value.
            EntityUtils.consumeQuietly(response.getEntity());
            int statusCode = response.getStatusLine().getStatusCode();

            System.out.println(String.format("[%s] EAIServiceInvocationTask execute successful, statusCode=%s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss").format(new Date()), statusCode));

        } catch (Exception e) {
            System.out.println(String.format("[%s] EAIServiceInvocationTask execute failed!!!", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss").format(new Date())));
            e.printStackTrace();
        }
    }
}
