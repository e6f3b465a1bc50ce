/*
 * Finds source apps as the immediate subdirectories of the workspace, skipping the merged target
 * root, and builds one SourceAppInfo per folder, keyed by folder name in the order the directory
 * stream yields them. The dev mode picks the SourceAppInfo type. appId and iamApToken are read
 * from each app's application.properties via PropertiesProcessor. A value still equal to its
 * placeholder is recorded as an error on the info and does not stop the scan.
 */
package com.drarenor.app.merge.processor;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.SimplifiedDAPUtils;
import com.drarenor.app.merge.enums.DevModeEnum;
import com.drarenor.app.merge.pojo.SourceAppInfo;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 來源應用處理類別
 *
 */
public final class SourceAppProcessor {

  private static final Logger log = LogManager.getLogger(SourceAppProcessor.class);

  /**
   * Constructor
   */
  private SourceAppProcessor() {
  }

  /**
   * 讀取來源應用結構
   *
   * @param context Thread上下文資訊
   */
  public static Map<String, SourceAppInfo> readSourceApps(MergeAppContext context) {
    String workspace = context.getWorkspace();
    // return result
    Map<String, SourceAppInfo> result = new LinkedHashMap<>();

    // get source application folder
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(workspace), "*")) {
      List<String> rootDirList = new ArrayList<>();
      for (Path entry : stream) {
        // 找尋資料夾
        if (Files.isDirectory(entry)) {
          String app = entry.getFileName().toString();
          // 排除合併後的目標目錄 dap-merged-app
          if (!FileProcessor.TARGET_ROOT_DIR.equalsIgnoreCase(app)) {
            rootDirList.add(app);
          }
        }
      }

      // 同步 SourceAppInfo 的值
      rootDirList.forEach(dir -> {
        // Folder names in one directory are distinct, so each put adds a new entry.
        SourceAppInfo info = result.put(dir, createSourceAppInfo(context, dir));
      });

    } catch (Exception e) {
      // Any exception ends the scan; entries built before it stay in the returned map.
      log.error("9,讀取來源應用結構時出錯：{}", e.getMessage(), e);
    }

    return result;
  }

  /**
   * 建構來源應用資訊物件 {@link SourceAppInfo}
   *
   * @param appSourceCodeFolderName 應用程式原始碼資料夾名稱
   * @return 來源應用資訊
   */
  private static SourceAppInfo createSourceAppInfo(MergeAppContext context,
      String appSourceCodeFolderName) {
    // SourceAppInfo 資訊
    SourceAppInfo sourceAppInfo;

    // Only MODULAR gets a plain SourceAppInfo; any other mode gets SourceSimplifiedAppInfo. The
    // second argument is true when the folder matches the context's target app folder name,
    // ignoring case.
    if (context.getDevMode() == DevModeEnum.MODULAR) {
      sourceAppInfo = new SourceAppInfo(
          appSourceCodeFolderName,
          appSourceCodeFolderName.equalsIgnoreCase(context.getTargetAppFolderName()));
    } else {
      sourceAppInfo = new SourceSimplifiedAppInfo(
          appSourceCodeFolderName,
          appSourceCodeFolderName.equalsIgnoreCase(context.getTargetAppFolderName()));
      // 設定 backend path
      ((SourceSimplifiedAppInfo) sourceAppInfo).setBackendPath(
          SimplifiedDAPUtils.getBackendPath(context, appSourceCodeFolderName)
      );
    }

    // get application.properties
    String appId = PropertiesProcessor.getProperty(context, sourceAppInfo, "appId");
    String iamApToken = PropertiesProcessor.getProperty(context, sourceAppInfo, "iamApToken");

    //  檢查 appId 是否沒有更換值
    String placeHolder = "@appId@";
    // The check ignores case; a null appId (no file or no key) does not match and is not flagged
    // here.
    if (placeHolder.equalsIgnoreCase(appId)) {
      String error = "appId 沒有更換為實際值, 佔位符: " + placeHolder;
      sourceAppInfo.addError(error);
    }

    // 檢查 iamApToken 是否沒有更換值
    placeHolder = "@iamApToken@";
    if (placeHolder.equalsIgnoreCase(iamApToken)) {
      String error = "iamApToken 沒有更換為實際值, 佔位符: " + placeHolder;
      sourceAppInfo.addError(error);
    }

    // 更新appId、iamApToken
    sourceAppInfo.setAppId(appId);
    sourceAppInfo.setIamApToken(iamApToken);

    return sourceAppInfo;
  }

}
