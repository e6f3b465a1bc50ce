/*
 * Caches app and tenant metadata fetched from the IAM service, and app-to-product mappings fetched
 * from the GMC service. Each lookup checks an in-memory map first and makes a remote call only on
 * a miss. Failed or empty lookups are stored as placeholder objects and their ids are recorded in
 * two not-found sets. updateAppInfo is the only method that evicts entries: it drops one app and
 * every tenant entry tied to it, so the next read queries again. Calls to IAM carry an integration
 * token chosen by getIntegrationToken, based on whether the tenant is the one in the current
 * service context.
 */
package com.drarenor.app.cloud.resources.component;

import com.drarenor.app.cloud.resources.indicator.collector.IAMCollectorHttpHeaderSupplier;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.entity.DWJsonEntity;
import com.drarenor.http.client.exception.DWHttpFailedException;
import com.drarenor.http.client.utils.DWRequestHeaderUtils;
import com.drarenor.http.client.utils.DWURIBuilder;
import com.drarenor.iam.UserTokenService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The methods that read or clear the app and tenant caches are synchronized on this bean. A cache
 * miss therefore makes its remote call while holding the lock, and other lookups wait for it. The
 * platform queries, getAppIdByProductType and getProductType take no lock.
 */
public class ISVInfoProvider {
    private static Log log = LogFactory.getLog(ISVInfoProvider.class);
    /**
     * 租戶與App id的對應表
     */
    private HashMap<String, Set<String>> tenantAppIdList = new HashMap<>();
    /**
     * App id與App Info的對應表
     */
    private Map<String, APPInfo> appInfoList = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * 租戶id與租戶Info的對應表
     */
    private Map<String, TenantInfo> tenantInfoHashMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Holds app ids for which queryAppInfo returned a placeholder, whatever the reason. Unlike the
     * app cache, this is a case-sensitive HashSet, and updateAppInfo removes an id before
     * reloading it.
     */
    private Set<String> appIdCanNotFindInfoList = new HashSet<>();
    /**
     * Holds tenant ids whose info query failed or did not return them. Filled by queryTenantInfo
     * and fillTenantInfoIfNotPresent, and cleared per tenant by updateAppInfo.
     */
    private Set<String> tenantIdCanNotFindNameList = new HashSet<>();
    /**
     * Null means not loaded yet, and getProductType loads it on first use. Once it is assigned,
     * even to an empty map, only an explicit getAppIdByProductType call replaces it.
     */
    private Map<String, ProductType> app2ProductTypeMap = null;
    @Autowired
    private DWHttpClient httpClient;
    /**
     * Used to fetch an integration token for a tenant when no usable token is in the current
     * service context.
     */
    @Autowired
    @Qualifier("dwUserTokenService")
    private UserTokenService userTokenService;
    /**
     * Supplies the request headers only for the GMC product-type query.
     */
    @Autowired
    IAMCollectorHttpHeaderSupplier iamCollectorHttpHeaderSupplier;


    /**
     * Returns the live set, so callers see later additions and removals and can change it
     * directly.
     */
    public Set<String> getAppIdCanNotFindInfoList() {
        return appIdCanNotFindInfoList;
    }

    public Set<String> getTenantIdCanNotFindNameList() {
        return tenantIdCanNotFindNameList;
    }

    /**
     * Gives code outside Spring injection the same singleton bean, so every caller shares one set
     * of caches.
     */
    public static ISVInfoProvider getInstance() {
        return SpringContextUtils.getContext().getBean(ISVInfoProvider.class);
    }

    // 取得租戶底下的APP id清單
    public synchronized Set<String> getAppIdList(String tenantId) throws Exception {
        // Results are cached per tenant with no expiry, until updateAppInfo clears that
        // tenant's entry. A failed query throws and is not cached.
        if (tenantAppIdList.containsKey(tenantId)) {
            return tenantAppIdList.get(tenantId);
        } else {
            // A null tenant id makes the query return null, and that null is cached under the null
            // key, so later calls return null without querying.
            Set<String> appIdList = queryTenantAppIdList(tenantId);
            tenantAppIdList.put(tenantId, appIdList);
            return appIdList;
        }
    }

    /**
     * 获取 企業管理機構依據platformId 關聯產品 (APP)列表
     *
     * @param platformId 企業管理機構id
     * @return APP id 集合
     * @throws Exception
     */
    @SuppressWarnings({"unchecked"})
    public Set<String> getAppIdListByPlatformIdFromIAM(String platformId) throws Exception {
        // Only a null id yields an empty set; a platform that IAM reports with no apps throws
        // below instead.
        if (platformId == null) {
            return Collections.emptySet();
        }
        try {
            log.info(String.format("ISVInfoProvider, Start to query (platformId=%s) Related APP ID list From IAM ...", platformId));
            URI uri = DWURIBuilder.create("iam", "/api/iam/v2/sys/platform/all").build();
            HttpPost httpPost = new HttpPost(uri);
            Map<String, Object> body = new HashMap<>();
            body.put("id", platformId);
            httpPost.setEntity(new DWJsonEntity(body));

            Map<String, String> headers = DWRequestHeaderUtils.getIamApiRequiredHeaders();
            // The token belongs to the current context tenant, not to platformId, which only
            // travels in the request body.
            String integrationToken = AuthorizationUtils.getIntegrationToken(userTokenService, AuthorizationUtils.getCurrentTenantId());
            headers.put("digi-middleware-auth-user", integrationToken);

            String responseBody = httpClient.execute(httpPost, String.class, () -> headers);
            Gson gson = DWGsonProvider.getGson();
            final HashMap<String, Object> isvQueryResult = (HashMap<String, Object>) gson.fromJson(responseBody, HashMap.class);
            // If the response has no "success" field, unboxing the null throws a
            // NullPointerException, which the generic catch logs and rethrows.
            if (!(boolean) isvQueryResult.get("success")) {
                throw new RuntimeException("Query Related App ID List failed! responseBody = " + responseBody);
            }

            List<Map<String, Object>> dataList = (List<Map<String, Object>>) isvQueryResult.get("data");
            if (dataList == null || dataList.size() == 0) {
                throw new DWRuntimeException(String.format("NO Related APP ID list, body=%s", responseBody));
            }

            // App ids come from each item's "id" field. Duplicates collapse in the set, and an
            // item with no id adds a null element.
            Set<String> appIdList = dataList.stream().map(i -> (String) i.get("id")).collect(Collectors.toSet());
            log.info(String.format("ISVInfoProvider, (platformId=%s) Related APP ID list = %s", platformId, appIdList));
            return appIdList;
        } catch (DWHttpFailedException e) {
            String message = String.format("Query Related App ID List failed!, responseBody = %s", e.getEntity(String.class));
            log.warn(message, e);
            throw e;
        } catch (Exception e) {
            log.warn("Query Related App ID List unexpected failed!" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 获取 企業管理機構依據platformId 關聯產品 (APP)列表
     *
     * @param platformId 企業管理機構id
     * @return APP id 集合
     * @throws Exception
     */
    @SuppressWarnings({"unchecked"})
    public Set<String> getAppIdListByPlatformIdFromGMC(String platformId) throws Exception {
        if (platformId == null) {
            return Collections.emptySet();
        }
        try {
            log.info(String.format("ISVInfoProvider, Start to query (platformId=%s) Related APP ID list From GMC  ...", platformId));
            // Asks for page 1 with a page size of 99999 so that one request returns the whole
            // list. The platform filter is sent as a JSON text in the "params" query parameter.
            URI uri = DWURIBuilder.create("gmc", "/api/cloudgoods/list/without/datapolicy")
                    .addParameter("pageNum", 1)
                    .addParameter("pageSize", 99999)
                    .addParameter("params", "{ \"platformCode\" : \"" + platformId+ "\"}")
                    .build();

            HttpGet httpGet = new HttpGet(uri);

            // No integration token is added here, unlike the IAM calls; only the base required
            // headers are sent.
            String responseBody = httpClient.execute(httpGet, String.class, DWRequestHeaderUtils::getIamApiRequiredHeaders);
            final HashMap<String, Object> result = (HashMap<String, Object>) DWGsonProvider.getGson().fromJson(responseBody, HashMap.class);
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) result.get("list");
            if (dataList == null || dataList.size() == 0) {
                throw new DWRuntimeException(String.format("NO Related APP ID list, body=%s", responseBody));
            }

            // In GMC results the app id is the item's "code" field rather than "id".
            Set<String> appIdList = dataList.stream().map(i -> (String) i.get("code")).collect(Collectors.toSet());
            log.info(String.format("ISVInfoProvider, (platformId=%s) Related APP ID list = %s", platformId, appIdList));
            return appIdList;
        } catch (DWHttpFailedException e) {
            String message = String.format("Query Related App ID List failed!, responseBody = %s", e.getEntity(String.class));
            log.warn(message, e);
            throw e;
        } catch (Exception e) {
            log.warn("Query Related App ID List unexpected failed!" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 从GMC获取APP id与商品类别的对应表
     *
     * @throws Exception 失敗的原因
     */
    @SuppressWarnings({"unchecked"})
    public void getAppIdByProductType() throws Exception {
        try {
            log.info("Start to query ProductType Related APP ID list From GMC  ...");
            URI uri = DWURIBuilder.create("gmc", "/api/cloudgoods/simple/all")
                    .addParameter("categoryId", "app")
                    .addParameter("onSaleStatus", "1")
                    .build();

            HttpGet httpGet = new HttpGet(uri);

            String responseBody = httpClient.execute(httpGet, String.class, iamCollectorHttpHeaderSupplier::getRequiredHeaders);
            final HashMap<String, Object> isvQueryResult = (HashMap<String, Object>) DWGsonProvider.getGson().fromJson(responseBody, HashMap.class);
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) isvQueryResult.get("data");
            // An empty result still assigns an empty map, so getProductType treats the data as
            // loaded and returns null for every app without querying again.
            if (dataList == null || dataList.size() == 0) {
                log.warn(String.format("NO Related APP ID list, body=%s", responseBody));
                app2ProductTypeMap = new HashMap<>();
                return;
            }

            // Collectors.toMap throws IllegalStateException when two items share a code. The
            // generic catch then rethrows, and the field keeps its previous value (null on the
            // first load, so getProductType will retry).
            app2ProductTypeMap = dataList.stream().collect(Collectors.toMap(item -> (String) item.get("code"),
                    (Map<String, Object> item) -> new ProductType(item.get("productCode"), item.get("productName"))));
            log.info(String.format("ProductType Related APP ID list = [%s]", app2ProductTypeMap));
        } catch (DWHttpFailedException e) {
            String message = String.format("Query Related App ID List failed!, responseBody = %s", e.getEntity(String.class));
            log.warn(message, e);
            throw e;
        } catch (Exception e) {
            log.warn("Query Related App ID List unexpected failed!" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 更新 appInfoList，完全是 APP id為key index。
     */
    public synchronized AppInfoUpdateStatus updateAppInfo(String appId) throws Exception {
        // Records the cached info from before the reload and the info after it, so callers can
        // compare them.
        AppInfoUpdateStatus status = new AppInfoUpdateStatus(appId);
        // Clears the not-found marker so that the reload below records a fresh outcome.
        appIdCanNotFindInfoList.remove(appId);
        status.oldInfo = appInfoList.remove(appId);
        // oldInfo is null when the app was never cached; in that case only the new tenant's
        // entries are cleared below.
        if (status.oldInfo != null) {
            String oldTenantId = status.oldInfo.getTenantId();
            tenantAppIdList.remove(oldTenantId);
            tenantInfoHashMap.remove(oldTenantId);
            tenantIdCanNotFindNameList.remove(oldTenantId);
        }
        // need force reload current info
        status.newInfo = getAppInfo(appId);
        //因為多APP版, APP/Tenant id 是1 to n, 所以只有直接去掉.
        String newTenantId = status.newInfo.getTenantId();
        // Whole tenant entries are dropped because one tenant owns many apps. For example, if app
        // A was cached under tenant T1 and IAM now reports T2, the steps above clear T1's app
        // list, name and not-found mark, the reload fetches A, and these lines clear the same for
        // T2. Both tenants are then queried again on next access. If the reload throws, A stays
        // evicted, and the next getAppInfo queries it again.
        tenantAppIdList.remove(newTenantId);
        tenantInfoHashMap.remove(newTenantId);
        tenantIdCanNotFindNameList.remove(newTenantId);
        return status;
    }

    /**
     * Resolves each id through the synchronized single-id overload, one remote call per uncached
     * id. The whole loop holds no lock, so other threads may update the cache between ids. An
     * empty set gives an empty map.
     */
    public Map<String, String> getAppName(Set<String> appIdList) throws Exception {
        Map<String, String> result = new HashMap<>();
        for (String appId : appIdList) {
            result.put(appId, getAppName(appId));
        }
        return result;
    }

    /**
     * A null or empty id gets a fresh placeholder that is not cached. Otherwise the lookup ignores
     * case, so "AppX" and "appx" share one entry. Placeholders returned by queryAppInfo are cached
     * like real info, so a missing app is not queried again until updateAppInfo evicts it. If
     * queryAppInfo throws, nothing is stored.
     */
    public synchronized APPInfo getAppInfo(String appId) throws Exception {
        if (appId == null || appId.isEmpty()) {
            return new NoAPPInfo(appId);
        }
        APPInfo appInfo = appInfoList.get(appId);
        if (appInfo == null) {
            appInfo = queryAppInfo(appId);
            appInfoList.put(appId, appInfo);
        }
        return appInfo;
    }

    /**
     * For an app that could not be found, this returns whatever the cached NoAPPInfo reports as
     * its name.
     */
    public synchronized String getAppName(String appId) throws Exception {
        APPInfo appInfo = getAppInfo(appId);
        return appInfo.getCurrentName();
    }

    /**
     * 從IAM獲取app資訊.
     *
     * @param appId
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private APPInfo queryAppInfo(String appId) throws Exception {
        String appName = appId;
        Gson gson = DWGsonProvider.getGson();
        try {
            log.info(String.format("ISVInfoProvider, Start to query APP(id=%s) info ...", appId));
            // URLEncoder uses form encoding, which turns a space into "+"; a path segment needs
            // "%20". For example, "my app" becomes "my+app" and then "my%20app".
            String urlAppId = URLEncoder.encode(appId, "UTF-8").replaceAll("\\+", "%20");
            String servicePath = String.format("/api/iam/v2/dev/app/id/%s", urlAppId);
            URI uri = DWURIBuilder.create("iam", servicePath).build();
            HttpGet httpGet = new HttpGet(uri);

            // Logs only whether a token is present, masking its value.
            log.info("當前 token 為: " + (DWServiceContext.getContext().getToken() != null ? "******" : null));
            log.info("當前 profile 為: " + DWServiceContext.getContext().getProfile());

            // The token is chosen for the current context tenant, because the app id alone does
            // not pick a tenant.
            Map<String, String> iamHeaders = getIAMRequestHeader(AuthorizationUtils.getCurrentTenantId(), "queryAppInfo");
            log.info("使用的 Header 為: " + iamHeaders.keySet());

            String responseBody = httpClient.execute(httpGet, String.class, () -> iamHeaders);

            // An anonymous TypeToken subclass keeps the generic argument, so Gson can build
            // APPInfo inside the wrapper despite type erasure.
            java.lang.reflect.Type resultType = new TypeToken<CommonIAMResult<APPInfo>>() {
            }.getType();
            CommonIAMResult<APPInfo> result = gson.fromJson(responseBody, resultType);

            APPInfo data = result.getData();
            // There are three outcomes: no data, a matching id, or a different id. Both
            // non-matching cases record the id as not found and return a placeholder instead of
            // throwing.
            if (data == null) {
                appIdCanNotFindInfoList.add(appId);
                log.warn(String.format("ISVInfoProvider, APP(Id=%s) info is not exist!", appId));
                return NoAPPInfo.create(appId);
            } else if (appId.equalsIgnoreCase(data.getId())) {
                log.info(String.format("ISVInfoProvider, APP(Id=%s) info found!", appId, appName));
                return data;
            } else {
                appIdCanNotFindInfoList.add(appId);
                log.warn(String.format("ISVInfoProvider, APP(Id=%s) info's id(%s) is not mapping!", appId, data.getId()));
                return NoAPPInfo.create(appId);
            }
        } catch (DWHttpFailedException e) {
            // Every HTTP failure status leads to a placeholder and a not-found record; the
            // branches differ only in what they log. The 500 branch tries to log just the server's
            // message field.
            if (e.getStatusCode() == 500) {
                appIdCanNotFindInfoList.add(appId);
                String response = e.getEntity(String.class);
                try {
                    // The error body may not be JSON. A parse failure falls through to the inner
                    // catch, which logs the raw body instead.
                    final Map<String, Object> responseMap = (Map<String, Object>) gson.fromJson(response, Map.class);
                    String message = (String) responseMap.get("message");
                    if (message != null && !message.isEmpty()) {
                        log.warn(String.format("ISVInfoProvider, APP(Id=%s) info exception! response body = %s", appId, message));

                    } else {
                        log.warn(String.format("ISVInfoProvider, APP(Id=%s) info exception! response message = %s", appId, response));
                    }
                } catch (Exception innerEx) {
                    log.warn(String.format("ISVInfoProvider, APP(Id=%s) info exception! response body = %s", appId, response));
                }

                return NoAPPInfo.create(appId);
            } else if (e.getStatusCode() == 400) {
                appIdCanNotFindInfoList.add(appId);
                String response = e.getEntity(String.class);
                log.warn(String.format("ISVInfoProvider, APP(Id=%s) info exception! response body = %s", appId, response));
                return NoAPPInfo.create(appId);
            } else {
                appIdCanNotFindInfoList.add(appId);
                String response = e.getEntity(String.class);
                log.warn(String.format("ISVInfoProvider, APP(Id=%s) info unexpected exception! response body = %s", appId, response));
                return NoAPPInfo.create(appId);
            }
        } catch (Exception e) {
            // Failures other than HTTP errors, such as token lookup or response parsing, are
            // wrapped and thrown. The id is not added to the not-found set, and getAppInfo caches
            // nothing.
            throw new DWRuntimeException("Query APP info failed!", e);
        }
    }

    /**
     * 獲得租戶資訊
     *
     * @param tenantId 租戶ID.
     * @return 租戶資訊
     */
    public TenantInfo getTenantInfo(String tenantId) {
        // A null id becomes "" because the case-insensitive TreeMap cache cannot compare a null
        // key. The single-element result is then read back with the same key.
        if (tenantId == null) {
            tenantId = "";
        }
        return getTenantInfo(Collections.singleton(tenantId)).get(tenantId);
    }

    /**
     * 獲得多個租戶資訊
     *
     * @param tenantIdList 租戶ID列表.
     * @return 租戶id與租戶資訊的映射表
     */
    public synchronized Map<String, TenantInfo> getTenantInfo(Set<String> tenantIdList) {
        // Cached entries are copied straight into the result; ids with no cached entry are
        // gathered to be queried together.
        Map<String, TenantInfo> result = new HashMap<>();
        Set<String> queryList = new HashSet<>();
        for (String tenantId : tenantIdList) {
            if (tenantId == null) {
                tenantId = "";
            }
            // The cache lookup ignores case, so "T1" and "t1" hit the same entry, although the
            // result map keeps each id exactly as the caller passed it.
            TenantInfo tenantInfo = tenantInfoHashMap.get(tenantId);
            if (tenantInfo == null) {
                queryList.add(tenantId);
            } else {
                result.put(tenantId, tenantInfoHashMap.get(tenantId));
            }
        }
        // Only the misses are sent, in one batch. Because every queried id gets an entry (real or
        // placeholder), the loop then fills the result for all requested ids from the cache.
        // Placeholders stay cached until updateAppInfo clears them.
        if (queryList.size() > 0) {
            tenantInfoHashMap.putAll(queryTenantInfo(queryList));
            for (String tenantId : tenantIdList) {
                if (tenantId == null) {
                    tenantId = "";
                }
                result.put(tenantId, tenantInfoHashMap.get(tenantId));
            }
        }
        return result;
    }



    /**
     * 根據tenantId取得 Tenant 租戶資訊
     *
     * @param tenantIdList
     * @return
     */
    @SuppressWarnings("unchecked")
    private Map<String, TenantInfo> queryTenantInfo(Set<String> tenantIdList) {
        // success is set only after the response has been fully mapped, so any exception on the
        // way leads to the fallback below.
        Map<String, TenantInfo> result = new HashMap<>();
        boolean success = false;
        try {
            log.info(String.format("ISVInfoProvider, Start to query Tenant(%s) name ...", tenantIdList));
            HttpPost httpPost = new HttpPost(DWURIBuilder.create("iam", "/api/iam/v2/tenant/simples").build());
            // The request body is the JSON array of requested tenant ids.
            httpPost.setEntity(new DWJsonEntity(tenantIdList));
            Map<String, String> iamHeaders = getIAMRequestHeader(AuthorizationUtils.getCurrentTenantId(), "queryTenantInfo");
            String responseBody = httpClient.execute(httpPost, String.class, () -> iamHeaders);
            Gson gson = DWGsonProvider.getGson();
            Type queryTenantResultType = new TypeToken<List<TenantInfo>>() {
            }.getType();
            List<TenantInfo> tenantQueryResult = gson.fromJson(responseBody, queryTenantResultType);

            // Gson returns null for an empty body, so that case marks every requested id as not
            // found and gives each a placeholder.
            if (tenantQueryResult == null) {
                tenantIdCanNotFindNameList.addAll(tenantIdList);
                result = logFailedAndCreateFailedTenantInfoResult("body has no any items", responseBody, tenantIdList);
            } else {
                // Entries are keyed by the id the server returns, in its own case. If the server
                // returns the same id twice, toMap throws, and the fallback below replaces every
                // requested entry with a placeholder.
                result = tenantQueryResult.stream().collect(Collectors.toMap(t -> t.getId(), tenantInfo -> tenantInfo));
                fillTenantInfoIfNotPresent(result, tenantIdList);
            }
            success = true;
        } catch (DWHttpFailedException e) {
            log.error(String.format("Query ISV Info failed!, responseBody = %s", e.getEntity(String.class)));
        } catch (Exception e) {
            log.error("Query ISV Info failed!", e);
        }
        // On failure every requested id is overwritten with an unknown-tenant placeholder, so the
        // caller always gets an entry per id.
        if (!success) {
            tenantIdCanNotFindNameList.addAll(tenantIdList);
            for (String tenantId : tenantIdList) {
                result.put(tenantId, createUnknownTenantInfo(tenantId));
            }
        }
        return result;
    }

    /**
     * 獲得租戶下的應用程式
     *
     * @param tenantId 租戶ID.
     * @return 獲得應用的ID.
     * @throws Exception 失敗的原因.
     */
    @SuppressWarnings({"unchecked"})
    private Set<String> queryTenantAppIdList(String tenantId) throws Exception {
        // A null tenant returns null rather than an empty set, and getAppIdList caches that null.
        if (tenantId == null) {
            return null;
        }
        try {
            log.info(String.format("ISVInfoProvider, Start to query ISV(tenantId=%s) APP ID list ...", tenantId));
            // The endpoint serves the tenant identified by the token, so tenantId takes effect
            // only through the header built below. The page size of 9999 is meant to fetch the
            // list in one page.
            URI uri = DWURIBuilder.create("iam", "/api/iam/v2/dev/current/tenant/apps")
                    .addParameter("pageNum", 1)
                    .addParameter("pageSize", 9999)
                    .build();
            HttpPost httpPost = new HttpPost(uri);
            Map<String, Object> body = new HashMap<>();
            body.put("source", "all");
            httpPost.setEntity(new DWJsonEntity(body));
            Map<String, String> iamHeaders = getIAMRequestHeader(tenantId, "queryTenantAppIdList");
            String responseBody = httpClient.execute(httpPost, String.class, () -> iamHeaders);

            // TODO: 此作法不嚴謹
            Gson gson = DWGsonProvider.getGson();
            final HashMap<String, Object> isvQueryResult = (HashMap<String, Object>) gson.fromJson(responseBody, HashMap.class);
            // data.list 是應用列表 就不同於  模版 data
            Object data = isvQueryResult.get("data");
            // A missing "data" or "data.list" throws, while a present but empty list yields an
            // empty set.
            if (data == null) {
                throw new DWRuntimeException(String.format("Query ISV App ID List failed!, data is missing, body=%s", responseBody));
            }
            Map<String, Object> dataMap = (Map<String, Object>) data;
            Object listObject = dataMap.get("list");
            if (listObject == null) {
                throw new DWRuntimeException(String.format("Query ISV App ID List failed!, data.list is missing, body=%s", responseBody));
            }
            List<Map<String, Object>> appInfoList = (List<Map<String, Object>>) listObject;
            Set<String> appIdList = appInfoList.stream().map(i -> (String) i.get("id")).collect(Collectors.toSet());
            log.info(String.format("ISVInfoProvider, ISV(tenantId=%s) APP ID list = %s", tenantId, appIdList));
            return appIdList;
        } catch (DWHttpFailedException e) {
            String message = String.format("Query ISV App ID List failed!, responseBody = %s", e.getEntity(String.class));
            log.warn(message, e);
            throw e;
        } catch (Exception e) {
            log.warn("Query ISV App ID List unexpected failed!" + e.getMessage(), e);
            // Errors are logged and rethrown, so callers can tell a failed query from a tenant
            // that has no apps.
            throw e;
        }
    }

    /**
     * Another tenant always gets a freshly fetched integration token. The current tenant (compared
     * ignoring case) reuses the context token and fetches only when the context has none. If no
     * token results, the method throws. tenantId must not be null, since equalsIgnoreCase is
     * called on it.
     */
    private String getIntegrationToken(String tenantId, String caller) throws Exception {
        String integrationToken;
        if (!tenantId.equalsIgnoreCase(AuthorizationUtils.getCurrentTenantId())) {
            // 传入租戶ID是給iam用的，不是新创建的租戶ID.
            integrationToken = AuthorizationUtils.getIntegrationToken(userTokenService, tenantId);
        } else {
            integrationToken = DWServiceContext.getContext().getToken();
            if (integrationToken == null) {
                // 傳入租戶ID是給iam用的，不是新创建的租戶ID.
                integrationToken = AuthorizationUtils.getIntegrationToken(userTokenService, tenantId);
            }
        }
        if (integrationToken == null) {
            throw new DWRuntimeException(String.format("ISVInfoProvider.%s failed! no token to query!", caller));
        }
        return integrationToken;
    }

    /**
     * Logs the reason and the raw body, then gives each requested id a placeholder.
     */
    private Map<String, TenantInfo> logFailedAndCreateFailedTenantInfoResult(String message, String responseBody, Set<String> tenantIdList) {
        log.error(String.format("Query Tenant Info failed[%s]! responseBody = %s", message, responseBody));
        Map<String, TenantInfo> failedResult = createFailedTenantInfoResult(tenantIdList);
        return failedResult;
    }

    private Map<String, TenantInfo> createFailedTenantInfoResult(Set<String> tenantIdLIst) {
        Map<String, TenantInfo> result = new HashMap<>();
        for (String tenantId : tenantIdLIst) {
            result.put(tenantId, createUnknownTenantInfo(tenantId));
        }
        return result;
    }

    /**
     * The placeholder carries only the id, so callers can still key on it.
     */
    private TenantInfo createUnknownTenantInfo(String tenantId) {
        NoTenantInfo tenantInfo = new NoTenantInfo();
        tenantInfo.setId(tenantId);
        return tenantInfo;
    }

    /**
     * The presence check is exact-case against the server-keyed map. A tenant returned in a
     * different case than requested counts as missing and gets a placeholder under the requested
     * id. The method changes both the passed map and the not-found set.
     */
    private void fillTenantInfoIfNotPresent(Map<String, TenantInfo> tenantInfoMap, Set<String> tenantIdList) {
        List<String> notPresentList = new ArrayList<>();
        for (String tenantId : tenantIdList) {
            if (!tenantInfoMap.containsKey(tenantId)) {
                notPresentList.add(tenantId);
                tenantInfoMap.put(tenantId, createUnknownTenantInfo(tenantId));

            }
        }
        tenantIdCanNotFindNameList.addAll(notPresentList);
        log.warn(String.format("ISVInfoProvider, these Tenant(%s) has no info!", notPresentList));
    }

    /**
     * 根據来源的租戶ID生成需要租戶ID的 request header
     *
     * @param tenantId 来源的租戶ID
     * @param caller   傳入的調用者，只是為了異常訊息有更多的資訊
     * @return
     * @throws Exception
     */
    private Map<String, String> getIAMRequestHeader(String tenantId, String caller) throws Exception {
        // Starts from the base IAM headers and adds the auth-user token header for the given
        // tenant; token lookup failures propagate to the caller.
        Map<String, String> iamHeaders = DWRequestHeaderUtils.getIamApiRequiredHeaders();
        updateRequestHeaderToken(tenantId, iamHeaders, caller);
        return iamHeaders;
    }


    private void updateRequestHeaderToken(String tenantId, Map<String, String> iamHeaders, String caller) throws Exception {
        String integrationToken = getIntegrationToken(tenantId, caller);
        iamHeaders.put("digi-middleware-auth-user", integrationToken);
    }

    /**
     * 根據appID取得商品類別,商品的 產品名稱 跟 商品code可由此取得
     *
     * @param appId
     * @return
     */
    public ProductType getProductType(String appId) {
        // A null app id returns null without triggering a load.
        if (appId == null) {
            return null;
        }
        // The first call loads the whole mapping. If loading fails, this returns null and leaves
        // the field null, so the next call tries again.
        if (app2ProductTypeMap == null) {
            try {
                getAppIdByProductType();
            } catch (Exception e) {
                log.error("取得商品类别信息 异常", e);
                return null;
            }
        }
        // This HashMap lookup is case-sensitive, unlike the app info cache.
        return app2ProductTypeMap.get(appId);
    }

    /**
     * Result of updateAppInfo. oldInfo is null when nothing was cached, and newInfo is whatever
     * getAppInfo returned after eviction, possibly a placeholder.
     */
    public static class AppInfoUpdateStatus {
        private String appId;
        private APPInfo oldInfo;
        private APPInfo newInfo;

        /**
         * The private constructor means only the enclosing class creates instances; updateAppInfo
         * assigns the old and new info directly.
         */
        private AppInfoUpdateStatus(String appId) {
            this.appId = appId;
        }

        public String getAppId() {
            return appId;
        }

        public APPInfo getOldInfo() {
            return oldInfo;
        }

        public void setOldInfo(APPInfo oldInfo) {
            this.oldInfo = oldInfo;
        }

        public APPInfo getNewInfo() {
            return newInfo;
        }

        public void setNewInfo(APPInfo newInfo) {
            this.newInfo = newInfo;
        }
    }

}
