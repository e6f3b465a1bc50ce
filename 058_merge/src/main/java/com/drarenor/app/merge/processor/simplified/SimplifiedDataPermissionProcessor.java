/*
 * Handles the two data-permission JSON files, schemas and values, during a merge. The path helpers
 * place source copies in a backend's develop/conf and merged copies in conf under the merged app
 * path. The deprecated helpers give the same paths as the two fileName-based helpers with a fixed
 * name. merge copies only the target app's files into the merged conf, and for each other app only
 * logs whether each file exists so it can be merged by hand.
 */
package com.drarenor.app.merge.processor.simplified;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.MergeAppUtils;
import com.drarenor.app.merge.pojo.SourceAppInfo;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 數據權限元數據檔案相關處理
 */
public final class SimplifiedDataPermissionProcessor {

    /**
     * logger
     */
    private static final Logger log = LogManager.getLogger(SimplifiedDataPermissionProcessor.class);

    private SimplifiedDataPermissionProcessor() {
    }

    static final String FILE_NAME_SCHEMAS = "data-permission-schemas-application.json";

    static final String FILE_NAME_VALUES = "data-permission-values-application.json";

    //-- 目標檔

    @Deprecated
    public static String getMergedDataPermissionSchemas(MergeAppContext context) {
        Path mergedSchemasPath = Paths.get(context.getMergedAppPath(), "conf", FILE_NAME_SCHEMAS);
        return mergedSchemasPath.toFile().getAbsolutePath();
    }

    @Deprecated
    public static String getMergedDataPermissionValues(MergeAppContext context) {
        Path mergedValuesPath = Paths.get(context.getMergedAppPath(), "conf", FILE_NAME_VALUES);
        return mergedValuesPath.toFile().getAbsolutePath();
    }

    //-- 來源檔

    @Deprecated
    public static String getDataPermissionSchemas(MergeAppContext context, SourceSimplifiedAppInfo sourceAppInfo) {
        Path sourceSchemasPath = sourceAppInfo.getBackendPath().resolve("develop").resolve("conf").resolve(FILE_NAME_SCHEMAS);
        return sourceSchemasPath.toFile().getAbsolutePath();
    }

    @Deprecated
    public static String getDataPermissionValues(MergeAppContext context, SourceSimplifiedAppInfo sourceAppInfo) {
        Path sourceValuesPath = sourceAppInfo.getBackendPath().resolve("develop").resolve("conf").resolve(FILE_NAME_VALUES);
        return sourceValuesPath.toFile().getAbsolutePath();
    }

    /**
     * 取得合併後數據權限配置檔路徑
     *
     * @param context  合併應用上下文
     * @param fileName 配置檔名稱
     * @return 合併後數據權限配置檔路徑
     */
    public static String getMergedDataPermissionFileLocation(MergeAppContext context, String fileName) {

        Path dataPermissionPath = Paths.get(context.getMergedAppPath(), "conf", fileName);

        return dataPermissionPath.toFile().getAbsolutePath();
    }

    /**
     * 取得來源數據權限配置檔路徑
     *
     * @param context       合併應用上下文
     * @param sourceAppInfo 原始應用資訊
     * @param fileName      配置檔名稱
     * @return 來源數據權限配置檔路徑
     */
    public static String getDataPermissionFileLocation(MergeAppContext context, SourceSimplifiedAppInfo sourceAppInfo, String fileName) {
        // Unlike the merged location, this path starts from the app's backend path, e.g.
        // backend/develop/conf/data-permission-values-application.json.
        Path sourceFilePath = sourceAppInfo.getBackendPath().resolve("develop").resolve("conf").resolve(fileName);
        return sourceFilePath.toFile().getAbsolutePath();
    }

    /**
     * 合併數據權限配置檔
     *
     * @param context 合併應用上下文
     */
    public static void merge(MergeAppContext context) {

        Map<String, SourceAppInfo> sourceApps = context.getAppInfoMap();

        //複製配置檔
        log.info(MergeAppUtils.createSubStepTitleMessage(context, "數據權限元數據文件", String.format("%s/%s", FILE_NAME_SCHEMAS, FILE_NAME_VALUES)));

        //複製和建數據權限配置檔到目標檔
        log.info(MergeAppUtils.createSubSubStepTitleMessage(context, "應用", context.getTargetAppInfo().getUniqueId()));

        // The two files are handled independently, so either may be copied while the other is
        // absent.
        String[] files = {FILE_NAME_SCHEMAS, FILE_NAME_VALUES};

        // One try covers the whole loop, so an I/O error on the schemas file also skips the values
        // file. Reporting for the other apps still runs below.
        try {
            //如果和建應用數據權限配置檔存在則複製到目標應用
            for (String file : files) {

                // The target here, and each other app below, must be a SourceSimplifiedAppInfo, or
                // the cast fails.
                String sourceAppDataPermissionFileLocation = getDataPermissionFileLocation(context, (SourceSimplifiedAppInfo) context.getTargetAppInfo(), file);

                Path sourceAppDataPermissionFilePath = Paths.get(sourceAppDataPermissionFileLocation);

                boolean sourceAppDataPermissionFileExists = Files.exists(sourceAppDataPermissionFilePath);
                // The chosen message holds a {} placeholder that log4j fills with the file name
                // passed as the extra argument.
                log.info(MergeAppUtils.indentMessage(context, sourceAppDataPermissionFileExists ? "複製文件: {}" : "不複製不存在的文件: {}"), file);

                String targetFile = getMergedDataPermissionFileLocation(context, file);
                Path targetFilePath = Paths.get(targetFile);

                if (sourceAppDataPermissionFileExists) {

                    // This runs only when the target file is absent; createDirectories then makes
                    // conf and any missing parents so the copy has a place to land.
                    if (Files.notExists(targetFilePath)) {
                        Files.createDirectories(targetFilePath.getParent());
                    }

                    //複製來源檔到目標檔
                    Files.copy(sourceAppDataPermissionFilePath, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException ioException) {
            log.error(MergeAppUtils.indentMessage(context, "數據權限配置複製失敗！"), ioException);
        }

        //取得被和建應用數據權限配置檔路徑
        for (SourceAppInfo sourceApp : sourceApps.values()) {
            // Nothing from these apps is copied or written by this method; an existing file is
            // only reported for manual merging.
            if (!sourceApp.isTarget()) {

                log.info(MergeAppUtils.createSubSubStepTitleMessage(context, "應用", sourceApp.getUniqueId()));

                for (String file : files) {

                    String sourceAppDataPermissionFileLocation = getDataPermissionFileLocation(context, (SourceSimplifiedAppInfo) sourceApp, file);
                    Path sourceAppDataPermissionFilePath = Paths.get(sourceAppDataPermissionFileLocation);

                    boolean sourceAppDataPermissionFileExists = Files.exists(sourceAppDataPermissionFilePath);
                    log.info(MergeAppUtils.indentMessage(context, sourceAppDataPermissionFileExists ? "請人工處理合併, 文件: {}" : "不存在的文件: {}"), file);

                }
            }
        }

        log.info(MergeAppUtils.indentMessage(2, "合併完成！"));
    }

}
