package com.drarenor.app.merge.processor.simplified;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.SimplifiedDAPUtils;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 多語系檔處理程序
 *
 */
public final class LangProcessor {
    /**
     * The logger is declared but never used in this class.
     */
    private static final Logger log = LogManager.getLogger(LangProcessor.class);

    private LangProcessor() { }

    /**
     * 取得 lang folder 的位置
     * 
     * @param appInfo 簡化架構的資訊
     * @return 實際的lang folder所在
     */
    public static String getLanguageDir(SourceSimplifiedAppInfo appInfo) {
        // Resolved to an absolute path so the returned string does not depend on the working
        // directory.
        String compileOutputBackendDir = SimplifiedDAPUtils.getCompileOutputBackendPath(appInfo).toFile().getAbsolutePath();
        return compileOutputBackendDir +
                File.separator +
                "lang";
    }

    /**
     * 取得 lang folder 的位置
     * 
     * @param context merge app context
     * @return 實際的lang folder所在
     */
    public static String getTargetLanguageDir(MergeAppContext context) {
        // Built by plain string joining, so the result is only as absolute as the merged app path
        // itself.
        return context.getMergedAppPath() + File.separator + "lang";
    }
    
}
