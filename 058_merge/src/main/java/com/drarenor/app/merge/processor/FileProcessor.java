/*
 * Builds paths under the merged-app root inside a workspace and writes files there. It writes a
 * sorted key=value file that maps each source app's appId to its module names and iamApToken,
 * copies the .jar files of one directory into another, and merges .properties message files one
 * file at a time. recordModuleAppMapping reads the app info map held by the MergeAppContext and
 * picks its target file by dev mode. mergeMessages loads what the target file already holds, lets
 * the source keys override it, and rewrites the file sorted and escaped through escapeProperty.
 * I/O errors are logged rather than thrown, so callers carry on after one.
 */
package com.drarenor.app.merge.processor;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.MergeAppUtils;
import com.drarenor.app.merge.enums.DevModeEnum;
import com.drarenor.app.merge.pojo.AppModuleNameInfo;
import com.drarenor.app.merge.pojo.SourceAppInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 檔案處理
 */

public final class FileProcessor {

  private static final Logger log = LogManager.getLogger(FileProcessor.class);

  /**
   * 合併之後的應用程式根目錄
   */
  public static final String TARGET_ROOT_DIR = "dap-merged-app";

  /**
   * Directory names used as path segments; within this class only TARGET_ROOT_DIR, APPLICATION_DIR
   * and CONF_DIR are used to build paths.
   */
  public static final String DEVELOP_DIR = "develop";

  public static final String APPLICATION_DIR = "application";

  public static final String PLATFORM_DIR = "platform";

  public static final String CONF_DIR = "conf";

  public static final String THIRD_PARTY_LIBRARY_DIR = "DWThirdPartyLibrary";

  public static final String LANGUAGE_DIR = "lang";

  public static final String LIB_DIR = "lib";

  public static final String MODULE_DIR = "module";

  public static final String TARGET_DIR = "target";

  public static final String DEPENDENCY_DIR = "dependency";

  /**
   * 模組和應用映射檔
   */
  public static final String MODULE_APP_RELATION_FILE = "dap-module-app-relation.properties";

  private FileProcessor() {
  }

  public static String getTargetRootDir() {
    return TARGET_ROOT_DIR;
  }

  /**
   * 合併之後的應用程式 Application Conf 目錄
   *
   * @param workspace 工作目錄路徑
   */
  public static String getTargetApplicationConfDir(String workspace) {
    // Example: workspace /ws with a '/' separator gives /ws/dap-merged-app/application/conf.
    return workspace + File.separator + TARGET_ROOT_DIR + File.separator + APPLICATION_DIR
        + File.separator + CONF_DIR;
  }

  /**
   * 合併之後的應用程式 Conf 目錄
   *
   * @param workspace 工作目錄路徑
   */
  public static String getTargetConfDir(String workspace) {
    // Same root without the application segment: workspace /ws gives /ws/dap-merged-app/conf.
    return workspace + File.separator + TARGET_ROOT_DIR + File.separator + CONF_DIR;
  }

  /**
   * 取得模組和應用映射檔的路徑
   *
   * @param workspace 工作目錄路徑
   */
  public static String getModuleAppRelationFile(String workspace) {
    return getTargetApplicationConfDir(workspace) + File.separator + MODULE_APP_RELATION_FILE;
  }

  /**
   * 取得群組和應用映射檔的路徑
   *
   * @param workspace 工作目錄路徑
   */
  public static String getGroupAppRelationFile(String workspace) {
    // Same file name as getModuleAppRelationFile but under the root conf directory;
    // recordModuleAppMapping uses this one in simplified dev mode.
    return getTargetConfDir(workspace) + File.separator + MODULE_APP_RELATION_FILE;
  }

  /**
   * 記錄模組與應用的映射資訊
   *
   * @param context           Thread上下文資訊
   * @param moduleNameInfoMap app 與 moduleName 的對應表
   */
  public static void recordModuleAppMapping(MergeAppContext context,
      Map<String, List<AppModuleNameInfo>> moduleNameInfoMap) {
    // 在模組設定檔加上合併的 DAP Apps
    Properties props = new Properties();
    // dap-module-app-relation.properties 檔加上 dap.multiple-app-env=true 標記
    props.setProperty("dap.multiple-app-env", "true");
    // 填入多個 dap app 對應需要的 module name
    for (Entry<String, List<AppModuleNameInfo>> entry : moduleNameInfoMap.entrySet()) {
      // Source App 根目录
      String sourceAppRootDir = entry.getKey();
      // Each key of moduleNameInfoMap is expected to also be a key of context.getAppInfoMap();
      // otherwise get returns null and getAppId is called on it.
      String appId = context.getAppInfoMap().get(sourceAppRootDir).getAppId();
      // 例如：dap.merged.apps.{appId}.modules
      //   value 為模組名稱，多個模組使用逗號隔開
      String key = "dap.merged.apps." + appId + ".modules";
      // The renamed name wins when set, and list order is kept: infos (a, renamed null) and (b,
      // renamed b2) give "a,b2".
      String value = entry.getValue().stream().map(info ->
          Objects.nonNull(info.getRenamedModuleName()) ? info.getRenamedModuleName()
              : info.getOriginalModuleName()
      ).collect(Collectors.joining(","));
      props.setProperty(key, value);
    }

    // 填入多個 dap app 對應需要的 iamApToken
    for (Entry<String, SourceAppInfo> entry : context.getAppInfoMap().entrySet()) {
      SourceAppInfo sourceAppInfo = entry.getValue();
      String appId = sourceAppInfo.getAppId();
      String iamApToken = sourceAppInfo.getIamApToken();
      // 例如：dap.merged.apps.{appId}.iamApToken
      //   value 為 iamApToken
      String key = "dap.merged.apps." + appId + ".iamApToken";
      // Properties rejects null values with a NullPointerException, so every SourceAppInfo
      // reaching this point needs a non-null iamApToken.
      props.setProperty(key, iamApToken);
    }
    // 轉化為 List 並根據 Key 排序
    List<Entry<Object, Object>> sortedEntries = new ArrayList<>(props.entrySet());
    // Properties has no stable iteration order; sorting by key makes the file deterministic, e.g.
    // dap.merged.apps.X.iamApToken precedes dap.merged.apps.X.modules, and both precede
    // dap.multiple-app-env because 'e' sorts before 'u'.
    sortedEntries.sort(Comparator.comparing(item -> (String) item.getKey()));

    try {
      // 目标文件
      String targetFilePath = getModuleAppRelationFile(context.getWorkspace());
      // 若時簡化模式 路徑發生變更
      if (DevModeEnum.SIMPLIFIED == context.getDevMode()) {
        targetFilePath = getGroupAppRelationFile(context.getWorkspace());
      }
      Path targetFile = Paths.get(targetFilePath);

      // The writer below opens without CREATE, which fails on a missing file, so the parent
      // directories and an empty file are made first.
      if (Files.notExists(targetFile)) {
        Files.createDirectories(targetFile.getParent());
        Files.createFile(targetFile);
      }

      // TRUNCATE_EXISTING drops earlier contents, so each call rewrites the whole mapping instead
      // of appending.
      BufferedWriter writer = Files.newBufferedWriter(targetFile, StandardCharsets.UTF_8,
          StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);

      writer.write("# Module App Relation Mappings");
      writer.newLine();

      for (Entry<Object, Object> entry : sortedEntries) {
        // Written as plain key=value text, without the escapeProperty step that mergeMessages
        // applies.
        writer.write(entry.getKey() + "=" + entry.getValue()); // 写入键值对
        writer.newLine(); // 换行
      }
      writer.close();
    } catch (IOException e) {
      log.error("保存模組與應用映射信息時出錯：" + e.getMessage());
    }
  }

  /**
   * 複製檔案
   *
   * @param sourceDir 來源目錄
   * @param targetDir 目標目錄
   */
  public static void jarCopier(String sourceDir, String targetDir) {
    Path sourceDirectory = Paths.get(sourceDir);
    Path targetDirectory = Paths.get(targetDir);
    try {
      // 如果目標資料夾不存在，則創建它
      Files.createDirectories(targetDirectory);
      // Only top-level entries matching *.jar are copied and subdirectories are not walked; a
      // missing source directory makes this open throw, and the inner catch logs it.
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourceDirectory, "*.jar")) {
        for (Path sourceJar : stream) {
          // 構建目標路徑
          String fileName = sourceJar.getFileName().toString();
          Path targetPath = targetDirectory.resolve(fileName);
          // 複製檔案，並覆蓋已存在的檔案
          Files.copy(sourceJar, targetPath, StandardCopyOption.REPLACE_EXISTING);
          log.debug("複製{}到{}。", sourceJar, targetPath);
        }
      } catch (IOException e) {
        log.error("合併jar文件時出錯: ", e);
      }
    } catch (IOException e) {
      log.error("合併jar文件時出錯: ", e);
    }
  }

  /**
   * 複製 lang 檔案
   *
   * @param context   Thread上下文資訊
   * @param sourceDir 來源目錄
   * @param targetDir 目標目錄
   */
  public static void mergeMessages(MergeAppContext context, String sourceDir, String targetDir) {
    Path sourcePath = Paths.get(sourceDir);
    List<Path> sourceFiles = new ArrayList<>();
    // Files.list does not recurse; matching files are collected before any writing, so a listing
    // error leaves the list empty and the loop below does nothing.
    try (Stream<Path> paths = Files.list(sourcePath)) {
      Stream<Path> languageFiles = paths.filter(p -> p.toFile().isFile())
          .filter(p -> p.getFileName().toString().endsWith(".properties")); // 抓取properties檔
      languageFiles.forEach(sourceFiles::add);
    } catch (IOException e) {
      log.error(MergeAppUtils.indentMessage(context, "過濾多語文件時出錯: " + e.getMessage()), e);
    }
    // 讀取多語言檔
    try {
      for (Path sourceFile : sourceFiles) {
        String fileName = sourceFile.getFileName().toString();
        String targetFile = targetDir + File.separator + fileName;

        log.info(MergeAppUtils.indentMessage(context.getLogIndent(), "文件: " + fileName));
        // 路徑轉化為Path對象
        Path targetFilePath = Paths.get(targetFile);

        // 如果目標文件不存在，創建一個
        if (Files.notExists(targetFilePath)) {
          // The file is created empty so the UTF-8 reader below can open it; loading an empty file
          // yields no keys, so the result is just the source entries.
          Files.createDirectories(targetFilePath.getParent());
          Files.createFile(targetFilePath);
        }

        // 讀取並合併屬性文件
        BufferedReader targetReader = Files.newBufferedReader(targetFilePath, StandardCharsets.UTF_8);
        Properties targetProperties = new Properties();
        targetProperties.load(targetReader);
        targetReader.close();

        FileInputStream sourceInputStream = new FileInputStream(sourceFile.toFile());
        Properties sourceProperties = new Properties();
        sourceProperties.load(sourceInputStream);
        sourceInputStream.close();

        // 合併後面 properties 進入前面
        targetProperties.putAll(sourceProperties);

        // 轉化為 List 並根據 Key 排序
        List<Entry<Object, Object>> sortedEntries = new ArrayList<>(targetProperties.entrySet());
        // Sorted by key so the rewritten file has a fixed order whatever the hash order of
        // Properties.
        sortedEntries.sort(Comparator.comparing(item -> (String) item.getKey()));

        // 將合併的多語資料寫入檔案
        BufferedWriter writer = Files.newBufferedWriter(targetFilePath, StandardCharsets.UTF_8,
            StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);

        // 在檔案裡加上註釋
        writer.write("# Merged Message.");
        writer.newLine();

        // 遍歷 List 並输出键值对
        for (Entry<Object, Object> entry : sortedEntries) {
          // Escaping keeps separators, comment markers and line breaks inside a key or value from
          // changing how the line is split when the file is read back.
          writer.write(escapeProperty((String) entry.getKey(), true) + "="
              + escapeProperty((String) entry.getValue(), false));
          writer.newLine();
        }
        writer.close();
      }
    } catch (IOException e) {
      log.error(MergeAppUtils.indentMessage(context, "合併多語資料時出錯: " + e.getMessage()), e);
    }
  }

  /**
   * Escapes one key or value for the properties line format. Backslash, newline, carriage return,
   * tab and form feed become two-character escapes, and = : # ! get a leading backslash. A space
   * is escaped everywhere in a key but only at index 0 of a value, because the loader ends a key
   * at an unescaped space and strips leading blanks from a value. Example: key "a b" becomes a\ b,
   * and value " x y" becomes "\ x y".
   */
  private static String escapeProperty(String text, boolean isKey) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '\f': sb.append("\\f"); break;
        case '=': case ':': case '#': case '!': sb.append('\\').append(c); break;
        case ' ':
          if (isKey || i == 0) {
            sb.append("\\ ");
          } else {
            sb.append(c);
          }
          break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
