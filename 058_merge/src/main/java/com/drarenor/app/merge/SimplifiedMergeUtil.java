/*
 * Drives the merge of several simplified-architecture source apps into one merged app, with one
 * static step each for platform, libraries, language files and configuration. Each step resolves a
 * destination from MergeAppContext and passes source apps to a processor class. Non-target apps
 * come first and the target app is handled last. The exceptions are the platform step, which
 * copies only the target, and service-retry, which handles the target first. Every app taken from
 * the context map is cast to SourceSimplifiedAppInfo, so the map must hold only that type.
 */
package com.drarenor.app.merge;

import com.drarenor.app.merge.enums.SimplifiedDAPConfigLayer;
import com.drarenor.app.merge.pojo.SourceAppInfo;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;
import com.drarenor.app.merge.processor.FileProcessor;
import com.drarenor.app.merge.processor.pojo.SourceAppElement;
import com.drarenor.app.merge.processor.simplified.LibProcessor;
import com.drarenor.app.merge.processor.simplified.SimplifiedDAPAppPropsProcessor;
import com.drarenor.app.merge.processor.simplified.SimplifiedDataPermissionProcessor;
import com.drarenor.app.merge.processor.simplified.SimplifiedLangProcessor;
import com.drarenor.app.merge.processor.simplified.SimplifiedLog4j2Processor;
import com.drarenor.app.merge.processor.simplified.SimplifiedPlatformProcessor;
import com.drarenor.app.merge.processor.simplified.SimplifiedServiceRetryProcessor;
import com.drarenor.app.merge.processor.simplified.SimplifiedSpringAppProcessor;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Only static members are reachable, because the private constructor blocks instances.
 */
public final class SimplifiedMergeUtil {
    private static final Logger log = LogManager.getLogger(SimplifiedMergeUtil.class);

    private SimplifiedMergeUtil() {
    }

    /**
     * 合併應用簡化架構的 platform 層
     * 目標應用的 platform 文件夾內容會直接複製到合併出來的應用
     *
     * @param context MergeAppContext上下文
     */
    public static void mergePlatform(MergeAppContext context) {
        log.info(MergeAppUtils.createStepTitleMessage(context, "合併", "複製平台層"));

        // 找出目標應用的 DAP 平台層資料夾位置
        String platformDir = SimplifiedPlatformProcessor.getPlatformDir((SourceSimplifiedAppInfo) context.getTargetAppInfo());

        // 合併出來的應用的平台層存放路徑
        String targetPlatformDir = SimplifiedPlatformProcessor.getMergedAppPlatformPath(context);

        log.info(MergeAppUtils.indentMessage(1, "合併結果路徑: " + targetPlatformDir));
        log.info(MergeAppUtils.indentMessage(context, "複製路徑: " + Paths.get(platformDir)));

        // 把目標應用的 platform 文件夾的內容複製到合併出來的應用的 platform 文件夾下
        SimplifiedPlatformProcessor.copy(Paths.get(platformDir), Paths.get(targetPlatformDir));

        log.info(MergeAppUtils.indentMessage(context, "合併完成!"));
    }

    /**
     * 合併應用簡化架構的 lib 層
     *
     * @param context MergeAppContext上下文
     */
    public static void mergeLibrary(MergeAppContext context) {
        log.info(MergeAppUtils.createStepTitleMessage(context, "合併", "複製應用層類庫"));

        // workspace
        String workspace = context.getWorkspace();

        // 取得上下文裡被合併的來源應用清單
        Map<String, SourceAppInfo> sourceApps = context.getAppInfoMap();

        // 合併出來的應用的lib文件夾路徑
        String targetLibDir = LibProcessor.getTargetLibDir(workspace);

        log.info(MergeAppUtils.indentMessage(1, "合併結果路徑: " + targetLibDir));

        // Non-target apps are processed in the iteration order of the map returned by
        // getAppInfoMap.
        for (SourceAppInfo sourceApp : sourceApps.values()) {
            // The target is skipped here so that it is copied exactly once, after the loop.
            if (!sourceApp.isTarget()) {

                // 取得每個來源應用的lib文件夾路徑
                String libDir = LibProcessor.getSourceLibDir((SourceSimplifiedAppInfo) sourceApp);

                log.info(MergeAppUtils.createSubStepTitleMessage(context, "應用", sourceApp.getUniqueId()));
                log.info(MergeAppUtils.indentMessage(2, "複製路徑: " + libDir));

                // 將來源應用的lib文件夾下的jar copy進去合併出來的應用的lib文件夾底下
                FileProcessor.jarCopier(libDir, targetLibDir);
            }
        }

        // 目標應用
        String libDir = LibProcessor.getSourceLibDir((SourceSimplifiedAppInfo) context.getTargetAppInfo());
        // The target's jars are copied after every other app's, into the same targetLibDir.
        log.info(MergeAppUtils.createSubStepTitleMessage(context, "應用", context.getTargetAppInfo().getUniqueId()));
        log.info(MergeAppUtils.indentMessage(2, "複製路徑: " + libDir));

        // 將目標應用的lib文件夾下的jar copy進去合併出來的應用
        FileProcessor.jarCopier(libDir, targetLibDir);

        log.info("合併完成!");
    }

    /**
     * 合併應用簡化架構的多語言檔
     *
     * @param context MergeAppContext上下文
     */
    public static void mergeLanguage(MergeAppContext context) {

        log.info(MergeAppUtils.createStepTitleMessage(context, "合併", "應用層多語言文件"));

        // 目標語系檔案路徑
        String targetDir = SimplifiedLangProcessor.getTargetLanguageDir(context);

        // 取得上下文裡被合併的來源應用清單
        Map<String, SourceAppInfo> sourceApps = context.getAppInfoMap();

        log.info(MergeAppUtils.indentMessage(1, "合併結果路徑: " + targetDir));

        for (SourceAppInfo sourceApp : sourceApps.values()) {
            if (!sourceApp.isTarget()) {
                log.info(MergeAppUtils.createSubStepTitleMessage(context, "應用", sourceApp.getUniqueId()));

                String sourceDir = SimplifiedLangProcessor.getLanguageDir((SourceSimplifiedAppInfo) sourceApp);

                // 合併文件內容
                FileProcessor.mergeMessages(context, sourceDir, targetDir);
            }
        }

        // 取出目標應用的語系檔案路徑
        log.info(MergeAppUtils.createSubStepTitleMessage(context, "應用", context.getTargetAppInfo().getUniqueId()));
        // The target app's language files are merged last, after every other app.
        String sourceDir = SimplifiedLangProcessor.getLanguageDir((SourceSimplifiedAppInfo) context.getTargetAppInfo());
        FileProcessor.mergeMessages(context, sourceDir, targetDir);

        log.info(MergeAppUtils.indentMessage(1, "合併完成!"));

    }

    /**
     * 合併應用簡化架構的功能配置
     *
     * @param context MergeAppContext上下文
     */
    public static void mergeConfig(MergeAppContext context) {

        log.info(MergeAppUtils.createStepTitleMessage(context, "合併", "功能配置"));

        // 目標應用的根資料夾名稱
        String targetAppRootDir = context.getTargetAppFolderName();

        log.info(MergeAppUtils.indentMessage(context.getLogIndent(), "合併結果路徑: " + SimplifiedDAPUtils.getMergedAppConfDir(context)));

        // 取得上下文裡被合併的來源應用清單
        Map<String, SourceAppInfo> sourceApps = context.getAppInfoMap();

        // The sub-steps run in a fixed order: application.properties, log4j2,
        // spring-application.xml, service-retry config, then data permissions.
        mergeApplication(context, sourceApps, targetAppRootDir);

        // Unlike its siblings, this step reads the app map from the context itself rather than
        // from the sourceApps argument.
        mergeLog4j2(context);

        mergeSpringApplication(context, sourceApps, targetAppRootDir);

        mergeServiceRetryConfig(context, sourceApps, targetAppRootDir);

        // 合併資料權限設定檔
        SimplifiedDataPermissionProcessor.merge(context);

        log.info(MergeAppUtils.indentMessage(1, "合併功能配置完成!"));
    }

    /**
     * 合併 application.properties
     */
    private static void mergeApplication(MergeAppContext context, Map<String, SourceAppInfo> sourceApps, String targetAppRootDir) {
        log.info(MergeAppUtils.createSubStepTitleMessage(context, "配置", "application.properties"));

        // One merged file receives the content of every source app in turn.
        String targetFile = SimplifiedDAPAppPropsProcessor.getMergedApplicationProperties(context);

        // 依序查找各個應用是否有對應的「application.properties」文件
        for (SourceAppInfo sourceApp : sourceApps.values()) {
            if (!sourceApp.isTarget()) {
                log.info(MergeAppUtils.createSubSubStepTitleMessage(context, "應用", sourceApp.getUniqueId()));

                String sourceFile = SimplifiedDAPAppPropsProcessor.getApplicationProperties(context, (SourceSimplifiedAppInfo) sourceApp);

                // Each non-target app's properties are merged into the shared targetFile.
                SimplifiedDAPAppPropsProcessor.merge(sourceFile, targetFile);
            }
        }

        // 合併目標應用
        log.info(MergeAppUtils.createSubSubStepTitleMessage(context, "應用", context.getTargetAppInfo().getUniqueId()));
        String sourceFile = SimplifiedDAPAppPropsProcessor.getApplicationProperties(context, (SourceSimplifiedAppInfo) context.getTargetAppInfo());
        SimplifiedDAPAppPropsProcessor.merge(sourceFile, targetFile);

        // Called once, after every source including the target has been merged into targetFile.
        SimplifiedDAPAppPropsProcessor.finishedMerge(context);

        log.info(MergeAppUtils.indentMessage(2, "合併完成!"));
    }

    /**
     * 合併 log4j2
     */
    private static void mergeLog4j2(MergeAppContext context) {
        log.info(MergeAppUtils.createSubStepTitleMessage(context, "日誌", "log4j2.xml"));

        String targetFile = SimplifiedLog4j2Processor.getMergedLog4j2File(context);

        // Collects logger settings from non-target apps only; the target's file is passed
        // separately as the base for the merge.
        List<SourceAppElement> loggers = new ArrayList<>();

        // 收集各個應用的日誌設定
        for (SourceAppInfo sourceApp : context.getAppInfoMap().values()) {
            if (!sourceApp.isTarget()) {
                String sourceFile = SimplifiedLog4j2Processor.getLog4j2File(context, (SourceSimplifiedAppInfo) sourceApp);

                // A null result means nothing is collected for that app, and the null check keeps
                // it out of the list.
                SourceAppElement sourceAppElement = SimplifiedLog4j2Processor.readLoggers(context, sourceApp, sourceFile);
                if (sourceAppElement != null) {
                    loggers.add(sourceAppElement);
                }
            }
        }

        // 加入目標應用的日誌設定
        String sourceFile = SimplifiedLog4j2Processor.getLog4j2File(context, (SourceSimplifiedAppInfo) context.getTargetAppInfo());

        // 合併後產出新的日誌設定檔
        SimplifiedLog4j2Processor.merge(context, sourceFile, targetFile, loggers);

        log.info(MergeAppUtils.indentMessage(2, "合併完成!"));
    }

    /**
     * 合併Spring Application
     */
    private static void mergeSpringApplication(MergeAppContext context, Map<String, SourceAppInfo> sourceApps, String targetAppRootDir) {

        log.info(MergeAppUtils.createSubStepTitleMessage(context, "Spring Bean", "spring-application.xml"));

        String targetFile = SimplifiedSpringAppProcessor.getMergedSpringApplicationFile(context);

        // Both lists start empty and are filled in place by readBeanAndComponentScan for each
        // non-target app.
        List<Element> beanList = new ArrayList<>();
        List<Element> componentScanList = new ArrayList<>();

        // 收集非目標應用
        for (SourceAppInfo sourceApp : sourceApps.values()) {

            String rootDir = sourceApp.getRootDir();
            // Non-target apps are detected by comparing root folder names, not by isTarget. Any
            // app whose root dir equals the target's is skipped, and a null rootDir counts as
            // non-target. targetAppRootDir must not be null.
            if (!targetAppRootDir.equals(rootDir)) {
                log.info(MergeAppUtils.createSubSubStepTitleMessage(context, "應用", sourceApp.getUniqueId()));

                String sourceFile = SimplifiedSpringAppProcessor.getSpringApplicationFile(context, (SourceSimplifiedAppInfo) sourceApp);

                SimplifiedSpringAppProcessor.readBeanAndComponentScan(context, sourceFile, beanList, componentScanList);
            }
        }

        // 合併目標應用
        String sourceFile = SimplifiedSpringAppProcessor.getSpringApplicationFile(context, (SourceSimplifiedAppInfo) context.getTargetAppInfo());
        // The target's spring-application.xml is merged with the collected beans and
        // component-scans into targetFile.
        SimplifiedSpringAppProcessor.merge(context, sourceFile, targetFile, beanList, componentScanList);

        log.info(MergeAppUtils.indentMessage(2, "合併完成!"));
    }

    /**
     * 合併 service-retry-config
     */
    private static void mergeServiceRetryConfig(MergeAppContext context, Map<String, SourceAppInfo> sourceApps, String targetAppRootDir) {

        log.info(MergeAppUtils.createSubStepTitleMessage(context, "HTTP 重試規則", "service-retry-config.json"));

        // PLATFORM is processed before APPLICATION, and each layer has its own merged target file.
        SimplifiedDAPConfigLayer[] layers = {SimplifiedDAPConfigLayer.PLATFORM, SimplifiedDAPConfigLayer.APPLICATION};
        int seq = 0;
        for (SimplifiedDAPConfigLayer layer : layers) {

            // seq becomes 1 for PLATFORM and 2 for APPLICATION. The first layer is logged at the
            // context indent and the second at one level less. The "{}" placeholder is filled with
            // the layer by Log4j2.
            if (++seq == 1) {
                log.info(MergeAppUtils.indentMessage(context, "配置層: {}"), layer);
            } else {
                log.info(MergeAppUtils.indentMessage(context.getLogIndent() - 1, "配置層: {}"), layer);
            }

            String targetFile = SimplifiedServiceRetryProcessor.getMergedServiceRetryConfigFile(context, layer);

            // 先合併目標應用
            String sourceFile = SimplifiedServiceRetryProcessor.getServiceRetryConfigFile(context, (SourceSimplifiedAppInfo) context.getTargetAppInfo(), layer);
            log.info(MergeAppUtils.createSubSubStepTitleMessage(context, "應用", context.getTargetAppInfo().getUniqueId()));
            // Within each layer the target app is merged into targetFile first, before any other
            // app.
            SimplifiedServiceRetryProcessor.merge(context, sourceFile, targetFile);

            // 再合併其他應用,不包含目標應用
            for (SourceAppInfo sourceApp : sourceApps.values()) {
                if (!sourceApp.isTarget()) {
                    log.info(MergeAppUtils.createSubSubStepTitleMessage(context, "應用", sourceApp.getUniqueId()));
                    // sourceFile is reused for each non-target app in this layer, and each result
                    // is merged into the same layer file.
                    sourceFile = SimplifiedServiceRetryProcessor.getServiceRetryConfigFile(context, (SourceSimplifiedAppInfo) sourceApp, layer);
                    SimplifiedServiceRetryProcessor.merge(context, sourceFile, targetFile);
                }
            }
        }

        log.info(MergeAppUtils.indentMessage(2, "合併完成"));
    }
}
