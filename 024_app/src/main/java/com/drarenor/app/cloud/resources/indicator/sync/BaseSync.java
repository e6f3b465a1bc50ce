/*
 * Abstract base shared by sync readers and writers. It holds the SyncDataInfo and a per-instance
 * placeholder map, and replaceSql fills %{name} placeholders in query text from such a map.
 * Subclasses supply checkResource, init and destory.
 */
package com.drarenor.app.cloud.resources.indicator.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * sync dml 基础类，包含公共方法和属性
 */
@Data
public abstract class BaseSync {
  private Log log = LogFactory.getLog(BaseSync.class);
  protected SyncDataInfo syncDataInfo;
  /**
   * DataSyncActuator.generateMap fills this map before readProcess, and readers pass it to
   * replaceSql.
   */
  private Map<String, Object> placeholderMap = new HashMap<>();

  /**
   * 检查资源，每个子类实现自己的校验，比如reader，writer都不一样
   */
  abstract protected void checkResource();

  abstract void init() throws Exception;

  abstract void destory() throws Exception;

  /**
   * 替换占位符
   *
   * @param sql
   * @param map
   */
  public String replaceSql(String sql, Map<String, Object> map) {
    // The non-greedy group makes "%{a} and %{b}" yield the names a and b, not a single span from
    // the first %{ to the last }.
    String regex = "\\%\\{(.*?)\\}";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(sql);
    List<String> list = new ArrayList<String>();
    int i = 1;
    while (matcher.find()) {
      list.add(matcher.group(i));
    }
    for (String s : list) {
      // A missing or null value is only logged, and the placeholder stays in the text. A name
      // found twice is fully replaced on its first pass, so the second pass changes nothing.
      if (map.containsKey(s) && null != map.get(s)) {
        sql = sql.replace("%{" + s + "}", map.get(s).toString());
      } else {
        log.error("sync data 没有取到参数：" + s);
      }
    }
    return sql;
  }
}
