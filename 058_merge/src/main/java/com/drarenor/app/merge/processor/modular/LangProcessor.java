/*
 * Builds the two language folder paths used when merging apps: the one in a source app's develop
 * tree and the one under the merged app's application tree, each joined with Paths.get and
 * returned as a string.
 */
package com.drarenor.app.merge.processor.modular;

import com.drarenor.app.merge.processor.FileProcessor;

import java.nio.file.Paths;

/**
 * 多語系檔處理程序
 */
public final class LangProcessor {

    private LangProcessor() {
    }

    /**
     * 來源應用的 lang folder: workspace/rootDir/develop/lang
     */
    public static String getLanguageDir(String workspace, String rootDir) {
        return Paths.get(workspace, rootDir, FileProcessor.DEVELOP_DIR, FileProcessor.LANGUAGE_DIR).toString();
    }

    /**
     * 合併之後的應用層 lang folder: workspace/dap-merged-app/application/lang
     */
    public static String getTargetLanguageDir(String workspace) {
        return Paths.get(workspace, FileProcessor.TARGET_ROOT_DIR, FileProcessor.APPLICATION_DIR, FileProcessor.LANGUAGE_DIR).toString();
    }
}
