/*
 * Handles the two data-permission JSON files during an app merge. For the target app each file
 * found in its conf folder is copied over into the merged application conf; for every other app it
 * only logs, per file, whether it exists and needs manual merging. A copy failure is logged and
 * does not stop the reporting pass.
 */
package com.drarenor.app.merge.processor.modular;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.MergeAppUtils;
import com.drarenor.app.merge.pojo.SourceAppInfo;
import com.drarenor.app.merge.processor.FileProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 數據權限元數據檔案相關處理: 目標應用的檔案複製到合併後的 application/conf,
 * 其他應用的檔案只記錄, 由人工處理合併。
 */
public final class DataPermissionProcessor {

    private static final Logger log = LogManager.getLogger(DataPermissionProcessor.class);

    static final String FILE_NAME_SCHEMAS = "data-permission-schemas-application.json";

    static final String FILE_NAME_VALUES = "data-permission-values-application.json";

    private DataPermissionProcessor() {
    }

    /**
     * Every app's files are looked up under its root folder in the same develop and conf folders
     * that AppPropsProcessor reads.
     */
    private static Path getDataPermissionFile(MergeAppContext context, SourceAppInfo sourceAppInfo, String fileName) {
        return Paths.get(context.getWorkspace(), sourceAppInfo.getRootDir(), FileProcessor.DEVELOP_DIR, FileProcessor.CONF_DIR, fileName);
    }

    /**
     * 合併數據權限配置檔
     *
     * @param context 合併應用上下文
     */
    public static void merge(MergeAppContext context) {
        log.info(MergeAppUtils.createSubStepTitleMessage(context, "數據權限元數據文件", String.format("%s/%s", FILE_NAME_SCHEMAS, FILE_NAME_VALUES)));
        log.info(MergeAppUtils.createSubSubStepTitleMessage(context, "應用", context.getTargetAppInfo().getUniqueId()));

        String[] files = {FILE_NAME_SCHEMAS, FILE_NAME_VALUES};
        // One try covers both files, so an IOException on the schemas file also skips copying the
        // values file.
        try {
            for (String file : files) {
                Path sourcePath = getDataPermissionFile(context, context.getTargetAppInfo(), file);
                boolean exists = Files.exists(sourcePath);
                // The logger fills {} with the file name.
                log.info(MergeAppUtils.indentMessage(context, exists ? "複製文件: {}" : "不複製不存在的文件: {}"), file);
                if (exists) {
                    Path targetPath = Paths.get(FileProcessor.getTargetApplicationConfDir(context.getWorkspace()), file);
                    Files.createDirectories(targetPath.getParent());
                    // REPLACE_EXISTING overwrites a copy from an earlier run instead of failing
                    // with FileAlreadyExistsException.
                    Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException ioException) {
            log.error(MergeAppUtils.indentMessage(context, "數據權限配置複製失敗！"), ioException);
        }

        for (SourceAppInfo sourceApp : context.getAppInfoMap().values()) {
            // The target app is skipped here because its files were handled by the copy loop
            // above.
            if (!sourceApp.isTarget()) {
                log.info(MergeAppUtils.createSubSubStepTitleMessage(context, "應用", sourceApp.getUniqueId()));
                for (String file : files) {
                    boolean exists = Files.exists(getDataPermissionFile(context, sourceApp, file));
                    log.info(MergeAppUtils.indentMessage(context, exists ? "請人工處理合併, 文件: {}" : "不存在的文件: {}"), file);
                }
            }
        }

        // The closing message uses the fixed indent level 2 rather than the context's indent.
        log.info(MergeAppUtils.indentMessage(2, "合併完成！"));
    }
}
