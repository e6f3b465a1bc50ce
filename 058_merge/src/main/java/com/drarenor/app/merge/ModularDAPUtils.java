/*
 * Locates a modular application's module pom.xml under the workspace and the application's root
 * directory, and fails fast when it is absent.
 */
package com.drarenor.app.merge;

import com.drarenor.app.merge.exception.MergeAppException;
import com.drarenor.app.merge.pojo.SourceAppInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ModularDAPUtils {

    public static final String MODULAR_DAP_RELATIVE_PATH_MODULE_POM_XML = "develop/module/pom.xml";

    /**
     * Resolves workspace/rootDir/develop/module/pom.xml and throws MergeAppException with the
     * absolute path if no file exists there.
     */
    public static Path getModulePOMXmlPath(MergeAppContext context, SourceAppInfo sourceAppInfo) {
        Path modulePomPath = Paths.get(context.getWorkspace(), sourceAppInfo.getRootDir(), ModularDAPUtils.MODULAR_DAP_RELATIVE_PATH_MODULE_POM_XML);
        if(!Files.exists(modulePomPath)){
            throw new MergeAppException(String.format("模組 pom.xml 不存在! 路徑:%s", modulePomPath.toAbsolutePath()));
        }
        return modulePomPath;
    }


}
