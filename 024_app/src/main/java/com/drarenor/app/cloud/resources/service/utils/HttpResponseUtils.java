/*
 * Turns Apache HttpClient responses into typed objects or exceptions. getResponseEntity reads the
 * body as UTF-8 text and checks the status against 200–207. On failure it logs and throws
 * DWExternalAPIHttpFailedException, with a separate message for 401; on success it deserializes
 * the JSON with the shared Gson into the requested type. requireSuccess reuses that path with a
 * null type, so it only checks the status. getStatusCode and getResponseBody read the status and
 * response body back out of a thrown exception's source-API instructor map.
 */
package com.drarenor.app.cloud.resources.service.utils;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.exception.DWExternalAPIHttpFailedException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http请求结果工具类
 */
public final class HttpResponseUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpResponseUtils.class);

    private HttpResponseUtils() {
        // 用于避免工具类创建对象，产生不可思议的行为
    }

    /**
     * 获取request请求结果
     *
     * @param httpResponse Http底层返回结果
     * @param httpUriRequest Http请求对象
     * @param classOfR response结果父类
     * @param <R>
     * @return
     * @throws IOException
     * @throws DWExternalAPIHttpFailedException
     */
    public static <R> R getResponseEntity(HttpResponse httpResponse, HttpUriRequest httpUriRequest, Class<R> classOfR) throws IOException, DWExternalAPIHttpFailedException {
        // The cast to Type picks the Type overload rather than calling this method again.
        return getResponseEntity(httpResponse, httpUriRequest, (Type) classOfR);
    }

    /**
     * 获取response泛型请求结果
     * @param httpResponse Http底层返回结果
     * @param httpUriRequest Http请求对象
     * @param typeOfR 需要返回的类型
     * @param <R>
     * @return
     * @throws IOException
     * @throws DWExternalAPIHttpFailedException
     */
    public static <R> R getResponseEntity(HttpResponse httpResponse, HttpUriRequest httpUriRequest, Type typeOfR) throws IOException, DWExternalAPIHttpFailedException {
        final int statusCode = httpResponse.getStatusLine().getStatusCode();

        // The body is read before the status check so that both the failure log and the exception
        // carry it. Reading consumes the entity, so the caller cannot read it again afterwards.
        String entityString = null;
        if (httpResponse.getEntity() != null) {
            entityString = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
        }
        // 如果请求失败则抛出异常
        if (!isSuccess(statusCode)) {
            // Only header names are logged, through getHeaderNames, so header values stay out of
            // the log.
            log.error("HTTP request failed! ... status = {} ... request = {} ... headers = {} ... response = {}",
                    statusCode, httpUriRequest, getHeaderNames(httpUriRequest), entityString);
            final String url = httpUriRequest.getRequestLine().getUri();
            // A 401 gets its own message. Every other status outside 200–207, including redirects
            // such as 304, throws with the URL, status and body.
            if (isUnauthorized(statusCode)) {
                throw new DWExternalAPIHttpFailedException("您被拒绝访问此API", url, statusCode, entityString);
            }
            throw new DWExternalAPIHttpFailedException(              url, statusCode, entityString);
        }

        // 以下为正确返回结果
        // 记录请求
        log.debug("HTTP request success! ... status = {} ... request = {} ... headers = {} ... response = {}",
                statusCode, httpUriRequest, getHeaderNames(httpUriRequest), entityString);

        // 如果typeOfR为空 直接return null
        if (typeOfR == null) {
            // A null type means the caller wants only the status check.
            return null;
        }
        // 如果响应为空 直接return null
        if (TextUtils.isBlank(entityString)) {
            // A blank body, as with a 204 response, returns null instead of being parsed.
            return null;
        }
        // 转换json
        return DWGsonProvider.getGson().fromJson(entityString, typeOfR);
    }

    /**
     * 仅记录请求头名称，避免认证信息写入日志
     */
    private static List<String> getHeaderNames(HttpUriRequest httpUriRequest) {
        // Maps each header to its name and drops its value.
        return Arrays.stream(httpUriRequest.getAllHeaders()).map(Header::getName).collect(Collectors.toList());
    }

    /**
     * 要求请求成功
     *
     * @param httpResponse Http底层返回结果
     * @param httpUriRequest Http请求对象
     * @throws DWExternalAPIHttpFailedException
     * @throws IOException
     */
    public static void requireSuccess(HttpResponse httpResponse, HttpUriRequest httpUriRequest) throws DWExternalAPIHttpFailedException, IOException {
        // Passing a null type skips body parsing, so this returns normally only for statuses
        // 200–207 and throws otherwise.
        getResponseEntity(httpResponse, httpUriRequest, (Type) null);
    }

    /**
     * 判断状态码是否为成功状态码
     * @param httpStatus
     * @return
     */
    public static boolean isSuccess(int httpStatus) {
        // Only these eight codes count as success; other 2xx codes such as 208 and 226 are treated
        // as failures.
        int[] successHttpStatusArr = new int[] {200, 201, 202, 203, 204, 205, 206, 207};
        return Arrays.stream(successHttpStatusArr).anyMatch(successHttpStatus -> successHttpStatus == httpStatus);
    }

    /**
     * 判断状态码是否为401
     * @param httpStatus
     * @return
     */
    public static boolean isUnauthorized(int httpStatus) {
        return 401 == httpStatus;
    }

    public static int getStatusCode(DWExternalAPIHttpFailedException e) {
        // Expects the instructors to hold the source-API entry as a map with an Integer "status";
        // a missing status returns 0.
        Map<String, Object> sourceApiMap = (Map<String, Object>) e.getInstructors().get(DWExternalAPIHttpFailedException.INSTRUCTOR_SOURCE_API);
        Integer statusCode = (Integer) sourceApiMap.get("status");
        return Optional.ofNullable(statusCode).orElse(0);
    }

    public static Map<String, Object> getResponseBody(DWExternalAPIHttpFailedException e) {
        Map<String, Object> sourceApiMap = (Map<String, Object>) e.getInstructors().get(DWExternalAPIHttpFailedException.INSTRUCTOR_SOURCE_API);
        Map<String, Object> responseBody = (Map<String, Object>) sourceApiMap.get("response");
        // A missing response returns a new empty HashMap rather than null.
        return Optional.ofNullable(responseBody).orElse(new HashMap<>());
    }
}
