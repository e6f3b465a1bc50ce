/*
 * Runs the merge tool from the command line. It validates four arguments, builds a shared
 * MergeAppContext, and reads the source applications in the workspace. It then logs each
 * application with its errors and runs either the version checks or the merge phases for the
 * chosen development mode. Each phase reads and updates the same context. The context's step
 * counter is advanced between phases so that the next phase's title carries the next number.
 */
package com.drarenor.app.merge;

import com.drarenor.app.merge.enums.DevModeEnum;
import com.drarenor.app.merge.enums.MethodEnum;
import com.drarenor.app.merge.pojo.SourceAppInfo;
import com.drarenor.app.merge.processor.SourceAppProcessor;
import com.drarenor.app.merge.processor.simplified.GroupProcessor;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MergeApp {

    private static final Logger log = LogManager.getLogger(MergeApp.class);

    MergeApp() {
    }

    /**
     * Arguments in order are: action code ("0" check, "1" merge), development-mode code, workspace
     * path and target application root directory.
     */
    public static void main(String[] args) throws Exception {
        // Argument checks come first because the index reads below assume exactly four arguments.
        if (!validArgs(args)) {
            return;
        }
        // This is null when the jar manifest carries no Implementation-Version, which is why the
        // version suffix below can be empty.
        String toolVersion = MergeApp.class.getPackage().getImplementationVersion();

        String method = args[0];
        DevModeEnum devMode = DevModeEnum.getDevModeEnum(args[1]);
        String workspace = args[2];
        String targetAppRootDir = args[3];
        // The merged output folder is derived from the workspace, so it always sits inside it.
        MergeAppContext context = new MergeAppContext(workspace, targetAppRootDir, MergeAppUtils.getMergedAppPath(workspace));
        context.setDevMode(devMode);
        String versionInfo = toolVersion == null ? "" : " - 版本: " + toolVersion;
        log.info("--------------------");
        log.info("DAP 合併佈署工具" + versionInfo);
        log.info("--------------------");
        // The getName calls rely on validArgs having already rejected codes that map to no enum
        // value.
        log.info("執行動作：{}，開發模式：{}，工作目錄：{}，目標應用根目錄：{}", MethodEnum.getMethodEnum(method).getName(), devMode.getName(), workspace, targetAppRootDir);
        log.info("[P.1.讀取工作目錄]");
        Map<String, SourceAppInfo> sourceApps = SourceAppProcessor.readSourceApps(context);
        context.setAppInfoMap(sourceApps);
        // An empty workspace ends the process with status 1 before any check or merge runs.
        if (sourceApps.size() == 0) {
            log.error(MergeAppUtils.indentMessage(1, "找不到任何的應用文件夾! 工作區: " + context.getWorkspace()));
            System.exit(1);
        }
        log.info(MergeAppUtils.indentMessage(1, "讀取完成!"));

        log.info("[P.2.合併應用清單]");
        // Numbering starts at zero, so the first application is logged as "00.<uniqueId>". Errors
        // recorded while reading are logged but do not stop the run.
        int i = 0;
        for (SourceAppInfo sourceAppInfo : sourceApps.values()) {
            log.info(MergeAppUtils.indentMessage(1, String.format("%02d.%s", i++, sourceAppInfo.getUniqueId())));
            if (sourceAppInfo.hasError()) {
                for (String reason : sourceAppInfo.getErrorList()) {
                    log.error(MergeAppUtils.indentMessage(2, reason));
                }
            }
        }


        // Checking runs the version checks and then the group or module checks, without touching
        // the merged output folder.
        if (ConstDef.METHOD_VALID.equals(method)) {
            VersionValidUtil.validDapVersion(context);
            context.increaseStep();
            VersionValidUtil.valid3rdPartyVersion(context);
            context.increaseStep();
            if (DevModeEnum.SIMPLIFIED == devMode) {
                GroupProcessor.processGroupName(context);
            } else {
                ModularMergeUtil.checkModuleInfo(context);
            }
        } else if (ConstDef.METHOD_MERGE.equals(method)) {
            // In modular mode the old output is removed and module info is checked before modules,
            // libraries, languages and config are merged. Each increaseStep gives the next phase
            // its own step number.
            if (DevModeEnum.MODULAR == devMode) {
                //模组化
                MergeAppUtils.cleanMergedApp(context);
                context.increaseStep();
                ModularMergeUtil.checkModuleInfo(context);
                context.increaseStep();
                ModularMergeUtil.mergeModule(context);
                context.increaseStep();
                ModularMergeUtil.mergeLibrary(context);
                context.increaseStep();
                ModularMergeUtil.mergeLanguage(context);
                context.increaseStep();
                ModularMergeUtil.mergeConfig(context);
                context.increaseStep();
            } else {
                //简易模式
                MergeAppUtils.cleanMergedApp(context);
                context.increaseStep();
                // In simplified mode, group names are processed before the language and config
                // merges.
                GroupProcessor.processGroupName(context);
                SimplifiedMergeUtil.mergeLanguage(context);
                context.increaseStep();
                SimplifiedMergeUtil.mergeConfig(context);
                context.increaseStep();
            }
        }

        log.info("--------------------");
        log.info("執行結束, 退出工具");
        log.info("====================");
    }

    /**
     * Returns false after logging the first failed check. The count is checked before any element
     * is read, so a wrong number of arguments never causes an index error.
     */
    private static boolean validArgs(String[] args) {
        int argsLength = args.length;
        if (4 != argsLength) {
            log.error("1,入參檢查失敗，需要4個入參！");
            log.error("傳入的參數為: " + Arrays.toString(args));
            return false;
        }

        String workspace = args[2];
        String targetAppRootDir = args[3];

        // A null lookup result means the code is neither of the known values.
        if (Objects.isNull(MethodEnum.getMethodEnum(args[0]))) {
            log.error("1,入参檢查失敗，第一個入參只能是0或1，0表示檢查版本，1表示合併");
            return false;
        }
        if (Objects.isNull(DevModeEnum.getDevModeEnum(args[1]))) {
            log.error("1,入参檢查失敗，第二個入參只能是0或1，0表示模組式，1表示簡易式");
            return false;
        }
        if (Objects.isNull(workspace) || workspace.isEmpty()) {
            log.error("1,入参檢查失敗，第三個入參（工作目錄絕對路徑）不能為空！");
            return false;
        }
        if (Objects.isNull(targetAppRootDir) || targetAppRootDir.isEmpty()) {
            log.error("1,入参檢查失敗，第四個入參（目標應用根目錄絕對路徑）不能為空！");
            return false;
        }

        return true;
    }

}
