/*
 * Builds language and config directory paths as strings joined with the platform separator. A
 * source app's lang directory sits under its compile-output backend path, and the merged app's
 * lang and conf directories sit directly under the merged app path.
 */
package com.drarenor.app.merge.processor.simplified;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.SimplifiedDAPUtils;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SimplifiedLangProcessor {

    private static final Logger log = LogManager.getLogger(SimplifiedLangProcessor.class);

    private SimplifiedLangProcessor() {
    }

    public static String getLanguageDir(SourceSimplifiedAppInfo appInfo) {
        String compileOutputBackendDir = SimplifiedDAPUtils.getCompileOutputBackendPath(appInfo).toFile().getAbsolutePath();

        return compileOutputBackendDir + File.separator + "lang";
    }

    public static String getTargetLanguageDir(MergeAppContext context) {
        return context.getMergedAppPath() + File.separator + "lang";
    }

    public static String getTargetConfigDir(MergeAppContext context) {
        return context.getMergedAppPath() + File.separator + "conf";
    }
}
