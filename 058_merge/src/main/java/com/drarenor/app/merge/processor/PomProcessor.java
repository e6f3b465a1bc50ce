/*
 * Reads Maven pom.xml files of a source app with the Maven model reader. readDap returns
 * dependency info whose group and artifact are fixed constants and whose version is the
 * api.version property of the app's pom, which it locates by dev mode. read3rdParty turns each
 * dependency of the app's third-party pom into dependency info tagged with its source app. A
 * version is taken from the dependency itself, then from the same pom's dependencyManagement, and
 * a ${name} form is then replaced from that pom's properties.
 */
package com.drarenor.app.merge.processor;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.MergeAppUtils;
import com.drarenor.app.merge.ModularDAPUtils;
import com.drarenor.app.merge.SimplifiedDAPUtils;
import com.drarenor.app.merge.enums.DevModeEnum;
import com.drarenor.app.merge.exception.MergeAppException;
import com.drarenor.app.merge.pojo.MvnDependencyInfo;
import com.drarenor.app.merge.pojo.SourceAppInfo;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;

/**
 * 讀取 POM.xml 的工具
 */

public final class PomProcessor {

  private static final Logger log = LogManager.getLogger(PomProcessor.class);

  /**
   * Relative to a source app root and used in modular mode; simplified mode gets the path from
   * SimplifiedDAPUtils instead.
   */
  static final String THIRD_PARTY_POM_PATH = "develop/DWThirdPartyLibrary/pom.xml";

  static final String DEFAULT_GROUP_ID = "com.drarenor";

  static final String DEFAULT_ARTIFACT_ID = "dwapiplatform";

  static final String DAP_VERSION_PROPERTY = "api.version";

  private PomProcessor() {
  }

  /**
   * 讀取 DAP POM 的依賴資訊。
   *
   * @param context        Thread 上下文資訊
   * @param sourceAppInfo  來源的應用程式資訊
   * @return DAP 依賴資訊
   */
  public static MvnDependencyInfo readDap(MergeAppContext context,
      SourceAppInfo sourceAppInfo) {
    // 預設的 DAP 依賴資訊
    MvnDependencyInfo result = new MvnDependencyInfo();
    // 設定 DAP Artifact 資訊
    result.setGroupId(DEFAULT_GROUP_ID);
    result.setArtifactId(DEFAULT_ARTIFACT_ID);

    // pom.xml 路徑
    Path pomPath;
    // In simplified mode sourceAppInfo must be a SourceSimplifiedAppInfo, or this cast throws
    // ClassCastException.
    if (DevModeEnum.SIMPLIFIED == context.getDevMode()) {
      pomPath = SimplifiedDAPUtils.getRootPOMXmlPath((SourceSimplifiedAppInfo) sourceAppInfo);
    } else {
      pomPath = ModularDAPUtils.getModulePOMXmlPath(context, sourceAppInfo);
    }

    // parse pom.xml
    try (FileInputStream fis = new FileInputStream(pomPath.toFile())) {
      MavenXpp3Reader reader = new MavenXpp3Reader();
      Model model = reader.read(fis);
      // 取得 DAP 版本號碼
      final String version = model.getProperties().getProperty(DAP_VERSION_PROPERTY);
      // Returning null happens only here; on a read or parse error the catch logs it and the
      // result is returned with its version unset.
      if (Objects.isNull(version)) {
        log.warn("沒有配置 Property: {}, 無法取得使用的 DAP 版本!", DAP_VERSION_PROPERTY);
        return null;
      }
      result.setVersion(version);
    } catch (Exception e) {
      log.error("9,讀取pom.xml時出錯：", e);
    }

    return result;
  }

  /**
   * 讀取第三方依賴的資訊。
   *
   * @param devMode          開發模式
   * @param workspace        工作空間
   * @param sourceAppInfo    來源的應用程式資訊
   * @return pom.xml 的 mvn model 資訊
   */
  public static List<MvnDependencyInfo> read3rdParty(DevModeEnum devMode, String workspace,
      SourceAppInfo sourceAppInfo) {
    List<MvnDependencyInfo> list = new ArrayList<>();
    String sourceAppRootDir = sourceAppInfo.getRootDir();

    // pom.xml 路徑
    Path pomPath;
    try {
      // Example: workspace /ws and root dir appA give
      // /ws/appA/develop/DWThirdPartyLibrary/pom.xml.
      pomPath = Paths.get(workspace, sourceAppRootDir, THIRD_PARTY_POM_PATH);
      if (DevModeEnum.SIMPLIFIED == devMode) {
        // 簡化 pom 路徑取得
        pomPath = SimplifiedDAPUtils.getThirdPartyLibraryPOMXmlPath(
            (SourceSimplifiedAppInfo) sourceAppInfo);
      }
      // A missing pom gives an empty list, never null, so callers can iterate directly.
      if (!Files.exists(pomPath)) {
        log.warn("文件{}不存在！！！", pomPath);
        return list;
      }
    } catch (MergeAppException mex) {
      // 無法取得路徑時記錄警告並回傳空清單
      log.warn(MergeAppUtils.indentMessage(2, mex.getMessage()));
      return list;
    }

    try (FileInputStream fis = new FileInputStream(pomPath.toFile())) {
      MavenXpp3Reader reader = new MavenXpp3Reader();
      Model model = reader.read(fis);
      // Dependencies keep the order they have in the pom, each tagged with the source app.
      model.getDependencies().forEach(d -> {
        MvnDependencyInfo info = createDependencyInfo(model, d);
        info.setSourceAppInfo(sourceAppInfo);
        list.add(info);
      });
    } catch (Exception e) {
      log.error("9,讀取三方依賴的 pom.xml 失敗。", e);
    }

    return list;
  }

  /**
   * 建立 Dependency 的依賴資訊。
   *
   * @param mavenModel     Pom Model
   * @param dependency     Dependency 相關資訊
   * @return 依賴資訊
   */
  private static MvnDependencyInfo createDependencyInfo(Model mavenModel,
      Dependency dependency) {
    // return result
    MvnDependencyInfo info = new MvnDependencyInfo();
    // 設定  Artifact 資訊
    info.setGroupId(dependency.getGroupId());
    info.setArtifactId(dependency.getArtifactId());
    // 設定版本資訊
    String version = resolveVersion(mavenModel, dependency);
    info.setVersion(version);
    return info;
  }

  /**
   * 取得 Dependency 的 Version 值。
   *
   * @param mavenModel      Pom Model
   * @param dependencyModel Dependency 相關資訊
   * @return 版本號碼
   */
  private static String resolveVersion(Model mavenModel, Dependency dependencyModel) {
    // return result
    String version = dependencyModel.getVersion();

    // 檢查是否沒有宣告 version，例如繼承 parent dependenciesManagement
    if (version == null && mavenModel.getDependencyManagement() != null) {
      // 從 dependencyManagement 尋找
      Dependency managementDependency = mavenModel.getDependencyManagement()
          .getDependencies().stream()
          // 過濾出有相同 groupId + artifactId 的 managementDependency
          .filter(dmd -> Objects.equals(dmd.getGroupId(), dependencyModel.getGroupId()) &&
              Objects.equals(dmd.getArtifactId(), dependencyModel.getArtifactId()))
          .findFirst().orElse(null);
      // 依據 managementDependency 查到 version 資訊
      if (managementDependency != null) {
        // Example: a dependency with no version, matched by groupId and artifactId to a managed
        // entry with version 1.2, resolves to 1.2; without a match the version stays null.
        version = managementDependency.getVersion();
      }
    }

    // 若版本號碼是參數形態，則替換為實際版本號碼
    if (version != null && version.startsWith("${") && version.endsWith("}")) {
      // "${lib.version}" yields key lib.version; only this pom's own properties are searched, and
      // an unknown key leaves the placeholder text unchanged.
      String propertyKey = version.substring(2, version.length() - 1);
      if (mavenModel.getProperties().containsKey(propertyKey)) {
        version = mavenModel.getProperties().getProperty(propertyKey);
      }
    }

    return version;
  }
}
