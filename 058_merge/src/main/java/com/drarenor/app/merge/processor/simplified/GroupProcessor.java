/*
 * Finds group names that clash across the apps being merged and records which groups belong to
 * which app. processGroupName handles the target app first, then each other app, calling
 * createGroupInfoList for each one. That method reads group.name from the app's develop dap.info
 * and from each module's dap.info. Names already in the context's module list count as taken, so a
 * later app's clashing name is renamed and written back to its own dap.info. Each app's list is
 * added to the shared context list and, keyed by root dir, passed to
 * FileProcessor.recordModuleAppMapping.
 */
package com.drarenor.app.merge.processor.simplified;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.MergeAppUtils;
import com.drarenor.app.merge.pojo.AppModuleNameInfo;
import com.drarenor.app.merge.pojo.SourceAppInfo;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;
import com.drarenor.app.merge.processor.FileProcessor;
import com.drarenor.app.merge.processor.PropertiesProcessor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 群組資訊相關處理
 */
public final class GroupProcessor {

    /**
     * logger
     */
    private static final Logger log = LogManager.getLogger(GroupProcessor.class);

    static final String FILE_NAME = "dap.info";

    static final String KEY_GROUP_NAME = "group.name";

    static final String DEFAULT_FILE_PATH = "develop/src/main/resources/META-INF";

    static final String MODULE_PATH = "develop/module";

    static final String MODULE_FILE_PATH = "resources/META-INF";

    private GroupProcessor() {
    }

    /**
     * 群組名稱檢測
     *
     * @param context 合併應用上下文
     */
    public static void processGroupName(MergeAppContext context) {

        log.info(MergeAppUtils.createStepTitleMessage(context, "檢測", "群組名稱"));

        //記錄模組與應用群組對應關系列表
        Map<String, List<AppModuleNameInfo>> moduleNameInfoMap = new HashMap<>();

        //-- 和建1

        //記錄和建1模組與應用對應關系
        log.info(MergeAppUtils.createSubStepTitleMessage(context, "應用", context.getTargetAppInfo().getUniqueId()));
        // The target's list goes into the context before any other app is handled, so its names
        // are in place when later apps are checked. Every app must be a SourceSimplifiedAppInfo,
        // or the cast fails.
        List<AppModuleNameInfo> groupInfoList = createGroupInfoList(context, (SourceSimplifiedAppInfo) context.getTargetAppInfo());
        // The map is keyed by root dir, so a later app with the same root dir replaces this entry.
        moduleNameInfoMap.put(context.getTargetAppInfo().getRootDir(), groupInfoList);
        //記錄群組資訊，在合併群組名稱時需要使用
        context.getModuleInfoList().addAll(groupInfoList);

        //輸出群組列表（原始群組名稱）
        log.info(MergeAppUtils.indentMessage(2, "群組清單: " + groupInfoList.stream().map(g -> g.getOriginalModuleName()).collect(Collectors.toList())));

        //-- 被和建集合

        for (SourceAppInfo appInfo : context.getAppInfoMap().values()) {
            // The target was handled above, so it is skipped here.
            if (!appInfo.isTarget()) {

                //記錄被和建模組與應用對應關系

                log.info(MergeAppUtils.createSubStepTitleMessage(context, "應用", appInfo.getUniqueId()));
                groupInfoList = createGroupInfoList(context, (SourceSimplifiedAppInfo) appInfo);

                //輸出群組列表（原始群組名稱）
                log.info(MergeAppUtils.indentMessage(2, "群組清單: " + groupInfoList.stream().map(g -> g.getOriginalModuleName()).collect(Collectors.toList())));
                // Adding this list before the next app runs lets that app's clash check see these
                // names, using the renamed form where one was set.
                context.getModuleInfoList().addAll(groupInfoList);
                moduleNameInfoMap.put(appInfo.getRootDir(), groupInfoList);
            }
        }

        //記錄模組與應用對應關系資訊檔
        FileProcessor.recordModuleAppMapping(context, moduleNameInfoMap);

        //檢測完成
        log.info(MergeAppUtils.indentMessage(1, "**檢測完成**"));
    }

    /**
     * 取得dap.info檔內群組名稱清單
     *
     * @param context 合併應用上下文
     * @param info    原始應用資訊
     */
    private static List<AppModuleNameInfo> createGroupInfoList(MergeAppContext context, SourceSimplifiedAppInfo info) {

        //將已經存在的群組名稱放入Set
        //值為重新命名後名稱，沒有重新命名則為原始名稱
        Set<String> currentGroupNames = context.getModuleInfoList().stream()
                .map(g -> g.getRenamedModuleName() == null ? g.getOriginalModuleName() : g.getRenamedModuleName())
                .collect(Collectors.toSet());

        //群組資訊清單
        List<AppModuleNameInfo> moduleInfoList = new ArrayList<>();

        //dap.info檔路徑列表
        List<Path> dapInfoFilePathList = new ArrayList<>();

        String backendDir = info.getBackendPath().toFile().getAbsolutePath();

        //自身develop下的dap.info檔
        dapInfoFilePathList.add(Paths.get(backendDir, DEFAULT_FILE_PATH, FILE_NAME));

        //module下的dap.info檔
        Path modulePath = Paths.get(backendDir, MODULE_PATH);
        // When there is no module directory, only the develop dap.info is examined.
        if (Files.exists(modulePath)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(modulePath)) {
                for (Path entry : stream) {
                    // Only direct subdirectories count, and plain files in module are ignored.
                    // Each subdirectory adds its resources/META-INF/dap.info path whether or not
                    // that file exists.
                    if (Files.isDirectory(entry)) {
                        dapInfoFilePathList.add(Paths.get(entry.toString(), MODULE_FILE_PATH, FILE_NAME));
                    }
                }
            } catch (IOException ex) {
                // A listing error is only logged, and the paths gathered so far are still
                // processed.
                log.error("尋找群組信息文件出錯: " + ex.getMessage());
            }
        }

        // The develop file comes first, then the modules in directory-stream order, which is not
        // guaranteed to be sorted.
        for (Path dapInfoPath : dapInfoFilePathList) {

            //取得dap.info檔內群組名稱
            String groupName = PropertiesProcessor.getProperty(dapInfoPath, KEY_GROUP_NAME);

            AppModuleNameInfo groupInfo = new AppModuleNameInfo();
            groupInfo.setSourceAppInfo(info);

            groupInfo.setRootDir(info.getRootDir());
            groupInfo.setAppId(info.getAppId());
            groupInfo.setIamApToken(info.getIamApToken());

            groupInfo.setOriginalModuleName(groupName);
            groupInfo.setDapInfoPath(dapInfoPath);
            // The set was built once at the start of this call, so it holds only names recorded
            // for previously processed apps.
            if (currentGroupNames.contains(groupName)) {
                // For example, a second app with app id 7 whose dap.info says sales, while sales
                // is already taken, gets sales_7.
                String newGroupName = groupName + "_" + info.getAppId();

                log.warn(MergeAppUtils.indentMessage(2, String.format("名稱: %s 已存在, 合併時將重新命名為: %s, 文件路徑: %s", groupName, newGroupName, dapInfoPath.toFile().getAbsolutePath())));
                groupInfo.setRenamedModuleName(newGroupName);
                // Changes this app's dap.info on disk, while originalModuleName keeps the old name
                // for the mapping record.
                renameGroupName(dapInfoPath, newGroupName);
            }

            moduleInfoList.add(groupInfo);
        }

        return moduleInfoList;
    }

    /**
     * 重新命名指定的群組名稱
     *
     * @param filePath     group.name檔案路徑
     * @param newGroupName 新群組名稱
     */
    private static void renameGroupName(Path filePath, String newGroupName) {
        try {
            FileInputStream inputStream = new FileInputStream(filePath.toFile());

            Properties prop = new Properties();
            // All properties are loaded so that rewriting the file keeps the other keys.
            prop.load(inputStream);

            //Input流描述結束，釋放資源
            inputStream.close();

            //重新命名群組名稱並儲存原始檔案
            prop.setProperty(KEY_GROUP_NAME, newGroupName);
            // store rewrites the whole file from the loaded keys, so original comments and key
            // order are lost and a timestamp comment line is added.
            FileOutputStream fos = new FileOutputStream(filePath.toFile());
            prop.store(fos, null);
            //output流描述結束，釋放資源
            fos.close();
        } catch (Exception ex) {
            // Failures are only logged; the caller has already set the renamed name on its info.
            log.error("9,重命名群組名稱出錯: " + ex.getMessage());
        }
    }
}
