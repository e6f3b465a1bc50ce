package com.drarenor.app.cloud.resources.test.logTest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;
import java.util.Objects;

/**
 * Static fastjson helpers only; the private constructor blocks instantiation.
 */
public final class JsonUtil {

  private JsonUtil() {

  }


  /**
   * to Object.
   * 
   * @param <T>
   * @param jsonText jsonText
   * @param clazz clazz
   * @return <T>
   */
  public static <T> T getObject(String jsonText, Class<T> clazz) {
    return JSON.parseObject(jsonText, clazz);
  }

  /**
   * to Object with the order of fields.
   * 
   * @param <T>
   * @param jsonText jsonText
   * @param clazz clazz
   * @return <T>
   */
  public static <T> T getObjectByOrder(String jsonText, Class<T> clazz) {
    // OrderedField keeps the source key order while parsing, instead of hash order.
    return JSON.parseObject(jsonText, clazz, Feature.OrderedField);
  }

  /**
   * to JSONObject with the order of fields.
   * 
   * @param jsonText jsonText
   * @return <T>
   */
  public static JSONObject getObjectByOrder(String jsonText) {
    return JSON.parseObject(jsonText, Feature.OrderedField);
  }

  public static JSONObject getObject(String jsonText) {
    return JSON.parseObject(jsonText);
  }
  

  public static <T> T parseObject(String text, TypeReference<T> type) {
      return JSON.parseObject(text, type);
  }

  public static <T> T getObjectByKey(String data, String key, Class<T> cls) {
    // A null input parses to null, so the chained getObject then throws NullPointerException.
    return JsonUtil.getObject(data, JSONObject.class).getObject(key, cls);
  }

  /**
   * to json string.
   * 
   * @param object object
   * @return to json string
   */
  public static String getJsonString(Object object) {
    // Null yields an empty string, not the text null; the two-argument overload below has no such
    // check.
    if (Objects.isNull(object)) {
      return "";
    }
    return JSON.toJSONString(object);
  }

  public static String getJsonString(Object object, SerializerFeature feature) {
    return JSON.toJSONString(object, feature);
  }

  public static <T> List<T> getList(String jsonStr, Class<T> clazz) {
    return JSON.parseArray(jsonStr, clazz);
  }

  public static JSONArray getList(String jsonStr) {
    return JSON.parseArray(jsonStr);
  }

  public static <T> List<T> getListByKey(String data, String key, Class<T> cls) {
    // A missing key makes getJSONArray return null, so toJavaList throws NullPointerException.
    return JsonUtil.getObject(data, JSONObject.class).getJSONArray(key).toJavaList(cls);
  }

  public static <T> List<T> getListByKey(JSONObject data, String key, Class<T> cls) {
    return data.getJSONArray(key).toJavaList(cls);
  }

}
