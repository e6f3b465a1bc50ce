/*
 * Abstract base for JSON-over-HTTP clients that send GET, POST, PUT, DELETE and PATCH requests to
 * a base URL taken from the instance or from a subclass default. Each verb has three overloads
 * that call one another. The typed overload builds the URI, attaches the body and headers,
 * executes through the shared DWHttpClient and passes the response to HttpResponseUtils. The Map
 * overload calls it with Map.class and can rename result keys, and the boolean overload wraps that
 * map with the subclass's buildServiceResult. Two opt-in flags, once set never cleared, switch key
 * renaming between camelCase and snake_case for outgoing parameters and bodies and for incoming
 * map results.
 */
package com.drarenor.app.cloud.resources.component.emc;

import com.drarenor.app.cloud.resources.service.utils.HttpResponseUtils;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.entity.DWJsonEntity;
import com.drarenor.http.client.exception.DWExternalAPIHttpFailedException;
import com.drarenor.http.client.methods.DWHttpDelete;
import com.drarenor.http.client.methods.DWHttpGet;
import com.drarenor.http.client.methods.DWHttpPost;
import com.drarenor.http.client.methods.DWHttpPut;
import com.google.common.base.CaseFormat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.Asserts;
import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 提供http请求接口基本方法
 * 
 *
 */
public abstract class AbsBaseHttpClient {
  
  private static final Logger log = LoggerFactory.getLogger(AbsBaseHttpClient.class);
  
  /**
   * Shared by every verb method; set by the constructor and replaceable through setHttpClient.
   */
  private DWHttpClient httpClient;
  
  /**
   * Optional base URL; when blank the subclass default is used instead, and request paths are
   * appended to it by plain string concatenation.
   */
  private String serviceUrl;

  /**
   * 是否启用驼峰转下划线功能，目前只针对于请求参数的key进行转下划线
   */
  private boolean enableCamelCaseToUnderScoreForParam = false;

  /**
   * 是否启用下划线转驼峰功能，目前只针对于响应内容的key进行转驼峰
   */
  private boolean enableUnderScoreToCamelCaseForResult = false;

  /**
   * 传入DWHttpClient对象
   * @param httpClient DWHttpClient对象
   */
  public AbsBaseHttpClient(DWHttpClient httpClient) {
    this.httpClient = httpClient;
  }

  /**
   * 设置通信路径， 如果不设置会根据不同的子类取不同的默认值
   * @param serviceUrl 通信路径
   */
  public void setServiceUrl(String serviceUrl) {
    this.serviceUrl = serviceUrl;
  }
  
  public String getServiceUrl() {
    // isEmpty treats only null and "" as missing, so a whitespace-only URL is returned here
    // unchanged, whereas createURIBuilder uses isBlank and would switch to the default.
    if (StringUtils.isEmpty(serviceUrl)) {
      return getDefaultServiceUrl();
    }
    return this.serviceUrl;
  }

  /**
   * 设置DWHttpClient对象
   * @param httpClient DWHttpClient对象
   */
  public void setHttpClient(DWHttpClient httpClient) {
    this.httpClient = httpClient;
  }

  /**
   * 获取DWHttpClient对象
   * @return DWHttpClient对象
   */
  public DWHttpClient getHttpClient() {
    return this.httpClient;
  }

  /**
   * 启用“请求参数key值自动驼峰转下划线”功能
   */
  public void enableCamelCaseToUnderScoreForParam() {
    this.enableCamelCaseToUnderScoreForParam = true;
  }

  /**
   * 启用“响应内容key值自动下划线转驼峰”功能
   */
  public void enableUnderScoreToCamelCaseForResult() {
    this.enableUnderScoreToCamelCaseForResult = true;
  }

  /**
   * The request and any key renaming still run when needResData is false; the response map is then
   * dropped and a fixed success result with null data is returned without calling
   * buildServiceResult.
   */
  public DWServiceResult get(String path, Map<String, Object> requestParams, Map<String, String> headers, boolean needResData)
          throws DWExternalAPIHttpFailedException, URISyntaxException, IOException {
    Map<String, Object> resData = this.get(path, requestParams, headers);
    if (!needResData) {
      return DWServiceResultBuilder.build(true, "请求成功", null);
    }
    return buildServiceResult(resData);
  }

  public Map<String, Object> get(String path, Map<String, Object> requestParams, Map<String, String> headers)
          throws DWExternalAPIHttpFailedException, URISyntaxException, IOException {
    // Asks the typed overload for a raw Map, so the unchecked cast expects the response body to be
    // a JSON object; keys are renamed only if enableUnderScoreToCamelCaseForResult was called.
    Map<String, Object> resData = (Map<String, Object>) this.get(path, requestParams, headers, Map.class);
    return rebuildResponseBody(resData);
  }

  public <R> R get(String path,Map<String, Object> requestParams, Map<String, String> headers, Type typeOfR)
      throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    // Asserts.notBlank throws IllegalStateException for a null, empty or whitespace-only path
    // before anything is sent.
    Asserts.notBlank(path, "path");
    URI uri = setParameters(createURIBuilder(path), requestParams).build();
    DWHttpGet get = new DWHttpGet(uri);
    // Headers go on after the request object exists; caller values win over subclass defaults for
    // the same name.
    setHeaders(get, headers);
    HttpResponse response = httpClient.execute(get);
    // The example request with Authorization and Accept-Language headers logs as [Authorization,
    // Accept-Language]; the status is read here before the response is handed on.
    log.debug("GET >>>>> status = {}, url = {}, headers = {}",
            response.getStatusLine().getStatusCode(), uri, headerNames(get));
    // Turning the response into typeOfR, and any handling of the status, is done by
    // HttpResponseUtils, which also receives the request object.
    return HttpResponseUtils.getResponseEntity(response, get, typeOfR);
  }

  /**
   * Same flow as the boolean get: when needResData is false the POST still runs, but the result
   * carries no data.
   */
  public DWServiceResult post( String path, Object requestBody, Map<String, String> headers, boolean needResData)
          throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    Map<String, Object> resData = this.post(path, requestBody, headers);
    if (!needResData) {
      return DWServiceResultBuilder.build(true, "请求成功", null);
    }
    return buildServiceResult(resData);
  }

  public Map<String, Object> post( String path, Object requestBody, Map<String, String> headers)
          throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    Map<String, Object> resData = (Map<String, Object>) this.post(path, requestBody, headers, Map.class);
    return rebuildResponseBody(resData);
  }

  public <R> R post(String path, Object requestBody, Map<String, String> headers, Type typeOfR)
      throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    Asserts.notBlank(path, "path");
    URI uri = createURIBuilder(path).build();
    DWHttpPost post = new DWHttpPost(uri);
    // The body is set before the headers and is sent as a DWJsonEntity; an empty body produces a
    // request with no entity at all.
    setEntity(post, requestBody);
    setHeaders(post, headers);
    HttpResponse response = httpClient.execute(post);
    // requestBody here is still the caller's original object, not the renamed map built inside
    // setEntity, so the log shows the unconverted keys through the object's toString.
    log.debug("POST >>>>> status = {}, url = {}, headers = {}, requestBody = {}",
            response.getStatusLine().getStatusCode(), uri, headerNames(post), requestBody);
    return HttpResponseUtils.getResponseEntity(response, post, typeOfR);
  }

  public DWServiceResult put( String path, Object requestBody, Map<String, String> headers, boolean needResData)
          throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    Map<String, Object> resData = this.put(path, requestBody, headers);
    if (!needResData) {
      return DWServiceResultBuilder.build(true, "请求成功", null);
    }
    return buildServiceResult(resData);
  }

  public Map<String, Object> put(String path, Object requestBody, Map<String, String> headers)
          throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    Map<String, Object> resData = (Map<String, Object>) put(path, requestBody, headers, Map.class);
    return rebuildResponseBody(resData);
  }

  public <R> R put(String path, Object requestBody, Map<String, String> headers, Type typeOfR)
      throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    Asserts.notBlank(path, "path");
    URI uri = createURIBuilder(path).build();
    DWHttpPut put = new DWHttpPut(uri);
    setEntity(put, requestBody);
    setHeaders(put, headers);
    HttpResponse response = httpClient.execute(put);
    log.debug("PUT >>>>> status = {}, url = {}, headers = {}, requestBody = {}",
            response.getStatusLine().getStatusCode(), uri, headerNames(put), requestBody);
    return HttpResponseUtils.getResponseEntity(response, put, typeOfR);
  }

  public DWServiceResult delete( String path, Map<String, Object> requestParams, Map<String, String> headers, boolean needResData)
          throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    Map<String, Object> resData = this.delete(path, requestParams, headers);
    if (!needResData) {
      return DWServiceResultBuilder.build(true, "请求成功", null);
    }
    return buildServiceResult(resData);
  }

  public Map<String, Object> delete(String path, Map<String, Object> requestParams, Map<String, String> headers)
          throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    Map<String, Object> resData = (Map<String, Object>) this.delete(path, requestParams, headers, Map.class);
    return rebuildResponseBody(resData);
  }

  public <R> R delete(String path, Map<String, Object> requestParams, Map<String, String> headers, Type typeOfR)
      throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    Asserts.notBlank(path, "path");
    URI uri = setParameters(createURIBuilder(path), requestParams).build();
    DWHttpDelete delete = new DWHttpDelete(uri);
    setHeaders(delete, headers);
    HttpResponse response = httpClient.execute(delete);
    log.debug("DELETE >>>>> status = {}, url = {}, headers = {}",
            response.getStatusLine().getStatusCode(),uri, headerNames(delete));
    return HttpResponseUtils.getResponseEntity(response, delete, typeOfR);
  }

  public DWServiceResult patch( String path, Object requestBody, Map<String, String> headers, boolean needResData)
          throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    Map<String, Object> resData = patch(path, requestBody, headers);
    if (!needResData) {
      return DWServiceResultBuilder.build(true, "请求成功", null);
    }
    return buildServiceResult(resData);
  }

  public Map<String, Object> patch( String path, Object requestBody, Map<String, String> headers)
          throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    Map<String, Object> resData = (Map<String, Object>) patch(path, requestBody, headers, Map.class);
    return rebuildResponseBody(resData);
  }
  
  public <R> R patch(String path, Object requestBody, Map<String, String> headers, Type typeOfR) 
      throws URISyntaxException, IOException, DWExternalAPIHttpFailedException {
    Asserts.notBlank(path, "path");
    URI uri = createURIBuilder(path).build();
    // PATCH uses Apache's HttpPatch directly but goes through the same setEntity, setHeaders and
    // execute steps as POST and PUT.
    HttpPatch patch = new HttpPatch(uri);
    setEntity(patch, requestBody);
    setHeaders(patch, headers);
    HttpResponse response = httpClient.execute(patch);
    log.debug("PATCH >>>>> status = {}, url = {}, headers = {}, requestBody = {}",
        response.getStatusLine().getStatusCode(), uri, headerNames(patch), requestBody);
    return HttpResponseUtils.getResponseEntity(response, patch, typeOfR);
  }

  /**
   * 获取子类的默认通信路径，因为getServiceUrl方法的默认值所设置
   * @return 子类的默认通信路径
   */
  protected abstract String getDefaultServiceUrl();

  /**
   * 获取子类默认的请求头
   * @return 子类的请求头封装类
   */
  protected abstract Map<String, String> getDefaultHeaders();
  
  /**
   * 建立消息协定类
   * @return 消息协定类
   */
  protected abstract DWServiceResult buildServiceResult(Map<String, Object> responseBody);

  /**
   * 只取请求头名称用于日志，避免输出令牌等敏感值
   */
  private static String[] headerNames(HttpMessage message) {
    return Arrays.stream(message.getAllHeaders()).map(Header::getName).toArray(String[]::new);
  }

  private URIBuilder createURIBuilder(String path) throws URISyntaxException {
    // Reads the field instead of calling getServiceUrl, so a null, empty or whitespace-only URL
    // falls back to the subclass default, which must itself be non-blank or Asserts throws
    // IllegalStateException.
    String defaultServiceUrl = serviceUrl;
    if (TextUtils.isBlank(defaultServiceUrl)) {
      defaultServiceUrl = getDefaultServiceUrl();
      Asserts.notBlank(defaultServiceUrl, "serviceUrl");
    }
    return new URIBuilder(defaultServiceUrl + path);
  }

  private URIBuilder setParameters(URIBuilder uriBuilder, Map<String, Object> requestParams ) {
    // A null or empty map leaves the builder untouched and adds no query string.
    if (requestParams == null || requestParams.isEmpty()) {
      return uriBuilder;
    }
    if (this.enableCamelCaseToUnderScoreForParam) {
      // The conversion returns a new HashMap with nested keys renamed as well, so the caller's map
      // is not modified.
      requestParams = convertCamelCaseToUnderScoreKey(requestParams);
    }
    requestParams.forEach((k,v) ->{
      // Spring's isEmpty(Object) is true only for null and "", so those entries are skipped, while
      // values such as 0, false or " " are sent through toString.
      if ( org.springframework.util.StringUtils.isEmpty(v)) {
        return;
      }
      uriBuilder.addParameter(k, v.toString());
    });
    return uriBuilder;
  }

  private void setEntity(HttpEntityEnclosingRequestBase object, Object requestBody)
          throws UnsupportedEncodingException {
    // Spring's ObjectUtils.isEmpty also counts empty strings, arrays, collections, maps and
    // Optionals as empty; an empty Map body therefore sends no entity.
    if (requestBody == null || ObjectUtils.isEmpty(requestBody)) {
      return;
    }
    if (this.enableCamelCaseToUnderScoreForParam) {
      // Only Map bodies can be renamed; a body of any other type, such as a DTO, is serialized
      // with its own field names and a warning is logged.
      if (requestBody instanceof Map) {
        requestBody = convertCamelCaseToUnderScoreKey((Map<String, Object>) requestBody);
      } else {
        log.warn("This type ({}) does not support the option 'enableCamelCaseToUnderScoreForParam'", requestBody.getClass().getName());
      }
    }
    DWJsonEntity entity = new DWJsonEntity(requestBody);
    object.setEntity(entity);
  }

  private void setHeaders(HttpMessage object, Map<String, String> headers) {
    // A null header map is replaced by a fresh one so that the defaults can still be applied.
    if (headers == null) {
      headers = new HashMap<>();
    }
    Map<String, String> defaultHeaderMap = getDefaultHeaders();
    if (defaultHeaderMap != null) {
      // putIfAbsent writes the defaults into the caller's own map, not a copy, and keeps the
      // caller's value for any shared name; e.g. caller {"Accept-Language":"en"} with defaults
      // {"Accept-Language":"zh-CN","token":"t"} sends en plus token.
      defaultHeaderMap.forEach(headers::putIfAbsent);
    }
    // addHeader appends rather than replaces, so any header already on the request stays next to
    // these.
    headers.forEach(object::addHeader);
  }

  /**
   * 内容重构方法
   *
   * @param responseBody 内容
   * @return 重构内容
   */
  private Map<String, Object> rebuildResponseBody(Map<String, Object> responseBody) {
    // Off by default: result keys come back exactly as they were deserialized.
    if (!this.enableUnderScoreToCamelCaseForResult) {
      return responseBody;
    }
    return convertUnderScoreToCamelCaseKey(responseBody);
  }

  /**
   * 将map的key由驼峰转为下划线
   * @param sourceMap 驼峰命名的map
   * @return 下划线命名的map
   */
  private Map<String, Object> convertCamelCaseToUnderScoreKey(Map<String, Object> sourceMap) {
    if (sourceMap == null) {
      return null;
    }
    Map<String, Object> targetMap = new HashMap<>();
    // Recursion descends into nested maps and into maps that are direct elements of a list; a list
    // nested inside a list is copied without renaming the maps inside it.
    sourceMap.forEach((k,v)->{
      // Map elements of a list are converted; strings, numbers and other elements are kept as they are.
      if (v instanceof List) {
        List<Object> list = (List<Object>) v;
        v = list.stream().map(item -> item instanceof Map ? convertCamelCaseToUnderScoreKey((Map<String, Object>) item) : item).collect(Collectors.toList());
      } else if (v instanceof Map) {
        Map<String, Object> valueMap = (Map<String, Object>) v;
        v = convertCamelCaseToUnderScoreKey(valueMap);
      }
      // Guava turns "userName" into "user_name" and "pageSize" into "page_size"; when two source
      // keys convert to the same name, the one visited later overwrites the earlier in targetMap.
      targetMap.put(CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, k), v);
    });
    return targetMap;
  }

  /**
   * 将map的key由下划线转为驼峰
   * @param sourceMap 下划线map
   * @return 驼峰命名的map
   */
  private Map<String, Object> convertUnderScoreToCamelCaseKey(Map<String, Object> sourceMap) {
    if (sourceMap == null) {
      return null;
    }
    // A new HashMap is built, so the source map stays as it was and its key order is not kept.
    Map<String, Object> targetMap = new HashMap<>();
    sourceMap.forEach((k,v) -> {
      if (v instanceof List) {
        List<Object> list = (List<Object>) v;
        v = list.stream().map(item -> item instanceof Map ? convertUnderScoreToCamelCaseKey((Map<String, Object>) item) : item).collect(Collectors.toList());
      } else if (v instanceof Map) {
        Map<String, Object> valueMap = (Map<String, Object>) v;
        v = convertUnderScoreToCamelCaseKey(valueMap);
      }
      // The reverse mapping: "user_name" becomes "userName" and "created_at" becomes "createdAt".
      targetMap.put( CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, k), v);
    });
    return targetMap;
  }
}
