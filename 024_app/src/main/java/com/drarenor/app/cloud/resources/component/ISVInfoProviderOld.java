/*
 * Caches lookups against the "iam" service in separate maps: ISV info per app id, app id lists per
 * tenant, app names, and tenant info. Each map is filled on a miss and nothing in this class
 * removes entries. The public getters check their cache, send only the misses to a private query
 * method, merge the answer into the cache and read the result back from it. Batch ISV and tenant
 * queries never throw; on failure they cache NoISVInfo or NoTenantInfo placeholders and record the
 * ids in the "can not find" sets. App name and app id list queries throw DWRuntimeException
 * instead.
 */
package com.drarenor.app.cloud.resources.component;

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

public class ISVInfoProviderOld {
    private static Log log = LogFactory.getLog(ISVInfoProvider.class);

    /**
     * ISV info keyed by app id, holding real entries and NoISVInfo placeholders alike, so an id
     * that failed once is served its placeholder and not queried again. Keys are case-sensitive,
     * unlike the TreeMaps below.
     */
    private HashMap<String, ISVInfo> isvInfoHashMap = new HashMap<>();
    /**
     * App id lists keyed by tenant id; because getAppIdList tests containsKey rather than the
     * value, the null list returned for a null tenant id is cached too.
     */
    private HashMap<String, List<String>> isvAppIdList = new HashMap<>();
    /**
     * Case-insensitive keys: "App1" and "app1" share one cached name.
     */
    private Map<String, String> appNameList = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Map<String,TenantInfo> tenantInfoHashMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * These three sets collect ids that could not be resolved; their getters return the live sets,
     * so callers see later additions.
     */
    private Set<String> appIdCanNotFindNameList = new HashSet<>();
    private Set<String> appIdCanNotFindISVList = new HashSet<>();
    private Set<String> tenantIdCanNotFindNameList = new HashSet<>();

    @Autowired
    private DWHttpClient httpClient;

    @Autowired
    @Qualifier("dwUserTokenService")
    private UserTokenService userTokenService;

    public Set<String> getAppIdCanNotFindNameList() {
        return appIdCanNotFindNameList;
    }

    public Set<String> getAppIdCanNotFindISVList() {
        return appIdCanNotFindISVList;
    }

    public Set<String> getTenantIdCanNotFindNameList() {
        return tenantIdCanNotFindNameList;
    }

    /**
     * Looks up the ISVInfoProvider bean from the Spring context on every call.
     */
    public static ISVInfoProvider getInstance() {
        return SpringContextUtils.getContext().getBean(ISVInfoProvider.class);
    }

    /**
     * Every requested id ends up with a value (real or placeholder) on both the cached and the
     * queried path, so findFirst().get() finds the single entry.
     */
    public synchronized ISVInfo getISVInfo(String appId) {
        Map<String, ISVInfo> result = getISVTenantInfo(Collections.singleton(appId));
        return result.entrySet().stream().findFirst().get().getValue();
    }

    /**
     * Misses are gathered into one set so they cost a single batch request; e.g. {a,b} with a
     * cached queries only {b}.
     */
    public synchronized Map<String, ISVInfo> getISVTenantInfo(Set<String> appIdList) {
        Map<String, ISVInfo> result = new HashMap<>();

        Set<String> queryList = new HashSet<>();
        for(String appId : appIdList) {
            ISVInfo isvInfo = isvInfoHashMap.get(appId);
            if (isvInfo == null) {
                queryList.add(appId);
            } else {
                result.put(appId, isvInfo);
            }
        }

        if (queryList.size() > 0) {
            isvInfoHashMap.putAll(queryISVInfo(queryList));
            // Rebuilds the result for every requested id from the cache, re-adding hits with the
            // same value and adding the freshly queried ones.
            for(String appId : appIdList) {
                result.put(appId, isvInfoHashMap.get(appId));
            }
        }
        return result;
    }

    /**
     * The cached list instance itself is returned, so every caller for that tenant shares it.
     */
    public synchronized List<String> getAppIdList(String tenantId) throws Exception {
        if (isvAppIdList.containsKey(tenantId)) {
            return isvAppIdList.get(tenantId);
        }

        List<String> appIdList = queryISVAppIdList(tenantId);
        isvAppIdList.put(tenantId, appIdList);
        return appIdList;
    }

    /**
     * Each id goes through getAppName(String), so every miss is its own HTTP call; a failure
     * throws partway and leaves the names already fetched cached.
     */
    public synchronized Map<String, String> getAppName(Set<String> appIdList) throws Exception{
        Map<String, String> result = new HashMap<>();

        for(String appId : appIdList) {
            result.put(appId, getAppName(appId));
        }

        return result;
    }

    public synchronized String getAppName(String appId) throws Exception {
        // Null or empty ids are returned unchanged and never cached or queried.
        if (appId == null || appId.isEmpty()) {
            return appId;
        }

        String name = appNameList.get(appId);
        if (name == null) {
            // When IAM has no name, queryAppName returns the id itself, and that fallback is
            // cached like a real name.
            name = queryAppName(appId);
            appNameList.put(appId, name);
        }

        return name;
    }

    /**
     * GETs /api/iam/v2/sys/{appId} with the IAM headers plus an integration token in
     * "digi-middleware-auth-user", then reads data.name from the JSON body.
     */
    private String queryAppName(String appId) throws Exception {
        // Fallback result: the id stands in for the name when data or data.name is absent.
        String appName = appId;
        try {
            log.info(String.format("ISVInfoProvider, Start to query APP(id=%s) name ...", appId));
            URI uri = DWURIBuilder.create("iam", String.format("/api/iam/v2/sys/%s",appId)).build();
            HttpGet httpGet = new HttpGet(uri);
            Map<String, String> iamHeaders = DWRequestHeaderUtils.getIamApiRequiredHeaders();

            // The current tenant id is passed, so getIntegrationToken takes its same-tenant branch
            // and prefers the context token.
            String integrationToken = getIntegrationToken(AuthorizationUtils.getCurrentTenantId(), "queryAppName");
            iamHeaders.put("digi-middleware-auth-user", integrationToken);

            String responseBody = httpClient.execute(httpGet, String.class, ()-> iamHeaders);

            Gson gson = DWGsonProvider.getGson();
            // Raw HashMap parse, so "data" comes back as an untyped Map and is cast below.
            HashMap<String, Object> isvQueryResult = gson.fromJson(responseBody, HashMap.class);

            Object data = isvQueryResult.get("data");
            if (data == null) {
                appIdCanNotFindNameList.add(appId);
                log.warn(String.format("ISVInfoProvider, APP(Id=%s) name is not exist!", appId));
                return appName;
            }

            Map<String, Object> dataMap = (Map<String, Object>) data;
            String resultName =  (String) dataMap.get("name");
            if( resultName == null) {
                appIdCanNotFindNameList.add(appId);
                log.warn(String.format("ISVInfoProvider, APP(Id=%s) name is missing!", appId, appName));
            } else {
                appName = resultName;
            }
            log.info(String.format("ISVInfoProvider, APP(Id=%s) name = %s", appId, appName));
            return appName;
        } catch (DWHttpFailedException e) {
            // HTTP failures become DWRuntimeException carrying the response body; any other
            // exception, including a missing token, is wrapped below.
            String message = String.format("Query ISV App name failed!, responseBody = %s", e.getEntity(String.class));
            throw new DWRuntimeException(message);
        } catch (Exception e) {
            throw new DWRuntimeException("Query ISV App name failed!", e);
        }
    }

    /**
     * Not synchronized itself, but the set overload it calls is.
     */
    public TenantInfo getTenantInfo(String tenantId){
        Map<String,TenantInfo> result = getTenantInfo(Collections.singleton(tenantId));
        return result.entrySet().stream().findFirst().get().getValue();
    }

    /**
     * Same hit/miss pattern as getISVTenantInfo, with the tenant cache matching ids
     * case-insensitively.
     */
    public synchronized Map<String, TenantInfo> getTenantInfo(Set<String> tenantIdList) {
        Map<String,TenantInfo> result = new HashMap<>();
        Set<String> queryList = new HashSet<>();
        for(String tenantId : tenantIdList){
            TenantInfo tenantInfo = tenantInfoHashMap.get(tenantId);
            if(tenantInfo == null){
                queryList.add(tenantId);
            }
            else{
                result.put(tenantId,tenantInfoHashMap.get(tenantId));
            }
        }
        if(queryList.size() > 0){
            tenantInfoHashMap.putAll(queryTenantInfo(queryList));
            for(String tenantId : tenantIdList){
                result.put(tenantId,tenantInfoHashMap.get(tenantId));
            }
        }
        return result;
    }

    /**
     * POSTs the tenant id set as a JSON array to /api/iam/v2/tenant/simples and expects a JSON
     * array of TenantInfo back.
     */
    private Map<String,TenantInfo> queryTenantInfo(Set<String> tenantIdList) {
        Map<String,TenantInfo> result = new HashMap<>();
        boolean success = false;
        try {
            log.info(String.format("ISVInfoProvider, Start to query Tenant(%s) name ...", tenantIdList));
            HttpPost httpPost = new HttpPost(DWURIBuilder.create("iam", "/api/iam/v2/tenant/simples").build());
            httpPost.setEntity(new DWJsonEntity(tenantIdList));

            String responseBody = httpClient.execute(httpPost, String.class, DWRequestHeaderUtils::getIamApiRequiredHeaders);

            Gson gson = DWGsonProvider.getGson();
            Type queryTenantResultType = new TypeToken<List<TenantInfo>>() {}.getType();
            List<TenantInfo> tenantQueryResult = gson.fromJson(responseBody, queryTenantResultType);

            // Gson yields null here for an empty body, which marks every requested id unknown.
            if (tenantQueryResult == null) {
                tenantIdCanNotFindNameList.addAll(tenantIdList);
                result = logFailedAndCreateFailedTenantInfoResult("body has no any items", responseBody, tenantIdList);
            } else {
                // Keyed by the id the server returned; a repeated id makes toMap throw, which the
                // catch below turns into placeholders for all ids.
                result = tenantQueryResult.stream()
                        .collect(Collectors.toMap(t -> t.getId(), tenantInfo -> tenantInfo));
                fillTenantInfoIfNotPresent(result,tenantIdList);
            }
            // Set only once a result map exists; any exception skips it and triggers the fill
            // below.
            success = true;
        } catch (DWHttpFailedException e) {
            log.error(String.format("Query ISV Info failed!, responseBody = %s", e.getEntity(String.class)));
        } catch (Exception e) {
            log.error(String.format("Query ISV Info failed!"), e);
        }
        // Every requested id gets a NoTenantInfo so the caller's cache lookup never misses.
        if (!success) {
            tenantIdCanNotFindNameList.addAll(tenantIdList);
            for(String tenantId : tenantIdList){
                result.put(tenantId,createUnknownTenantInfo(tenantId));
            }
        }
        return result;
    }

    /**
     * Tenant id must be non-null, since equalsIgnoreCase is called on it; the comparison ignores
     * case. Another tenant always gets a token from userTokenService; the current tenant uses the
     * request context token and fetches one only if that is null. A null token throws, naming the
     * caller.
     */
    private String getIntegrationToken(String tenantId, String caller) throws Exception {
        String integrationToken;
        if (!tenantId.equalsIgnoreCase(AuthorizationUtils.getCurrentTenantId())) {
            integrationToken = AuthorizationUtils.getIntegrationToken(userTokenService, tenantId);
        } else {
            integrationToken = DWServiceContext.getContext().getToken();
            if (integrationToken == null) {
                integrationToken = AuthorizationUtils.getIntegrationToken(userTokenService, tenantId);
            }
        }

        if (integrationToken == null) {
            throw new DWRuntimeException(String.format("ISVInfoProvider.%s failed! no token to query!",caller));
        }
        return integrationToken;
    }

    private List<String> queryISVAppIdList(String tenantId) throws Exception {
        // Null tenant returns null with no request; getAppIdList then caches that null.
        if (tenantId == null) {
            return null;
        }

        // Fetched outside the try, so a token failure propagates unwrapped rather than as "Query
        // ISV App ID List failed!".
        String integrationToken = getIntegrationToken(tenantId, "queryISVAppIdList");

        try {
            log.info(String.format("ISVInfoProvider, Start to query ISV(tenantId=%s) APP ID list ...", tenantId));
            // Fetches one page of up to 99999 apps; no tenant id goes into the URI, only the token
            // sent with it.
            URI uri = DWURIBuilder.create("iam", "/api/iam/v2/dev/app/currentTenant")
                    .addParameter("pageNum", 1)
                    .addParameter("pageSize", 99999)
                    .build();

            HttpGet httpGet = new HttpGet(uri);
            Map<String, String> iamHeaders = DWRequestHeaderUtils.getIamApiRequiredHeaders();
            iamHeaders.put("digi-middleware-auth-user", integrationToken);

            String responseBody = httpClient.execute(httpGet, String.class, ()-> iamHeaders);

            Gson gson = DWGsonProvider.getGson();
            HashMap<String, Object> isvQueryResult = gson.fromJson(responseBody, HashMap.class);

            Object data = isvQueryResult.get("data");
            // Thrown inside the try, so this is caught again and wrapped by the generic catch
            // below.
            if (data == null) {
                throw new DWRuntimeException(String.format("Query ISV App ID List failed!, data is missing, body=%s", responseBody));
            }

            Map<String, Object> dataMap = (Map<String, Object>) data;

            Object listObject = dataMap.get("list");
            if (listObject == null) {
                throw new DWRuntimeException(String.format("Query ISV App ID List failed!, data.list is missing, body=%s", responseBody));
            }

            List<Map<String, Object>> appInfoList = (List<Map<String, Object>>) listObject;
            // Each item's "id" is taken as is; an item without one adds null to the list.
            List<String> appIdList = appInfoList.stream().map(i -> (String) i.get("id")).collect(Collectors.toList());
            log.info(String.format("ISVInfoProvider, ISV(tenantId=%s) APP ID list = %s", tenantId, appIdList));
            return appIdList;
        } catch (DWHttpFailedException e) {
            String message = String.format("Query ISV App ID List failed!, responseBody = %s", e.getEntity(String.class));
            throw new DWRuntimeException(message);
        } catch (Exception e) {
            throw new DWRuntimeException("Query ISV App ID List failed!", e);
        }
    }

    /**
     * POSTs {"appIds":[...]} to api/iam/v2/dev/apps/tenant and parses an ISVQueryResult; every
     * branch, including exceptions, returns an entry for each requested id.
     */
    private Map<String, ISVInfo> queryISVInfo(Set<String> appIdList)  {
        Map<String, ISVInfo> result = new HashMap<>();
        boolean success = false;
        try {
            log.info(String.format("ISVInfoProvider, Start to query APP(%s) ISV tenantId ...", appIdList));
            HttpPost httpPost = new HttpPost(DWURIBuilder.create("iam", "api/iam/v2/dev/apps/tenant").build());
            Map<String, Object> queryParameters = new HashMap<>();
            queryParameters.put("appIds", appIdList);
            httpPost.setEntity(new DWJsonEntity(queryParameters));

            String responseBody = httpClient.execute(httpPost, String.class, DWRequestHeaderUtils::getIamApiRequiredHeaders);

            Gson gson = DWGsonProvider.getGson();
            ISVQueryResult isvQueryResult = gson.fromJson(responseBody, ISVQueryResult.class);
            // The success flag is a Boolean with three cases: absent, true or false.
            if(isvQueryResult.getSuccess() == null) {
                appIdCanNotFindISVList.addAll(appIdList);
                result = logFailedAndCreateFailedISVInfoResult("body has no success property", responseBody, appIdList);
            } else if (isvQueryResult.getSuccess()) {
                List<ISVInfo> data = isvQueryResult.getData();
                if (data == null) {
                    appIdCanNotFindISVList.addAll(appIdList);
                    result = logFailedAndCreateFailedISVInfoResult("body has no data property", responseBody, appIdList);
                } else {
                    // Keyed by each ISVInfo's app id; a repeated id makes toMap throw and the
                    // catch replaces everything with placeholders.
                    result = data.stream()
                            .collect(Collectors.toMap(isv -> isv.getAppId(), isv -> isv));

                    fillIfNotPresent(result, appIdList);
                }
            } else {
                // This branch returns placeholders without adding the ids to
                // appIdCanNotFindISVList, unlike the other failure branches.
                result =  logFailedAndCreateFailedISVInfoResult("body success is false", responseBody, appIdList);
            }
            success = true;
        } catch (DWHttpFailedException e) {
            log.error(String.format("Query ISV Info failed!, responseBody = %s", e.getEntity(String.class)));
        } catch (Exception e) {
            log.error(String.format("Query ISV Info failed!"), e);
        }
        // Reached on any exception; result may still be the empty initial map, so placeholders are
        // added for all ids.
        if (!success) {
            appIdCanNotFindISVList.addAll(appIdList);
            for(String appId : appIdList) {
                result.put(appId, createUnknownISVInfo(appId));
            }
        }
        return result;
    }

    /**
     * Adds a placeholder for each requested id the server left out and records them; the warning
     * is logged even when none were missing.
     */
    private void fillIfNotPresent(Map<String, ISVInfo> isvInfoMap, Set<String> appIdList) {
        List<String> notPresentList = new ArrayList<>();
        for(String appId : appIdList) {
            if (isvInfoMap.containsKey(appId) == false) {
                notPresentList.add(appId);
                isvInfoMap.put(appId, createUnknownISVInfo(appId));
            }
        }
        appIdCanNotFindISVList.addAll(notPresentList);
        log.warn(String.format("ISVInfoProvider, these APP(%s) has no ISV info!", notPresentList));
    }

    private Map<String, ISVInfo> logFailedAndCreateFailedISVInfoResult(String message, String responseBody, Set<String> appIdList) {
        log.error(String.format("Query ISV Info failed[%s]! responseBody = %s", message, responseBody));
        Map<String, ISVInfo> failedResult = createFailedISVInfoResult(appIdList);
        return failedResult;
    }

    /**
     * Builds a placeholder for every requested id so the cache is filled even when the whole
     * response is unusable.
     */
    private Map<String, ISVInfo> createFailedISVInfoResult(Set<String> appIdList) {
        Map<String, ISVInfo> result = new HashMap<>();
        for(String appId : appIdList) {
            result.put(appId, createUnknownISVInfo(appId));
        }
        return result;
    }

    /**
     * The placeholder keeps the app id, while its tenant getters return fixed values and its
     * tenant setters throw.
     */
    private ISVInfo createUnknownISVInfo(String appId) {
        NoISVInfo isvInfo = new NoISVInfo();
        isvInfo.setAppId(appId);
        return isvInfo;
    }

    private Map<String, TenantInfo> logFailedAndCreateFailedTenantInfoResult(String message, String responseBody, Set<String> tenantIdList) {
        log.error(String.format("Query Tenant Info failed[%s]! responseBody = %s", message, responseBody));
        Map<String,TenantInfo> failedResult = createFailedTenantInfoResult(tenantIdList);
        return failedResult;
    }

    private Map<String,TenantInfo> createFailedTenantInfoResult(Set<String> tenantIdLIst) {
        Map<String,TenantInfo> result = new HashMap<>();
        for(String tenantId : tenantIdLIst){
            result.put(tenantId,createUnknownTenantInfo(tenantId));
        }
        return  result;
    }

    private TenantInfo createUnknownTenantInfo(String tenantId) {
        NoTenantInfo tenantInfo = new NoTenantInfo();
        tenantInfo.setId(tenantId);
        return tenantInfo;
    }

    /**
     * Mirror of fillIfNotPresent for tenants: absent ids get NoTenantInfo and are recorded in
     * tenantIdCanNotFindNameList, with a warning logged even for an empty list.
     */
    private void fillTenantInfoIfNotPresent(Map<String,TenantInfo> tenantInfoMap, Set<String> tenantIdList) {
        List<String> notPresentList = new ArrayList<>();
        for(String tenantId : tenantIdList) {
            if (tenantInfoMap.containsKey(tenantId) == false) {
                notPresentList.add(tenantId);
                tenantInfoMap.put(tenantId,createUnknownTenantInfo(tenantId));
            }
        }
        tenantIdCanNotFindNameList.addAll(notPresentList);
        log.warn(String.format("ISVInfoProvider, these Tenant(%s) has no info!", notPresentList));
    }
}
