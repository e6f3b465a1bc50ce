/*
 * Finds the platform folder in a source app's compiled backend output and in the merged app, and
 * copies a directory tree into another. The path helpers and the copy method share no state, so
 * callers must pass the resolved paths to copy themselves.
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
 * platform的處理程序
 *
 */
public final class PlatformProcessor {

    private static final Logger log = LogManager.getLogger(PlatformProcessor.class);

    private PlatformProcessor() { }

    /**
     * 取得 platform folder 的位置
     * 
     * @param appInfo 簡化架構的資訊
     * @return 實際的platform folder所在
     */
    public static String getPlatformDir(SourceSimplifiedAppInfo appInfo) {
        String compileOutputBackendDir = SimplifiedDAPUtils.getCompileOutputBackendPath(appInfo).toFile().getAbsolutePath();
        return compileOutputBackendDir + File.separator +
                File.separator +
                "platform";
    }
    
    public static String getMergedAppPlatformPath(MergeAppContext context){
        // Paths.get joins the merged app path with "platform". An absolute path is then resolved
        // against the working directory if the merged path was relative.
        return Paths.get(context.getMergedAppPath(), "platform").toFile().getAbsolutePath();
    }


    /**
     * Recursive copy. Directories are recreated and files overwritten. Any exception is only
     * logged, so the caller is not told of a failure, and the entries left unvisited at that level
     * are skipped.
     */
    public static void copy(Path sourceDirectoryLocation, Path destinationDirectoryLocation) {
        try {
            Files.createDirectories(destinationDirectoryLocation);
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(sourceDirectoryLocation)) {
                for (Path sourcePath : directoryStream) {
                    Path destinationPath = destinationDirectoryLocation.resolve(sourceDirectoryLocation.relativize(sourcePath));
                    if (Files.isDirectory(sourcePath))
                        copy(sourcePath, destinationPath);
                    else
                        Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (Exception e) {
            log.error("9,複製platform文件夾時出錯: " + e.getMessage());
        }
    }
   
}
