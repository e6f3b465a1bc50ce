/*
 * Locates application.properties for source apps and for the merged app, and hands the property
 * merge to the modular AppPropsProcessor. At the end of a merge, finishedMerge appends the
 * group-app relation file to the merged properties. The whole relation file is read before the
 * target is opened, so a read failure leaves the merged file untouched.
 */
package com.drarenor.app.merge.processor.simplified;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.MergeAppUtils;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;
import com.drarenor.app.merge.processor.FileProcessor;
import com.drarenor.app.merge.processor.modular.AppPropsProcessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * application.properties相關處理
 */
public final class SimplifiedDAPAppPropsProcessor {

    /**
     * logger
     */
    private static final Logger log = LogManager.getLogger(SimplifiedDAPAppPropsProcessor.class);

    public static final String FILE_NAME = "application.properties";

    //lcdp.bm.role=mix
    /**
     * 角色 key
     */
    static final String KEY_LCDP_BM_ROLE = "lcdp.bm.role";

    /**
     * 角色 value
     */
    static final String VALUE_LCDP_BM_ROLE = "mix";

    public static String getMergedApplicationProperties(MergeAppContext context) {
        String mergedAppPath = context.getMergedAppPath();

        Path applicationPropertiesPath = Paths.get(mergedAppPath, "conf", FILE_NAME);
        return applicationPropertiesPath.toFile().getAbsolutePath();
    }

    public static String getApplicationProperties(MergeAppContext context, SourceSimplifiedAppInfo sourceAppInfo) {
        // The source copy is read from the backend's develop/conf directory, while the merged copy
        // lives in conf under the merged app path.
        Path applicationPropertiesPath = sourceAppInfo.getBackendPath().resolve("develop").resolve("conf").resolve(FILE_NAME);
        return applicationPropertiesPath.toFile().getAbsolutePath();
    }

    public static void merge(String sourceFile, String targetFile) {
        AppPropsProcessor.merge(sourceFile, targetFile);
    }

    /**
     * 和建結束時，最後狀態資訊處理
     *
     * @param context 合併應用上下文
     */
    public static void finishedMerge(MergeAppContext context) {
        //取得模組對應的應用資訊檔
        String moduleAppRelationFile = FileProcessor.getGroupAppRelationFile(context.getWorkspace());
        StringBuilder contentToAppend = new StringBuilder();

        //將模組對應的應用資訊檔內容讀取為字串
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(moduleAppRelationFile), StandardCharsets.UTF_8)) {
            String line;
            // Each line is re-terminated with the platform separator, so the appended text ends
            // with a newline and uses local line endings whatever the file used.
            while ((line = reader.readLine()) != null) {
                contentToAppend.append(line).append(System.lineSeparator());
            }
        } catch (IOException e) {
            log.error(MergeAppUtils.indentMessage(context, "讀取群組與應用映射關係信息失敗！"), e);
            // Returning here stops a partial or empty read from being appended.
            return;
        }

        Path targetPath = Paths.get(getMergedApplicationProperties(context));

        //將string追加寫入application.properties最後
        try (BufferedWriter writer = Files.newBufferedWriter(targetPath, StandardCharsets.UTF_8, StandardOpenOption.APPEND)) {
            writer.write(contentToAppend.toString());
        } catch (IOException e) {
            log.error(MergeAppUtils.indentMessage(context, "追加模組與應用映射關係信息失敗"), e);
        }
    }
}
