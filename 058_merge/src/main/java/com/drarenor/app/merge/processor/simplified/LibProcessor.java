/*
 * Builds lib directory paths: a source app's lib sits under its compile-output backend directory,
 * and the merged app's lib under workspace/dap-merged-app, for example /w/dap-merged-app/lib for
 * workspace /w.
 */
package com.drarenor.app.merge.processor.simplified;

import com.drarenor.app.merge.SimplifiedDAPUtils;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;

import java.io.File;

public final class LibProcessor {

    private LibProcessor() {
    }

    public static String getSourceLibDir(SourceSimplifiedAppInfo appInfo) {

        String compileOutputBackendDir = SimplifiedDAPUtils.getCompileOutputBackendPath(appInfo).toFile().getAbsolutePath();

        return compileOutputBackendDir + File.separator + "lib";
    }

    public static String getTargetLibDir(String workspace) {
        return workspace + File.separator + "dap-merged-app"
                + File.separator + "lib";
    }
}
