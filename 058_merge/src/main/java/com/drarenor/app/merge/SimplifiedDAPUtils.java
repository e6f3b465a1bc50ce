/*
 * Resolves paths inside a simplified-architecture application's source tree for the merge tool.
 * getBackendPath finds the single folder ending in "_backend" under the workspace. The other path
 * methods start from the backend path stored on a SourceSimplifiedAppInfo and first call
 * checkIfBackendExists, so an app flagged as having no backend fails with MergeAppException. Four
 * of them also check that the built path exists before returning it. getApplicationPropertiesPath
 * skips that check, and getMergedAppConfDir only joins a string onto the context's merged app
 * path.
 */
package com.drarenor.app.merge;

import com.drarenor.app.merge.exception.MergeAppException;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

public class SimplifiedDAPUtils {

    public static final String FILE_NAME_POM_XML = "pom.xml";
    public static final String FOLDER_NAME_DEVELOP = "develop";
    /**
     * Built with File.separator, giving "develop/conf" on Unix and "develop\conf" on Windows.
     * Paths.get then treats it as two path segments.
     */
    public static final String FOLDER_NAME_DEVELOP_CONF = FOLDER_NAME_DEVELOP + File.separator + "conf";
    // 放置backend folder 編譯後輸出內容的資料夾名稱
    public static final String  FOLDER_NAME_COMPILE_OUTPUT_PATH = FOLDER_NAME_DEVELOP + File.separator + "target";
    public static final String FOLDER_NAME_THIRD_PARTY_LIBRARY = "DWThirdPartyLibrary";
    static final String DEFAULT_FILE_PATH = FOLDER_NAME_DEVELOP + "/src/main/resources/META-INF";

    /**
     * 取得application的backend folder路徑
     *
     * @param appSourceCodeFolderName 應用的原始碼文件夾的全名(full name)
     */
    public static Path getBackendPath(MergeAppContext context, String appSourceCodeFolderName) throws MergeAppException {

        // Kept lowercase because each folder name is lowercased before the comparison, so
        // "App_BACKEND" and "app_backend" both match.
        String backendFolderNameSuffix = "_backend";

        // Workspace and folder name are joined, for example "/ws" and "appA" give "/ws/appA".
        File file = Paths.get(context.getWorkspace(), appSourceCodeFolderName).toFile();
        if (file.exists() && file.isDirectory()) {
            // 列出所有名稱(轉小寫後)以 _backend 結尾的文件夾
            File[] backendFolders = file.listFiles((dir, name) -> {
                File currentFile = new File(dir, name);
                return currentFile.isDirectory() && name.toLowerCase().endsWith(backendFolderNameSuffix);
            });

            // Exactly one match is required, so the backend is never chosen arbitrarily. Zero
            // matches and several matches each throw, and the second message lists the clashing
            // names joined by ", ".
            if (backendFolders.length == 1) {
                return backendFolders[0].toPath();
            } else if (backendFolders.length == 0) {
                throw new MergeAppException(String.format("沒有任何後綴為 %s 的文件夾在應用(%s)源碼文件夾中!", backendFolderNameSuffix, appSourceCodeFolderName));
            } else {
                throw new MergeAppException(String.format("存在一個以上後綴名為 %s 的文件夾:%s 在應用:%s 源碼文件夾中!", backendFolderNameSuffix, Arrays.stream(backendFolders).map(f -> f.getName()).collect(Collectors.joining(", ")), appSourceCodeFolderName));
            }
        } else {
            // Covers both a missing path and a path that is a plain file.
            throw new MergeAppException("應用源碼文件名對應的文件夾並不存在, 或者不是一個文件夾!");
        }
    }

    /**
     * 取得簡化架構的 backend 根 pom.xml，路徑如下：
     * ${backend_folder}/pom.xml
     */
    public static Path getRootPOMXmlPath(SourceSimplifiedAppInfo sourceAppInfo) throws MergeAppException {

        // Fails before any path building when the app has no backend.
        checkIfBackendExists(sourceAppInfo);

        // getAbsolutePath resolves a relative backend path against the working directory, for
        // example "/ws/appA/appA_backend/pom.xml".
        Path pomXmlPath = Paths.get(sourceAppInfo.getBackendPath().toFile().getAbsolutePath(), FILE_NAME_POM_XML);

        if (Files.exists(pomXmlPath)) {
            return pomXmlPath;
        } else {
            throw new MergeAppException(String.format("根 pom.xml 不存在! 路徑:%s", pomXmlPath.toAbsolutePath()));
        }
    }

    /**
     * 取得簡化架構的 application.properties，路徑如下：
     * ${backend_folder}/${設定檔所在資料夾}/application.properties
     * 如果設定檔所在資料夾名稱不存在時直接返回此路徑
     *
     * @param context 合併上下文對象
     * @param sourceAppInfo 要取得 application.properties 所在的原始應用來源訊息
     * @return 簡化架構的 application.properties 所在的路徑
     */
    public static Path getApplicationPropertiesPath(MergeAppContext context, SourceSimplifiedAppInfo sourceAppInfo) {

        checkIfBackendExists(sourceAppInfo);

        // Builds the same path as getDevelopConfApplicationPropertiesPath but never checks the
        // disk, so the caller gets a path even when the file is absent.
        Path applicationPropertiesPath = Paths.get(sourceAppInfo.getBackendPath().toFile().getAbsolutePath(), FOLDER_NAME_DEVELOP_CONF, "application.properties");

        return applicationPropertiesPath;
    }

    /**
     * 取得合併後應用的設定檔資料夾(conf)的完整路徑
     *
     * @param context 合併上下文對象
     * @return 合併後應用的設定檔資料夾(conf)的完整路徑
     */
    public static String getMergedAppConfDir(MergeAppContext context) {
        // Plain string concatenation, so a merged app path of "/out/merged" gives
        // "/out/merged/conf".
        return context.getMergedAppPath() + File.separator + "conf";
    }

    /**
     * 取得簡化架構的第三方類庫 pom.xml，路徑如下：
     * ${backend_folder}/DWThirdPartyLibrary/pom.xml
     */
    public static Path getThirdPartyLibraryPOMXmlPath(SourceSimplifiedAppInfo sourceAppInfo) throws MergeAppException {

        checkIfBackendExists(sourceAppInfo);

        // Yields "${backend}/DWThirdPartyLibrary/pom.xml", for example
        // "/ws/appA/appA_backend/DWThirdPartyLibrary/pom.xml".
        Path pomXmlPath = Paths.get(sourceAppInfo.getBackendPath().toFile().getAbsolutePath(), FOLDER_NAME_THIRD_PARTY_LIBRARY, FILE_NAME_POM_XML);

        if (Files.exists(pomXmlPath)) {
            return pomXmlPath;
        } else {
            throw new MergeAppException(String.format("第三方類庫 pom.xml 不存在! 路徑:%s", pomXmlPath.toAbsolutePath()));
        }
    }

    /**
     * 取得簡化架構的 application.properties，路徑如下：
     * ${backend_folder} + FOLDER_NAME_DEVELOP_CONF + "application.properties"
     */
    public static Path getDevelopConfApplicationPropertiesPath(SourceSimplifiedAppInfo sourceAppInfo) throws MergeAppException {

        checkIfBackendExists(sourceAppInfo);

        Path pomXmlPath = Paths.get(sourceAppInfo.getBackendPath().toFile().getAbsolutePath(), FOLDER_NAME_DEVELOP_CONF, "application.properties");

        if (Files.exists(pomXmlPath)) {
            return pomXmlPath;
        } else {
            throw new MergeAppException(String.format("application.properties 不存在! 路徑:%s", pomXmlPath.toAbsolutePath()));
        }
    }

    /**
     * 取得編譯輸出路徑的backend資料夾，路徑如下：
     * ${backend_folder} + FOLDER_NAME_COMPILE_OUTPUT_PATH + ${backendfolder}
     */
    public static Path getCompileOutputBackendPath(SourceSimplifiedAppInfo sourceAppInfo) throws MergeAppException {

        checkIfBackendExists(sourceAppInfo);

        File backendFile = sourceAppInfo.getBackendPath().toFile();
        // The backend folder's own name is repeated under develop/target. For example,
        // "/ws/appA/appA_backend" gives "/ws/appA/appA_backend/develop/target/appA_backend".
        Path outputBackendPath = Paths.get(backendFile.getAbsolutePath(), FOLDER_NAME_COMPILE_OUTPUT_PATH, backendFile.getName());

        if (Files.exists(outputBackendPath)) {
            return outputBackendPath;
        } else {
            throw new MergeAppException(String.format("編譯輸出路徑的 backend 文件夾不存在! 路徑:%s", outputBackendPath.toAbsolutePath()));
        }
    }

    /**
     * 判斷SourceAppInfo對象中是否如果沒有找到有效的backend folder, 就將拋出異常
     */
    private static boolean checkIfBackendExists(SourceSimplifiedAppInfo sourceAppInfo) throws MergeAppException {
        // The method either throws or returns true, so callers rely on the exception and ignore
        // the return value.
        if (sourceAppInfo.isBackendNotFound()) {
            throw new MergeAppException(String.format("沒有 Backend 文件夾", sourceAppInfo.getUniqueId()));
        }

        return true;
    }
}
