/*
 * Locates the modules of source apps and copies folder trees into the merged app. getModuleNames
 * finds module folders by their pom.xml. getModuleTargetPaths turns those names into compiled
 * output folders and records any module without output in the context's invalid module list.
 * moduleCopier copies a folder tree. The model-driven commons folder has conf but no pom.xml, so
 * getModuleNames skips it, and it is reached separately through getModelDrivenCommonsModulePath.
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
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 模組相關處理。來源應用的模組位於 develop/module/{模組名} (各自有 pom.xml)，
 * 編譯後的模組位於 develop/module/{模組名}/target/{模組名}。
 */
public final class ModuleProcessor {

    private static final Logger log = LogManager.getLogger(ModuleProcessor.class);

    static final String FILE_NAME_POM_XML = "pom.xml";

    /**
     * 中介資料驅動(低代碼)應用的共用模組: 只有 conf 目錄, 沒有 pom.xml 與編譯結果
     */
    static final String MODEL_DRIVEN_COMMONS_MODULE = "commons";

    private ModuleProcessor() {
    }

    /**
     * 來源應用的模組目錄: workspace/rootDir/develop/module
     */
    public static String getModuleDir(String workspace, String rootDir) {
        return Paths.get(workspace, rootDir, FileProcessor.DEVELOP_DIR, FileProcessor.MODULE_DIR).toString();
    }

    /**
     * 合併之後的應用層模組目錄: workspace/dap-merged-app/application/module
     */
    public static String getTargetModuleDir(String workspace) {
        return Paths.get(workspace, FileProcessor.TARGET_ROOT_DIR, FileProcessor.APPLICATION_DIR, FileProcessor.MODULE_DIR).toString();
    }

    /**
     * 編譯後的模組目錄: workspace/rootDir/develop/module/{模組名}/target/{模組名}
     */
    public static String getPackagedModuleDir(String workspace, String rootDir, String moduleName) {
        return Paths.get(getModuleDir(workspace, rootDir), moduleName, FileProcessor.TARGET_DIR, moduleName).toString();
    }

    /**
     * Module names are the sub folders of the module dir that hold a pom.xml, in name order; a
     * missing module dir gives an empty list.
     */
    public static List<String> getModuleNames(String moduleDir) {
        Path modulePath = Paths.get(moduleDir);
        if (!Files.isDirectory(modulePath)) {
            return new ArrayList<>();
        }
        // Files.list looks one level deep only, and a sub folder counts as a module only when its
        // pom.xml is a regular file. Names sort in natural String order: folders b, a, and commons
        // without pom.xml give [a, b].
        try (Stream<Path> paths = Files.list(modulePath)) {
            return paths.filter(p -> Files.isRegularFile(p.resolve(FILE_NAME_POM_XML)))
                    .map(p -> p.getFileName().toString())
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            log.error("讀取模組目錄時出錯: " + e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * 取得編譯後的模組路徑。沒有編譯結果的模組不合併, 記錄到 context 的不符合規則的模組清單。
     */
    public static List<Path> getModuleTargetPaths(MergeAppContext context, String moduleDir) {
        List<Path> result = new ArrayList<>();
        for (String moduleName : getModuleNames(moduleDir)) {
            // Same layout as getPackagedModuleDir, but resolved under the given moduleDir instead
            // of being rebuilt from workspace and rootDir.
            Path packagedPath = Paths.get(moduleDir, moduleName, FileProcessor.TARGET_DIR, moduleName);
            if (Files.isDirectory(packagedPath)) {
                result.add(packagedPath);
            } else {
                log.warn(MergeAppUtils.indentMessage(3, "模組沒有編譯結果: " + packagedPath.toFile().getAbsolutePath()));
                // The module is left out of the result and its name is added to the context's
                // invalid module names. The indent level is fixed at 3 rather than taken from the
                // context.
                context.getInvalidModuleNames().add(moduleName);
            }
        }
        return result;
    }

    /**
     * 中介資料驅動的組態目錄 develop/module/commons/conf; commons 是一般模組(有 pom.xml)或不存在時返回 null。
     */
    public static Path getModelDrivenCommonsModulePath(MergeAppContext context, SourceAppInfo appInfo) {
        Path commonsPath = Paths.get(getModuleDir(context.getWorkspace(), appInfo.getRootDir()), MODEL_DRIVEN_COMMONS_MODULE);
        Path confPath = commonsPath.resolve(FileProcessor.CONF_DIR);
        // Both checks are needed: conf must be a directory and pom.xml must be absent, because a
        // commons folder with pom.xml is a normal module that getModuleNames already returns.
        if (Files.isDirectory(confPath) && !Files.exists(commonsPath.resolve(FILE_NAME_POM_XML))) {
            return confPath;
        }
        return null;
    }

    /**
     * Copies with overwrite on, so files already present in the target are replaced.
     */
    public static void moduleCopier(String sourceDir, String targetDir) {
        moduleCopier(sourceDir, targetDir, true);
    }

    /**
     * 遞歸複製模組目錄
     *
     * @param overwrite false 時保留目標中已存在的同名檔案
     */
    public static void moduleCopier(String sourceDir, String targetDir, boolean overwrite) {
        Path source = Paths.get(sourceDir);
        Path target = Paths.get(targetDir);
        // Files.walk visits a directory before its contents, so each target folder is created
        // before files are copied into it. The source root maps to the target root through an
        // empty relative path, so the target root is created too.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path targetPath = target.resolve(source.relativize(path));
                if (Files.isDirectory(path)) {
                    Files.createDirectories(targetPath);
                } else if (overwrite) {
                    Files.copy(path, targetPath, StandardCopyOption.REPLACE_EXISTING);
                } else if (Files.notExists(targetPath)) {
                    Files.copy(path, targetPath);
                }
            }
        } catch (IOException e) {
            log.error(MergeAppUtils.indentMessage(2, "複製模組時出錯: " + e.getMessage()), e);
        }
    }
}
