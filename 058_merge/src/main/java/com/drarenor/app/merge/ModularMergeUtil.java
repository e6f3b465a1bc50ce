/*
 * Merges several source applications in one workspace into a single target application by naming
 * and copying compiled modules, copying library jars, merging language message files and merging
 * application configuration. checkModuleInfo has to run before mergeModule, because it fills the
 * context's module list, including any renames, and mergeModule copies from that list. Each step
 * reads the apps from the context's app map and passes the file work to processor classes. Most
 * steps handle the non-target apps first and the target app last, but the service retry config
 * merges the target first.
 */
package com.drarenor.app.merge;

import com.drarenor.app.merge.pojo.AppModuleNameInfo;
import com.drarenor.app.merge.pojo.ModelDrivenConfNameInfo;
import com.drarenor.app.merge.pojo.SourceAppInfo;
import com.drarenor.app.merge.processor.FileProcessor;
import com.drarenor.app.merge.processor.modular.AppPropsProcessor;
import com.drarenor.app.merge.processor.modular.DataPermissionProcessor;
import com.drarenor.app.merge.processor.modular.LangProcessor;
import com.drarenor.app.merge.processor.modular.LibProcessor;
import com.drarenor.app.merge.processor.modular.Log4j2Processor;
import com.drarenor.app.merge.processor.modular.ModuleProcessor;
import com.drarenor.app.merge.processor.modular.ServiceRetryProcessor;
import com.drarenor.app.merge.processor.modular.SpringAppProcessor;
import com.drarenor.app.merge.processor.pojo.SourceAppElement;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * 用於模組化合併的Util類別。
 */
public final class ModularMergeUtil {

    /**
     * Shared by every static method here; all progress and conflict messages go through it.
     */
    private final static Logger log = LogManager.getLogger(ModularMergeUtil.class);

    /**
     * Private constructor, since the class only offers static helpers and is never instantiated.
     */
    private ModularMergeUtil() {}

    /**
     * Copies every module recorded in the context's module list into the workspace's merged module
     * directory, using the renamed name when one was set; depends on checkModuleInfo having filled
     * that list.
     */
    public static void mergeModule(MergeAppContext context) {
        log.info(MergeAppUtils.createStepTitleMessage(context, "合併", "模組"));

        for (AppModuleNameInfo moduleInfo : context.getModuleInfoList()) {
            String moduleName = moduleInfo.getOriginalModuleName();
            // A null renamed name means no conflict was found, so the module keeps its original
            // folder name in the merged output.
            String runtimeModuleName = moduleInfo.getRenamedModuleName() == null
                    ? moduleInfo.getOriginalModuleName() : moduleInfo.getRenamedModuleName();
            String title;
            // The case-insensitive check only picks the log title format; when the names differ
            // the original name is shown too, e.g. "order_A1 來自於 order (uid)".
            if (runtimeModuleName.equalsIgnoreCase(moduleName)) {
                title = String.format("%s 來自於 (%s)", runtimeModuleName, moduleInfo.getSourceAppInfo().getUniqueId());
            } else {
                title = String.format("%s 來自於 %s (%s)", runtimeModuleName, moduleName, moduleInfo.getSourceAppInfo().getUniqueId());
            }

            // Model-driven conf entries are not compiled modules: their source is the absolute
            // conf directory stored when the entry was created, and they land under <runtime
            // name>/conf.
            if(moduleInfo instanceof ModelDrivenConfNameInfo) {
                log.info(MergeAppUtils.createSubStepTitleMessage(context,"低代碼模組", title));

                String sourceDir = ((ModelDrivenConfNameInfo) moduleInfo).getConfDir();
                String targetDir = ModuleProcessor.getTargetModuleDir(context.getWorkspace()) + File.separator + runtimeModuleName + File.separator + "conf";
                // Unlike the plain module copy below, this call passes false as a third argument.
                ModuleProcessor.moduleCopier(sourceDir, targetDir,false);
                // Skips the compiled-module copy below, which would look for a packaged module dir
                // that this entry does not have.
                continue;
            }

            log.info(MergeAppUtils.createSubStepTitleMessage(context,"模組", title));
            // Compiled modules are read from the packaged location of their own app's root dir
            // under the original name, then written under the runtime name.
            String sourceDir = ModuleProcessor.getPackagedModuleDir(context.getWorkspace(), moduleInfo.getRootDir(), moduleName);
            String targetDir = ModuleProcessor.getTargetModuleDir(context.getWorkspace()) + File.separator + runtimeModuleName;
            ModuleProcessor.moduleCopier(sourceDir, targetDir);
        }
        log.info(MergeAppUtils.indentMessage(1, "合併模組完成!"));
    }

    /**
     * Builds module name info for every app, decides renames and stores the result in the
     * context's module list, where mergeModule and the app mapping read it.
     */
    public static void checkModuleInfo(MergeAppContext context) {
        log.info(MergeAppUtils.createStepTitleMessage(context, "檢測", "模組名稱"));

        log.info(MergeAppUtils.createSubStepTitleMessage(context, "應用", context.getTargetAppInfo().getUniqueId()));
        // The target app is processed first while the context list is still empty (assuming it
        // starts empty), so its modules never clash and keep their original names.
        List<AppModuleNameInfo> appModuleInfoList = createModuleInfoList(context, context.getTargetAppInfo());
        log.info(MergeAppUtils.indentMessage(2, "**模組清單** " + appModuleInfoList.stream().map(moduleInfo -> moduleInfo.getOriginalModuleName()).collect(Collectors.toList())));
        // Logs whatever invalid names the context holds after this app's scan; this method only
        // reads that collection.
        if (context.getInvalidModuleNames().size() > 0) {
            log.error(MergeAppUtils.indentMessage(2, "!!不符合規則的模組清單!! " + context.getInvalidModuleNames()));
        }
        // Keyed by each app's root dir, holding that app's module infos for the mapping record
        // below.
        Map<String, List<AppModuleNameInfo>> moduleNameInfoMap  = new HashMap<>();
        moduleNameInfoMap.put(context.getTargetAppInfo().getRootDir(), appModuleInfoList);
        // Must be added before the next app is scanned, because createModuleInfoList checks new
        // names against this list.
        context.getModuleInfoList().addAll(appModuleInfoList);

        for (SourceAppInfo appInfo : context.getAppInfoMap().values()) {
            // Skips the target, which was already handled above with its original names.
            if (!appInfo.isTarget()) {
                log.info(MergeAppUtils.createSubStepTitleMessage(context, "應用", appInfo.getUniqueId()));
                appModuleInfoList = createModuleInfoList(context, appInfo);
                log.info(MergeAppUtils.indentMessage(2, "**模組清單** " + appModuleInfoList.stream().map(moduleInfo -> moduleInfo.getOriginalModuleName()).collect(Collectors.toList())));
                if (context.getInvalidModuleNames().size() > 0) {
                    log.error(MergeAppUtils.indentMessage(2, "!!不符合規則的模組清單!! " + context.getInvalidModuleNames()));
                }

                context.getModuleInfoList().addAll(appModuleInfoList);
                moduleNameInfoMap.put(appInfo.getRootDir(), appModuleInfoList);
            }
        }

        // Receives both the per-app map and, through the context, the renames just decided.
        FileProcessor.recordModuleAppMapping(context, moduleNameInfoMap);
        // The LinkedHashSet drops repeated final names while keeping the order in which apps and
        // modules were added.
        log.info(MergeAppUtils.indentMessage(1, "最終合併時產生的模組清單: " + context.getModuleInfoList().stream()
                .map(moduleInfo -> moduleInfo.getRenamedModuleName() == null ? moduleInfo.getOriginalModuleName(): moduleInfo.getRenamedModuleName())
                .collect(Collectors.toCollection(LinkedHashSet::new))));
        log.info(MergeAppUtils.indentMessage(1, "**檢測完成**"));
    }

    /**
     * Creates one info per compiled module path of the app, plus one model-driven conf entry when
     * such a path exists, renaming any name already taken in the context.
     */
    private static List<AppModuleNameInfo> createModuleInfoList(MergeAppContext context, SourceAppInfo appInfo) {
        // Taken once per call, so names are compared only with modules of apps scanned earlier,
        // not with other modules from this same call.
        Set<String> currentModuleNames = context.getModuleInfoList().stream()
                .map(moduleInfo -> moduleInfo.getRenamedModuleName() == null ? moduleInfo.getOriginalModuleName() : moduleInfo.getRenamedModuleName())
                .collect(Collectors.toSet());
        String moduleDir = ModuleProcessor.getModuleDir(context.getWorkspace(), appInfo.getRootDir());
        List<Path> compiledModulePaths = ModuleProcessor.getModuleTargetPaths(context, moduleDir);
        // A one-element array lets the anonymous Function read a flag that is changed after it is
        // created, which a captured local variable cannot be.
        boolean[] isModelDriverCommonsConfPathArray = {false};
        Function<Path /* compiledModulePath */, AppModuleNameInfo> moduleNameInfoCreator = new Function<Path, AppModuleNameInfo>() {
            @Override
            public AppModuleNameInfo apply(Path path) {
                String moduleName = path.getFileName().toString();
                // The flag is read each time apply runs, so the loop below creates plain infos and
                // the later conf path creates a ModelDrivenConfNameInfo.
                final boolean isModelDrivenCommonsConf = isModelDriverCommonsConfPathArray[0];
                final AppModuleNameInfo info;
                if(isModelDrivenCommonsConf) {
                    info = new ModelDrivenConfNameInfo();
                    ((ModelDrivenConfNameInfo) info).setConfDir(path.toFile().getAbsolutePath());
                }else{
                    info = new AppModuleNameInfo();
                }
                info.setSourceAppInfo(appInfo);
                info.setRootDir(appInfo.getRootDir());
                info.setAppId(appInfo.getAppId());
                info.setIamApToken(appInfo.getIamApToken());
                info.setOriginalModuleName(moduleName);

                moduleName = info.getOriginalModuleName();
                // Exact, case-sensitive match: if "order" already exists and this app's id is
                // "A1", the module is renamed "order_A1".
                if (currentModuleNames.contains(moduleName)) {
                    String newGroupName = moduleName + "_" + appInfo.getAppId();
                    log.warn(MergeAppUtils.indentMessage(3, String.format("名稱: %s 已存在, 合併時將重新命名為: %s, 編譯後的模組路徑: %s", moduleName, newGroupName, path.toFile().getAbsolutePath())));
                    info.setRenamedModuleName(newGroupName);
                }

                return info;
            }
        };
        List<AppModuleNameInfo> moduleInfoList = new ArrayList<>();
        // Runs while the flag is still false, so every compiled module path becomes a plain
        // AppModuleNameInfo.
        for(Path compiledModulePath : compiledModulePaths) {
            moduleInfoList.add(moduleNameInfoCreator.apply(compiledModulePath));
        }
        //檢查是否中介資料驅動的組態目錄
        Path modelDrivenCommonsConfPath = ModuleProcessor.getModelDrivenCommonsModulePath(context,appInfo);
        // The flag has to be set before apply is called so this path is built as a conf entry that
        // stores its absolute directory.
        if( modelDrivenCommonsConfPath != null ) {
            isModelDriverCommonsConfPathArray[0] = true;
            moduleInfoList.add(moduleNameInfoCreator.apply(modelDrivenCommonsConfPath));
        }
        return moduleInfoList;
    }

    /**
     * 複製編譯後的模組檔案夾到 application/module, 以及更名重複的模組.
     * @param context
     * @deprecated to {@link #mergeModule(MergeAppContext)}
     */
    @Deprecated
    public static void mergeModule_old(MergeAppContext context) {
        // Older flow that scans module names from disk and detects conflicts by checking whether
        // the target folder already exists, rather than using the context's module list.
        log.info(MergeAppUtils.createStepTitleMessage(context, "合併", "複製編譯後的模組文件夾到 application/module..."));
        String workspace = context.getWorkspace();
        String targetAppRootDir = context.getTargetAppFolderName();
        // key: 專案名, value: app 相關資訊
        Map<String, SourceAppInfo> sourceApps = context.getAppInfoMap();
        // key: rootDir, value: 模組資訊
        Map<String, List<AppModuleNameInfo>> moduleNameInfoMap = new HashMap<>();

        // 取得所有呼叫來源專案的模組資訊
        for (SourceAppInfo sourceAppInfo : sourceApps.values()) {
            List<AppModuleNameInfo> moduleInfoList = new ArrayList<>();
            String moduleDir = ModuleProcessor.getModuleDir(workspace, sourceAppInfo.getRootDir());
            List<String> moduleNames = ModuleProcessor.getModuleNames(moduleDir);
            for (String moduleName : moduleNames) {
                AppModuleNameInfo info = new AppModuleNameInfo();
                info.setSourceAppInfo(sourceAppInfo);
                info.setRootDir(sourceAppInfo.getRootDir());
                info.setAppId(sourceApps.get(sourceAppInfo.getRootDir()).getAppId());
                info.setIamApToken(sourceApps.get(sourceAppInfo.getRootDir()).getIamApToken());
                info.setOriginalModuleName(moduleName);
                moduleInfoList.add(info);
            }
            moduleNameInfoMap.put(sourceAppInfo.getRootDir(), moduleInfoList);
        }

        // 先合併目標專案(target)的模組，若名稱無重複則保留最終模組名稱；若模組名稱重複 targetDir 則會無法複製檔案到路徑
        List<AppModuleNameInfo> targetModuleInfoList = moduleNameInfoMap.get(targetAppRootDir);
        // Target modules are copied first under their original names, which makes those folders
        // the ones later apps collide with.
        for (AppModuleNameInfo info : targetModuleInfoList) {
            String sourceAppRootDir = info.getRootDir();
            String moduleName = info.getOriginalModuleName();
            String sourceDir = ModuleProcessor.getPackagedModuleDir(workspace, sourceAppRootDir, moduleName);
            String targetDir = ModuleProcessor.getTargetModuleDir(workspace) + File.separator + moduleName;
            ModuleProcessor.moduleCopier(sourceDir, targetDir);
        }

        // 合併非目標專案的模組
        for (SourceAppInfo sourceAppInfo : sourceApps.values()) {
            if (!sourceAppInfo.isTarget()) {
                log.info(MergeAppUtils.indentMessage(1, "應用: " + sourceAppInfo.getUniqueId()));
                List<AppModuleNameInfo> moduleInfoList = moduleNameInfoMap.get(sourceAppInfo.getRootDir());
                for (AppModuleNameInfo info : moduleInfoList) {
                    String appId = info.getAppId();
                    String moduleName = info.getOriginalModuleName();
                    String sourceDir = ModuleProcessor.getPackagedModuleDir(workspace, sourceAppInfo.getRootDir(), moduleName);
                    String targetDir = ModuleProcessor.getTargetModuleDir(workspace) + File.separator + moduleName;
                    // The check uses the copied output on disk: an existing folder means the name
                    // is taken, so the module is copied as name_appId and the rename is stored on
                    // its info.
                    if (Files.exists(Paths.get(targetDir))) {
                        String renamedModuleName = moduleName + "_" + appId;
                        info.setRenamedModuleName(renamedModuleName);
                        targetDir = ModuleProcessor.getTargetModuleDir(workspace) + File.separator + renamedModuleName;
                        log.warn(MergeAppUtils.indentMessage(2, "模组名冲突: 重命名來源應用{}中的模組{}為{}。"), appId, moduleName, renamedModuleName);
                    }
                    ModuleProcessor.moduleCopier(sourceDir, targetDir);
                }
            }
        }

        // Records the per-app infos, including renames set during the copy loop.
        FileProcessor.recordModuleAppMapping(context, moduleNameInfoMap);
        log.info(MergeAppUtils.indentMessage(1, "[合併模組] - 處理完成."));
    }

    /**
     * Copies the lib and 3rd-party jar directories of each app into the merged lib dir, processing
     * non-target apps first and the target app last.
     */
    public static void mergeLibrary(MergeAppContext context) {
        log.info(MergeAppUtils.createStepTitleMessage(context, "合併", "第三方類庫"));
        String workspace = context.getWorkspace();
        String targetAppRootDir = context.getTargetAppFolderName();
        // key: 專案名, value: app 相關資訊
        Map<String, SourceAppInfo> sourceApps = context.getAppInfoMap();

        String targetDir = LibProcessor.getTargetLibDir(workspace);
        log.info(MergeAppUtils.indentMessage(1, "合併結果路徑: " + targetDir));

        // 先收集非目標 app 的 lib jar 與 3rd-party 路徑
        Map<SourceAppInfo, List<String>> appSourceDirMap = new LinkedHashMap<>();
        // The target is left out here so that it can be appended at the end of the
        // insertion-ordered map.
        for (SourceAppInfo sourceApp : sourceApps.values()) {
            String rootDir = sourceApp.getRootDir();
            if (!sourceApp.isTarget()) {
                List<String> sourceDirs = appSourceDirMap.computeIfAbsent(sourceApp, key -> new ArrayList<>());
                sourceDirs.add(LibProcessor.getLibJarDir(workspace, rootDir));
                sourceDirs.add(LibProcessor.get3rdPartyJarDir(workspace, rootDir));
            }
        }

        // 最後再複製目標 app 的 lib jar 與 3rd-party 路徑
        List<String> sourceDirs = appSourceDirMap.computeIfAbsent(context.getTargetAppInfo(), key -> new ArrayList<>());
        // Adds the target's two directories last, so the loop below processes the target after
        // every other app.
        sourceDirs.add(LibProcessor.getLibJarDir(workspace, context.getTargetAppInfo().getRootDir()));
        sourceDirs.add(LibProcessor.get3rdPartyJarDir(workspace, context.getTargetAppInfo().getRootDir()));

        for (Map.Entry<SourceAppInfo, List<String>> item : appSourceDirMap.entrySet()) {
            log.info(MergeAppUtils.createSubStepTitleMessage(context, "應用", item.getKey().getUniqueId()));
            for (String copyFromPath : item.getValue()) {
                // Apps without one of these directories are allowed; a missing path is logged and
                // skipped rather than copied.
                if (Files.exists(Paths.get(copyFromPath))) {
                    log.info(MergeAppUtils.indentMessage(2, "複製路徑: " + copyFromPath));
                    FileProcessor.jarCopier(copyFromPath, targetDir);
                } else {
                    log.info(MergeAppUtils.indentMessage(2, "不複製不存在的路徑: " + copyFromPath));
                }
            }
        }
        log.info(MergeAppUtils.indentMessage(1, "合併第三方類庫完成!"));
    }

    /**
     * Merges each app's message files into the merged language dir, handling the target app last.
     */
    public static void mergeLanguage(MergeAppContext context) {
        log.info(MergeAppUtils.createStepTitleMessage(context, "合併", "應用層多語言文件"));

        String workspace = context.getWorkspace();
        String targetAppRootDir = context.getTargetAppFolderName();
        // key: 專案名, value: app 相關資訊
        Map<String, SourceAppInfo> sourceApps = context.getAppInfoMap();

        // merged message properties file dir
        String targetDir = LangProcessor.getTargetLanguageDir(workspace);
        log.info(MergeAppUtils.indentMessage(1, "合併結果路徑: " + targetDir));

        for (SourceAppInfo sourceApp : sourceApps.values()) {
            String rootDir = sourceApp.getRootDir();
            // The target is identified here by comparing root dir with the target folder name, not
            // by isTarget.
            if (!targetAppRootDir.equals(rootDir)) {
                String sourceDir = LangProcessor.getLanguageDir(workspace, rootDir);
                log.info(MergeAppUtils.createSubStepTitleMessage(context, "應用", sourceApp.getUniqueId()));
                FileProcessor.mergeMessages(context, sourceDir, targetDir);
            }
        }

        // 最後再合併目標 app 的訊息檔
        String sourceDir = LangProcessor.getLanguageDir(workspace, targetAppRootDir);
        log.info(MergeAppUtils.createSubStepTitleMessage(context, "應用", context.getTargetAppInfo().getUniqueId()));
        // Runs after all other apps, so the target's messages are the last ones merged into the
        // shared target dir.
        FileProcessor.mergeMessages(context, sourceDir, targetDir);
        log.info(MergeAppUtils.indentMessage(1, "合併完成!"));
    }

    /**
     * Runs the config merges in a fixed order, each writing into the workspace's merged
     * application conf dir.
     */
    public static void mergeConfig(final MergeAppContext context) {
        // p1. 合併 application.properties
        // p2. 合併 log4j2.xml
        // p3. 合併 spring-application.xml
        // p4. 合併 service-retry-config.json
        // p5. 合併資料權限配置

        log.info(MergeAppUtils.createStepTitleMessage(context, "合併", "應用層配置"));
        String targetAppRootDir = context.getTargetAppFolderName();
        log.info(MergeAppUtils.indentMessage(context.getLogIndent(), "合併結果路徑: " + FileProcessor.getTargetApplicationConfDir(context.getWorkspace())));
        // key: 專案名, value: app 相關資訊
        Map<String, SourceAppInfo> sourceApps = context.getAppInfoMap();

        // Each helper reads the same app map and works on its own file, and the data permission
        // merge runs last.
        mergeApplication(context, sourceApps, targetAppRootDir);
        mergeLog4j2(context);
        mergeSpringApplication(context, sourceApps, targetAppRootDir);
        mergeServiceRetryConfig(context, sourceApps, targetAppRootDir);
        DataPermissionProcessor.merge(context);
        log.info(MergeAppUtils.indentMessage(1, "合併應用層配置完成!"));
    }

    /**
     * Merges every non-target application.properties into one target file, then the target app's
     * own file, and then lets the processor finish the merge.
     */
    private static void mergeApplication(final MergeAppContext context, final Map<String, SourceAppInfo> sourceApps, String targetAppRootDir) {
        String workspace = context.getWorkspace();
        log.info(MergeAppUtils.createSubStepTitleMessage(context, "配置", "application.properties"));

        String targetFile = AppPropsProcessor.getTargetApplicationFile(workspace);
        for (SourceAppInfo sourceApp : sourceApps.values()) {
            String rootDir = sourceApp.getRootDir();
            if (!targetAppRootDir.equals(rootDir)) {
                String sourceFile = AppPropsProcessor.getApplicationFile(workspace, rootDir);
                AppPropsProcessor.merge(sourceFile, targetFile);
            }
        }

        // The target's properties are merged last, after every other app's file has been merged.
        String sourceFile = AppPropsProcessor.getApplicationFile(workspace, targetAppRootDir);
        AppPropsProcessor.merge(sourceFile, targetFile);

        // Called once after all merge calls so the processor can complete its work using the
        // context.
        AppPropsProcessor.finishedMerge(context);
        log.info(MergeAppUtils.indentMessage(2, "合併完成!"));
    }

    /**
     * Collects logger elements from the non-target apps' log4j2.xml files, then writes them
     * together with the target app's log4j2.xml into the merged file.
     */
    private static void mergeLog4j2(final MergeAppContext context) {
        String workspace = context.getWorkspace();
        log.info(MergeAppUtils.createSubStepTitleMessage(context, "日誌", "log4j2.xml"));

        String targetFile = Log4j2Processor.getTargetLog4j2File(workspace);

        List<SourceAppElement> loggers = new ArrayList<>();
        for (SourceAppInfo sourceApp : context.getAppInfoMap().values()) {
            if (!sourceApp.isTarget()) {
                String sourceFile = Log4j2Processor.getLog4j2File(workspace, sourceApp.getRootDir());
                SourceAppElement sourceAppElement = Log4j2Processor.readLoggers(context, sourceApp, sourceFile);
                // A null result means the app gave no loggers to collect, and that app is simply
                // left out.
                if(sourceAppElement != null ) {
                    loggers.add(sourceAppElement);
                }
            }
        }

        String sourceFile = Log4j2Processor.getLog4j2File(workspace, context.getTargetAppFolderName());
        // Uses the target app's log4j2.xml as the source for this single merge call, together with
        // the loggers collected above.
        Log4j2Processor.merge(context, sourceFile, targetFile, loggers);
        log.info(MergeAppUtils.indentMessage(2, "合併完成!"));
    }

    /**
     * Gathers bean and component-scan elements from every non-target spring-application.xml into
     * two lists, then merges them with the target app's file.
     */
    private static void mergeSpringApplication(
            final MergeAppContext context, final Map<String, SourceAppInfo> sourceApps, String targetAppRootDir) {
        String workspace = context.getWorkspace();
        log.info(MergeAppUtils.createSubStepTitleMessage(context, "Spring Bean", "spring-application.xml"));

        String targetFile = SpringAppProcessor.getTargetSpringApplicationFile(workspace);

        // Filled in place by readBeanAndComponentScan for each app and passed to the single merge
        // call below.
        List<Element> beanList = new ArrayList<>();
        List<Element> componentScanList = new ArrayList<>();
        for (SourceAppInfo sourceApp : sourceApps.values()) {
            String rootDir = sourceApp.getRootDir();
            if (!targetAppRootDir.equals(rootDir)) {
                log.info(MergeAppUtils.createSubSubStepTitleMessage(context, "應用", sourceApp.getUniqueId()));
                String sourceFile = SpringAppProcessor.getSpringApplicationFile(workspace, rootDir);
                SpringAppProcessor.readBeanAndComponentScan(context, sourceFile, beanList, componentScanList);
            }
        }

        String sourceFile = SpringAppProcessor.getSpringApplicationFile(workspace, targetAppRootDir);
        // Only the target file is read here; the other apps' content reaches the merge through the
        // two lists.
        SpringAppProcessor.merge(context, sourceFile, targetFile, beanList, componentScanList);

        log.info(MergeAppUtils.indentMessage(2, "合併完成!"));
    }

    /**
     * Merges each app's service-retry-config.json into the target file, starting with the target
     * app and then the others.
     */
    private static void mergeServiceRetryConfig(final MergeAppContext context, final Map<String, SourceAppInfo> sourceApps, String targetAppRootDir) {
        String workspace = context.getWorkspace();
        log.info(MergeAppUtils.createSubStepTitleMessage(context, "HTTP 重試規則", "service-retry-config.json"));

        String targetFile = ServiceRetryProcessor.getTargetServiceRetryConfigFile(workspace);
        String sourceFile = ServiceRetryProcessor.getServiceRetryConfigFile(workspace, targetAppRootDir);
        log.info(MergeAppUtils.createSubSubStepTitleMessage(context, "應用", context.getTargetAppInfo().getUniqueId()));
        // Unlike the other config merges, the target app's file is merged first, before any other
        // app's rules.
        ServiceRetryProcessor.merge(context, sourceFile, targetFile);

        for (SourceAppInfo sourceApp : sourceApps.values()) {
            String rootDir = sourceApp.getRootDir();
            // Uses isTarget to skip the target, which was already merged above.
            if (!sourceApp.isTarget()) {
                log.info(MergeAppUtils.createSubSubStepTitleMessage(context, "應用", sourceApp.getUniqueId()));
                sourceFile = ServiceRetryProcessor.getServiceRetryConfigFile(workspace, rootDir);
                ServiceRetryProcessor.merge(context, sourceFile, targetFile);
            }
        }

        log.info(MergeAppUtils.indentMessage(2, "合併完成"));
    }
}
