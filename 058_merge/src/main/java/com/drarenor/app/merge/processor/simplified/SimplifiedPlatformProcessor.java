/*
 * Gives platform directory paths for a source app's compile output and for the merged app, and
 * copies a directory tree. copy creates the target directory, then walks the source entries. It
 * recurses into subdirectories and overwrites files that already exist in the target.
 */
package com.drarenor.app.merge.processor.simplified;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.SimplifiedDAPUtils;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * platform相關操作
 */
public final class SimplifiedPlatformProcessor {
    /**
     * logger
     */
    private static final Logger log = LogManager.getLogger(SimplifiedPlatformProcessor.class);

    private SimplifiedPlatformProcessor() {
    }

    public static String getPlatformDir(SourceSimplifiedAppInfo appInfo) {
        String compileOutputBackendDir = SimplifiedDAPUtils.getCompileOutputBackendPath(appInfo).toFile().getAbsolutePath();

        return compileOutputBackendDir + File.separator + File.separator + "platform";
    }

    public static String getMergedAppPlatformPath(MergeAppContext context) {
        return Paths.get(context.getMergedAppPath(), "platform").toFile().getAbsolutePath();
    }

    /**
     * 遞歸複製目錄下的所有內容到新的路徑
     *
     * @param sourceDir 來源路徑
     * @param targetDir 目標路徑
     */
    public static void copy(Path sourceDir, Path targetDir) {

        try {
            // The target is created first, with any missing parents, so each file copy below has a
            // directory to write into.
            Files.createDirectories(targetDir);

            // 遍歷目錄下的所有檔案和子目錄
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourceDir)) {
                for (Path entry : stream) {
                    // 計算檔案或子目錄在目標目錄中的路徑
                    Path targetEntry = targetDir.resolve(sourceDir.relativize(entry));
                    // isDirectory follows symbolic links, so a linked directory is copied as real
                    // contents.
                    if (Files.isDirectory(entry)) {
                        // 遞歸複製子目錄
                        copy(entry, targetEntry);
                    } else {
                        // 複製檔案
                        Files.copy(entry, targetEntry, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are logged, not thrown. A failure inside a nested call stops only that
            // subdirectory, and the outer loop goes on with its next entry.
            log.error("9,複製platform文件夾時出錯: " + ex.getMessage());
        }
    }
}
