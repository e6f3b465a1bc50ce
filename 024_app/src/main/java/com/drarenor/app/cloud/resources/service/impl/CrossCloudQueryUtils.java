package com.drarenor.app.cloud.resources.service.impl;

import com.drarenor.app.cloud.resources.indicator.constant.UsageArea;
import com.drarenor.app.cloud.resources.indicator.constant.UsageCloud;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.pojo.AvailableUsageAmountCrossCloudSyncParams;
import com.drarenor.app.cloud.resources.service.pojo.AvailableUsageAmountSyncParams;
import com.drarenor.app.cloud.resources.service.pojo.CrossCloudQuerySource;
import com.drarenor.app.cloud.resources.service.pojo.ICrossCloudQueryInfoProvider;
import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountPageableCrossCloudQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountPageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordCrossCloudRerunParams;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordPageableCrossCloudQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordPageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordRerunParams;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableCrossCloudQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.token.TokenService;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.entity.DWJsonEntity;
import com.drarenor.http.client.utils.DWAppUriUtils;
import com.drarenor.http.client.utils.DWRequestHeaderUtils;
import com.drarenor.http.client.utils.DWURIBuilder;
import com.drarenor.iam.UserTokenService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpPost;

/**
 * 跨雲查詢: the statistics center runs in each cloud ({@link UsageCloud}); a query naming another
 * cloud is sent to that cloud's statistics center ("crusc&lt;Cloud&gt;Url", e.g. cruscHuaweiUrl) as a
 * service call /restful/service/CloudResources/{service}/{method}, signed in with a token of the
 * operator's tenant from that cloud's IAM ("iam&lt;Cloud&gt;&lt;Area&gt;Url", e.g. iamHuaweiProdUrl; the
 * own cloud's prod area is "iamUrl"). The answer (the service result, or the gateway's standard
 * result holding it in "response") is read as the given type.
 */
public class CrossCloudQueryUtils {

    /**
     * Setting naming the cloud this statistics center runs in (aliyun, huawei, azure).
     */
    public static final String KEY_SELF_CLOUD_LOCATION = "selfCloudLocation";

    /**
     * Module every name-built call goes to, and the group used when none is given.
     */
    public static final String MODULE_NAME = "CloudResources";

    /**
     * True when the cloud is given and is not this one.
     */
    public static boolean isCrossCloudQuery(String cloud) {
        // Case-insensitive. A null or empty cloud counts as this one, so the query runs here.
        return StringUtils.isNotEmpty(cloud) && !cloud.equalsIgnoreCase(UsageDataUtils.getCurrentCloud());
    }

    /**
     * Each area of a cloud is served by the cloud's one statistics center, so only the cloud counts.
     */
    public static boolean isCrossCloudQuery(String cloud, String area) {
        return isCrossCloudQuery(cloud);
    }

    /**
     * Returns null when the query stays in this cloud; each convert below follows the same rule.
     */
    public static UsageStatsPageableCrossCloudQueryParams convert(UsageStatsPageableQueryParams params) {
        return isCrossCloudQuery(params.getCloud()) ? UsageStatsPageableCrossCloudQueryParams.convert(params) : null;
    }

    public static AvailableUsageAmountCrossCloudSyncParams convert(AvailableUsageAmountSyncParams params) {
        return isCrossCloudQuery(params.getCloud()) ? AvailableUsageAmountCrossCloudSyncParams.convert(params) : null;
    }

    public static ScheduleRecordPageableCrossCloudQueryParams convert(ScheduleRecordPageableQueryParams params) {
        return isCrossCloudQuery(params.getCloud()) ? ScheduleRecordPageableCrossCloudQueryParams.convert(params) : null;
    }

    public static ScheduleRecordCrossCloudRerunParams convert(ScheduleRecordRerunParams params) {
        return isCrossCloudQuery(params.getCloud()) ? ScheduleRecordCrossCloudRerunParams.convert(params) : null;
    }

    public static ISVUsageAmountPageableCrossCloudQueryParams convert(ISVUsageAmountPageableQueryParams params) {
        return isCrossCloudQuery(params.getCloud()) ? ISVUsageAmountPageableCrossCloudQueryParams.convert(params) : null;
    }

    /**
     * A call that another cloud made: its token is checked with this cloud's IAM, becomes the
     * profile of the call, and must be the operator's.
     */
    public static void verifyIdentity() throws Exception {
        // Verification must come first, because the authority check reads the profile that
        // verifying the token sets up.
        TokenService tokenService = SpringContextUtils.getBean(TokenService.class);
        tokenService.verifyIamToken(DWServiceContext.getContext().getToken());
        AuthorizationUtils.checkDrarenorUserAuthority();
    }

    /**
     * Calls method "{httpMethod}{resourceNames[1]}" of service "I{resourceNames[0]}Service" in the
     * given cloud, e.g. ("OMUsageStatsListQuery", "InCurrentCloud") and "get":
     * IOMUsageStatsListQueryService/getInCurrentCloud.
     */
    public static <T> T invokeOtherCloudCRUSCService(String cloud, String[] resourceNames, Map<String, Object> invokeParams,
            Type type, String httpMethod) throws Exception {
        // With one name, the method is httpMethod alone, e.g. {"OMScheduleCrossCloud"} with "get"
        // gives IOMScheduleCrossCloudService/get. An empty array throws
        // ArrayIndexOutOfBoundsException.
        String serviceName = String.format("I%sService", resourceNames[0]);
        String methodName = httpMethod + (resourceNames.length > 1 ? resourceNames[1] : "");
        return CrossCloudQueryUtils.<T>invoke(cloud, MODULE_NAME, serviceName + "/" + methodName, invokeParams, type);
    }

    /**
     * Calls the service path given in full ({service}, {method}) in the module of the given cloud.
     */
    public static <T> T invokeOtherCloudCRUSCService(String cloud, String groupName, String[] resourceNames,
            Map<String, Object> invokeParams, Type type, String httpMethod) throws Exception {
        // A null groupName falls back to MODULE_NAME. Names are joined as given, e.g.
        // {"IOMScheduleCrossCloudService", "getRecordList"} gives
        // IOMScheduleCrossCloudService/getRecordList.
        return CrossCloudQueryUtils.<T>invoke(cloud, groupName == null ? MODULE_NAME : groupName, String.join("/", resourceNames), invokeParams, type);
    }

    /**
     * As the call above, for params that name the cloud: the cloud is taken off the params (the
     * other cloud answers for itself) and the params are marked as coming from this cloud.
     */
    public static <T> T invokeOtherCloudCRUSCService(ICrossCloudQueryInfoProvider params, String[] resourceNames,
            Map<String, Object> invokeParams, Type type, String httpMethod) throws Exception {
        // clearCloud hands back the cloud before removing it. With the cloud gone,
        // isCrossCloudQuery is false on the receiving side, so the query runs there instead of
        // being sent on.
        String cloud = params.clearCloud();
        CrossCloudQuerySource source = params.getSource();
        // The source records this cloud, the caller's token and this cloud's IAM URI for the
        // receiving side.
        source.markInvoked();
        source.setCloud(UsageDataUtils.getCurrentCloud());
        source.setToken(DWServiceContext.getContext().getToken());
        source.setSourceIamUrl(DWAppUriUtils.getIAMUri());
        return CrossCloudQueryUtils.<T>invokeOtherCloudCRUSCService(cloud, resourceNames, invokeParams, type, httpMethod);
    }

    /**
     * Headers for calling into a cloud and area (this cloud, prod area when null) as the operator's
     * tenant: this app's token and a token that cloud's IAM issues.
     */
    public static Map<String, String> getOtherCloudToken(DWHttpClient httpClient, String cloud, String area) {
        // Resolved outside the try so the error message can name it.
        String iamName = getIamName(cloud, area);
        try {
            HttpPost post = new HttpPost(DWURIBuilder.create(iamName, UserTokenService.API_PATH_INTEGRATION_TOKEN).build());
            // The token is requested for one fixed tenant, the operator's, whatever tenant the
            // caller belongs to.
            post.setEntity(new DWJsonEntity(Collections.singletonMap("tenantId", AuthorizationUtils.DRARENOR_TENANT_ID)));
            Map<String, String> iamHeaders = DWRequestHeaderUtils.getIamApiRequiredHeaders();
            String answer = httpClient.execute(post, String.class, () -> iamHeaders);
            // Expects a JSON object with a string "token"; any other answer throws and is wrapped
            // below.
            String token = JsonParser.parseString(answer).getAsJsonObject().get("token").getAsString();

            Map<String, String> headers = DWRequestHeaderUtils.getDapApiRequiredHeaders();
            // The same IAM token fills both token headers.
            headers.put(DWRequestHeaderUtils.HEADER_TOKEN, token);
            headers.put(DWRequestHeaderUtils.HEADER_USER_TOKEN, token);
            return headers;
        } catch (Exception e) {
            // Every failure, checked or not, surfaces as an unchecked DWRuntimeException naming
            // the IAM setting, cloud and area.
            throw new DWRuntimeException(String.format("Getting a token from %s (cloud=%s, area=%s) failed: %s", iamName, cloud, area, e.getMessage()), e);
        }
    }

    public static Map<String, String> getOtherCloudToken(DWHttpClient httpClient, String cloud) {
        return getOtherCloudToken(httpClient, cloud, null);
    }

    private static String getIamName(String cloud, String area) {
        // Example: huawei seen from another cloud with no area gives "iamHuaweiProd", while this
        // cloud with no area gives "iam".
        String targetCloud = StringUtils.isEmpty(cloud) ? UsageDataUtils.getCurrentCloud() : cloud;
        String targetArea = StringUtils.isEmpty(area) ? UsageArea.PROD : area;
        if (!isCrossCloudQuery(targetCloud) && UsageArea.PROD.equalsIgnoreCase(targetArea)) {
            return "iam";
        }
        return "iam" + UsageCloud.capitalize(targetCloud) + UsageCloud.capitalize(targetArea);
    }

    private static <T> T invoke(String cloud, String groupName, String servicePath, Map<String, Object> invokeParams, Type type) throws Exception {
        DWHttpClient httpClient = SpringContextUtils.getBean("dw-httpclient");
        Gson gson = DWGsonProvider.getGson();
        // The host setting is "crusc" plus the capitalized cloud, e.g. huawei gives cruscHuawei.
        HttpPost post = new HttpPost(DWURIBuilder.create("crusc" + UsageCloud.capitalize(cloud),
                String.format("/restful/service/%s/%s", groupName, servicePath)).build());
        post.setEntity(new DWJsonEntity(gson.toJson(invokeParams)));
        // A new IAM token is fetched on every call, always for the target cloud's prod area.
        Map<String, String> headers = getOtherCloudToken(httpClient, cloud);
        String answer = httpClient.execute(post, String.class, () -> headers);

        JsonElement result = JsonParser.parseString(answer);
        if (result.isJsonObject()) {
            JsonObject resultObject = result.getAsJsonObject();
            // Only an object holding both "response" and "status" is unwrapped; anything else,
            // such as a bare service result, is read as is.
            if (resultObject.has("response") && resultObject.has("status")) {
                result = resultObject.get("response");
            }
        }
        return gson.fromJson(result, type);
    }
}
