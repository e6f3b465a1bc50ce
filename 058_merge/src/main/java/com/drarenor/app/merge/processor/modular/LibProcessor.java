package com.drarenor.app.merge.processor.modular;

import com.drarenor.app.merge.processor.FileProcessor;

import java.nio.file.Paths;

/**
 * Builds lib directory paths for a modular source app and for the merged app.
 */
public final class LibProcessor {

    private LibProcessor() {
    }

    /**
     * 合併之後的應用層類庫目錄: workspace/dap-merged-app/application/lib
     */
    public static String getTargetLibDir(String workspace) {
        return Paths.get(workspace, FileProcessor.TARGET_ROOT_DIR, FileProcessor.APPLICATION_DIR, FileProcessor.LIB_DIR).toString();
    }

    /**
     * 來源應用自帶的類庫目錄: workspace/rootDir/develop/lib
     */
    public static String getLibJarDir(String workspace, String rootDir) {
        // Only builds the path; the folder may not exist.
        return Paths.get(workspace, rootDir, FileProcessor.DEVELOP_DIR, FileProcessor.LIB_DIR).toString();
    }

    /**
     * 來源應用第三方類庫編譯後的 jar 目錄: workspace/rootDir/develop/DWThirdPartyLibrary/target/dependency
     */
    public static String get3rdPartyJarDir(String workspace, String rootDir) {
        // These jars are there only after the third-party library has been built; the path is
        // returned whether or not it exists.
        return Paths.get(workspace, rootDir, FileProcessor.DEVELOP_DIR, FileProcessor.THIRD_PARTY_LIBRARY_DIR,
                FileProcessor.TARGET_DIR, FileProcessor.DEPENDENCY_DIR).toString();
    }
}
