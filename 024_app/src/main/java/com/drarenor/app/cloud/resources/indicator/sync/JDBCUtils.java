/*
 * Static helpers for sync connections and date text. It opens JDBC connections with cursor-fetch
 * flags added to the URL, builds MongoClient instances from a URL, a host with credentials, or a
 * list of hosts, and formats dates with a given pattern in GMT. DateRepalceInfo pairs placeholder
 * names with date patterns, and DataSyncActuator goes through it to fill the reader and writer
 * placeholder maps.
 */
package com.drarenor.app.cloud.resources.indicator.sync;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;

import org.apache.commons.lang3.StringUtils;

public class JDBCUtils {
  /**
   * ISO格式化日期模板
   */
  public static final String ISO_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

  /**
   * 创建连接,dbType: read/write
   *
   * @param dbType
   * @param url
   * @param user
   * @param pass
   * @return
   */
  public static Connection getConnection(SyncFactory.RwType dbType, String url, String user, String pass) throws Exception {
    Connection conn = null;
    String daf = "";
    if (url.contains("?")) {
      daf = "&";
    } else {
      daf = "?";
    }
    try {
      if (SyncFactory.RwType.WRITE == dbType) {
        // Write connections also add rewriteBatchedStatements=true. With MySQL Connector/J this
        // lets batched statements be sent as multi-row statements.
        conn = DriverManager.getConnection(url + daf + "useCursorFetch=true&rewriteBatchedStatements=true", user, pass);
      } else if (SyncFactory.RwType.READ == dbType) {
        conn = DriverManager.getConnection(url + daf + "useCursorFetch=true", user, pass);
      } else {
        // Any type other than WRITE or READ, including null, is rejected here before a connection
        // is opened.
        throw new RuntimeException("读写类型不合法");
      }
    } catch (Exception e) {
      throw e;
    }
    return conn;
  }

  public static MongoClient getMongoClient(String host, int port) {
    String url = String.format("%s%s:%s", getMongoUrlPrefix(host), host, port);
    return getMongoClient(url);
  }


  public static MongoClient getMongoClient(String url) {
    return new MongoClient(new MongoClientURI(url));
  }

  public static MongoClient getMongoClient(String host, String userName, String passWord) {
    String prefix = getMongoUrlPrefix(host);
    String url = "";

    if (StringUtils.isNoneEmpty(userName) && StringUtils.isNoneEmpty(passWord)) {
      url = String.format("%s%s:%s@%s", prefix, userName, passWord, host);
    } else {
      url = String.format("%s%s", prefix, host);
    }

    return getMongoClient(url);
  }

  public static String getMongoUrlPrefix(String host) {
    return !host.startsWith("mongodb://") && !host.startsWith("mongodb+srv://") ? "mongodb://" : "";
  }


  public static MongoClient getMongoClusterClient(String[] hosts, String userName, String passWord) {
    List<ServerAddress> list = new ArrayList<>();
    // Connect and socket timeouts are 10 seconds each, and server selection waits at most 15
    // seconds.
    MongoClientOptions options = new MongoClientOptions.Builder()
      .requiredReplicaSetName("")
      .connectTimeout(10000)
      //连接超时，推荐>3000毫秒
      .socketTimeout(10000)
      //socket超时
      .serverSelectionTimeout(15000).build();

    // The credential is checked against the admin database.
    MongoCredential credential = MongoCredential.createCredential(userName, "admin", passWord.toCharArray());


    for (String host : hosts) {
      list.add(new ServerAddress(host));
    }

    return new MongoClient(list, credential, options);

  }


  /**
   * Each constant pairs a placeholder name (key) with a SimpleDateFormat pattern (value). In
   * generateMap, the key's prefix decides whether the start or the end time is formatted.
   */
  public enum DateRepalceInfo {
    START_TIME("startTime", "yyyy-MM-dd HH:mm:ss.SSS"),
    ISO_START_TIME("isoStartTime", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
    END_TIME("endTime", "yyyy-MM-dd HH:mm:ss.SSS"),
    ISO_END_TIME("isoEndTime", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),

    START_DATE("startDate", "yyyy-MM-dd"),
    END_DATE("endDate", "yyyy-MM-dd"),

    START_H_M_s("startHms", "HH:mm:ss.SSS"),
    END_H_M_S("endHms", "HH:mm:ss.SSS");


    private String key;
    private String value;

    DateRepalceInfo(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    /**
     * Enum constants exist once per JVM, so these setters change the pattern or key for every
     * later sync.
     */
    public void setKey(String key) {
      this.key = key;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }

  /**
   * 转换ISO格式
   *
   * @param date
   * @return
   * @throws Exception
   */
  public static String convertToISODate(Date date) throws Exception {
    // Uses ISO_DATE_TIME_PATTERN, whose 'Z' is literal text.
    return convertToISODate(date, JDBCUtils.ISO_DATE_TIME_PATTERN);
  }

  /**
   * 转换ISO格式
   *
   * @param date
   * @param format
   * @return
   * @throws Exception
   */
  public static String convertToISODate(Date date, String format) throws Exception {
    SimpleDateFormat dateFormat = new SimpleDateFormat(format);
    // The GMT calendar makes the literal 'Z' match the printed time. For example, 08:00 local time
    // in UTC+8 is printed as 00:00:00.000Z.
    dateFormat.setCalendar(new GregorianCalendar(new SimpleTimeZone(0, "GMT")));
    return dateFormat.format(date);
  }

}
