package com.drarenor.gateway.service.permission.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 用于提取 RequestData 数据对象中的关键字段，如：dataset 里面的所有 table names、queryInfo 里面的
 * 单个 tableName、或者 servlet request parameter 中的 tableName 与 queryInfo 的单个 tableName。
 *
 */
public final class DWSecurityRequestUtil {

  /*
   * Below are security checking target - table name
   */
  static final String KEY_TABLE_NAME = "tableName";
  static final String KEY_QUERY_INFO = "queryInfo";

  /*
   * Below are RequestData['dataset'] object keys.
   */
  static final String KEY_DATA_SET = "dataset";

  DWSecurityRequestUtil() {
  }

  public static Set<String> getTableNames(HttpServletRequest request) throws IOException {
    Set<String> result = new HashSet<>();

    // The body is read through the wrapper so it can be parsed here.
    DWSecurityRequestWrapper req = new DWSecurityRequestWrapper(request);

    // Table names from the query parameters and from the body are merged into one set, so
    // duplicates collapse.
    for (Map.Entry<String, String[]> entry : req.getParameterMap().entrySet()) {
      String key = entry.getKey();

      if (KEY_TABLE_NAME.equals(key)) {
        //If tableName get from request parameter
        result.addAll(Arrays.asList(entry.getValue()));

      } else if (KEY_QUERY_INFO.equals(key)) {
        //If queryInfo get from request parameter
        String[] values = entry.getValue();
        result.addAll(parseQueryStr(values));
      }
    }

    //If table name define in body
    String body = new String(req.getBody(),StandardCharsets.UTF_8);
    result.addAll(parseBody(body));

    return result;
  }

  /**
   * step 1: parse entry in for-loop to json-object. <br>
   * step 2: get tableName value from json obj
   * @param paramValues - entry value.
   * @return table name set.
   */
  static Set<String> parseQueryStr(String[] paramValues) {
    Set<String> result = new HashSet<>();

    for (String value : paramValues) {
      // Each value must be a JSON object, or parsing throws.
      JsonObject jsonObj = JsonParser.parseString(value).getAsJsonObject();

      if (jsonObj.has(KEY_TABLE_NAME)) {
        // getAsString throws if tableName is a JSON object or array.
        String tableName = jsonObj.get(KEY_TABLE_NAME).getAsString();
        if (Objects.nonNull(tableName)) {
          result.add(tableName);
        }
      }
    }

    return result;
  }

  /**
   * parse set of table name from dataset field in request body
   * <b>[Note]This field uses DB table name as key.</b>
   *
   * @param body - request body str
   * @return table name set
   */
  static Set<String> parseBody(String body) {
    // A null or blank body yields an empty set rather than a parse error.
    if (Objects.isNull(body) || body.trim().isEmpty()) {
      return new HashSet<>();
    }

    // A non-empty body that is not a JSON object makes this throw.
    JsonObject jsonObj = JsonParser.parseString(body).getAsJsonObject();

    if (jsonObj.has(KEY_DATA_SET)) {
      // This throws if dataset is present but not a JSON object.
      JsonObject dataset = jsonObj.getAsJsonObject(KEY_DATA_SET);
      if (Objects.nonNull(dataset)) {
        // The key set is table name.
        return dataset.keySet();
      }
    }

    return new HashSet<>();
  }

}
