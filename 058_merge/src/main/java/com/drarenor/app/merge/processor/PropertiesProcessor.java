/*
 * Loads a source app's application.properties under its develop conf directory, located through
 * SimplifiedDAPUtils in simplified mode and under workspace/rootDir otherwise, and reads single
 * keys from it or from any given properties file. Missing files and I/O errors give null results
 * instead of exceptions.
 */
package com.drarenor.app.merge.processor;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.SimplifiedDAPUtils;
import com.drarenor.app.merge.enums.DevModeEnum;
import com.drarenor.app.merge.pojo.SourceAppInfo;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 讀取屬性檔的工具
 */
public final class PropertiesProcessor {

  private static final Logger log = LogManager.getLogger(PropertiesProcessor.class);

  /**
   * Relative to a source app root; used for every dev mode other than simplified.
   */
  static final String APPLICATION_PROPERTIES_PATH = "develop/conf/application.properties";

  /**
   * Constructor
   */
  PropertiesProcessor() {
  }

  /**
   * 載入 properties 檔
   *
   * @param context       Thread 上下文資訊
   * @param sourceAppInfo 來源的應用程式資訊
   * @return 設定檔
   */
  public static Properties loadProperties(MergeAppContext context,
      SourceAppInfo sourceAppInfo) {
    Properties result = null;

    // 取得路徑。
    Path path;
    if (DevModeEnum.SIMPLIFIED == context.getDevMode()) {
      path = SimplifiedDAPUtils.getDevelopConfApplicationPropertiesPath(
          (SourceSimplifiedAppInfo) sourceAppInfo
      );
    } else {
      path = Paths.get(context.getWorkspace(), sourceAppInfo.getRootDir(),
          APPLICATION_PROPERTIES_PATH);
    }
    // 沒有檔案不做事。
    if (!Files.exists(path)) {
      // null signals that no file exists, which getProperty passes on as a null value.
      return result;
    }

    // read
    String filePath = path.toFile().getAbsolutePath();
    try (FileInputStream fis = new FileInputStream(filePath)) {
      // Created before loading, so an I/O error during load returns a partly filled Properties
      // rather than null.
      result = new Properties();
      result.load(fis);
    } catch (IOException e) {
      log.error("讀取properties出錯：{}", e.getMessage(), e);
    }

    return result;
  }

  /**
   * 取得設定
   *
   * @param context       Thread 上下文資訊
   * @param sourceAppInfo 來源的應用程式資訊
   * @param key           參數鍵值
   * @return 參數值
   */
  public static String getProperty(MergeAppContext context, SourceAppInfo sourceAppInfo,
      String key) {
    String result = null;
    // Reads the file again on every call; there is no caching between calls.
    Properties properties = loadProperties(context, sourceAppInfo);

    if (Objects.nonNull(properties)) {
      result = properties.getProperty(key);
    }

    return result;
  }

  /**
   * 取得設定
   *
   * @param filePath 檔案路徑
   * @param key      參數鍵值
   * @return 參數值
   */
  public static String getProperty(Path filePath, String key) {
    String result = null;
    Properties properties = new Properties();
    // Unlike loadProperties there is no existence check; a missing file throws
    // NoSuchFileException, which is logged, and null is returned.
    try (InputStream in = Files.newInputStream(filePath)) {
      properties.load(in);
      result = properties.getProperty(key);
    } catch (IOException e) {
      log.error("讀取properties出錯：{}", e.getMessage(), e);
    }

    return result;
  }
}
