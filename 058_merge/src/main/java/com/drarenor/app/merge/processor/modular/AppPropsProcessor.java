/*
 * Path helpers and two write steps for application.properties during an app merge. merge folds one
 * source file into the merged target with source values winning and rewrites the whole target,
 * sorted; finishedMerge appends the module-to-app relation lines and the role entry as raw text.
 * Because merge rewrites and re-sorts while finishedMerge appends, the appended block stays at the
 * end only if no merge follows it, and calling finishedMerge twice adds it twice.
 */
package com.drarenor.app.merge.processor.modular;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.MergeAppUtils;
import com.drarenor.app.merge.processor.FileProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * application.properties相關處理
 */
public final class AppPropsProcessor {

    private static final Logger log = LogManager.getLogger(AppPropsProcessor.class);

    public static final String FILE_NAME = "application.properties";

    /**
     * 角色 key
     */
    static final String KEY_LCDP_BM_ROLE = "lcdp.bm.role";

    /**
     * 角色 value
     */
    static final String VALUE_LCDP_BM_ROLE = "mix";

    private AppPropsProcessor() {
    }

    /**
     * 合併之後的 application.properties: workspace/dap-merged-app/application/conf/application.properties
     */
    public static String getTargetApplicationFile(String workspace) {
        // Resolved under the merged app's conf directory from FileProcessor, the same file
        // finishedMerge appends to.
        return Paths.get(FileProcessor.getTargetApplicationConfDir(workspace), FILE_NAME).toString();
    }

    /**
     * 來源應用的 application.properties: workspace/rootDir/develop/conf/application.properties
     */
    public static String getApplicationFile(String workspace, String rootDir) {
        return Paths.get(workspace, rootDir, FileProcessor.DEVELOP_DIR, FileProcessor.CONF_DIR, FILE_NAME).toString();
    }

    /**
     * 將來源檔合併進目標檔, 相同的 key 以來源檔的值為準; 目標檔不存在時建立。
     * The entries are written through Properties.store, so escapes survive, one entry a line,
     * sorted, without the date comment.
     */
    public static void merge(String sourceFile, String targetFile) {
        Path sourcePath = Paths.get(sourceFile);
        // A missing source is only warned about; the target is left as it was.
        if (Files.notExists(sourcePath)) {
            log.warn(MergeAppUtils.indentMessage(3, "不合併不存在的文件: " + sourceFile));
            return;
        }
        Path targetPath = Paths.get(targetFile);
        try {
            Properties merged = new Properties();
            // Without an existing target the result holds only the source's entries.
            if (Files.exists(targetPath)) {
                try (InputStream in = Files.newInputStream(targetPath)) {
                    merged.load(in);
                }
            }
            // Loading the source into the same object lets its values replace the earlier ones.
            try (InputStream in = Files.newInputStream(sourcePath)) {
                merged.load(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Even with a null comment, store writes a date comment line, which the filter below
            // drops together with any other # line.
            merged.store(out, null);
            List<String> lines = new ArrayList<>();
            lines.add("# Merged Application Properties.");
            new String(out.toByteArray(), StandardCharsets.ISO_8859_1).lines()
                    .filter(line -> !line.startsWith("#")).sorted().forEach(lines::add);
            // The parent folder is created so a first merge into an empty workspace does not fail.
            Files.createDirectories(targetPath.getParent());
            // Files.write replaces the target, so the header line plus the sorted entries form its
            // complete new content.
            Files.write(targetPath, lines, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            log.error(MergeAppUtils.indentMessage(3, "合併 application.properties 時出錯: " + e.getMessage()), e);
        }
    }

    /**
     * 合併結束時, 將模組與應用映射資訊及 lcdp.bm.role=mix 追加到合併後的 application.properties
     *
     * @param context 合併應用上下文
     */
    public static void finishedMerge(MergeAppContext context) {
        String moduleAppRelationFile = FileProcessor.getModuleAppRelationFile(context.getWorkspace());
        StringBuilder contentToAppend = new StringBuilder();
        try {
            // The relation file is read as UTF-8 and copied line by line with the platform line
            // separator; a missing or unreadable file stops the method before anything is
            // appended.
            for (String line : Files.readAllLines(Paths.get(moduleAppRelationFile), StandardCharsets.UTF_8)) {
                contentToAppend.append(line).append(System.lineSeparator());
            }
        } catch (IOException e) {
            log.error(MergeAppUtils.indentMessage(context, "讀取模組與應用映射關係信息失敗！"), e);
            return;
        }
        // The role entry follows the relation lines, so the file ends with lcdp.bm.role=mix.
        contentToAppend.append(KEY_LCDP_BM_ROLE).append('=').append(VALUE_LCDP_BM_ROLE).append(System.lineSeparator());

        Path targetPath = Paths.get(getTargetApplicationFile(context.getWorkspace()));
        try {
            Files.createDirectories(targetPath.getParent());
            // CREATE together with APPEND keeps the existing content and makes the file if it is
            // absent.
            Files.write(targetPath, contentToAppend.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log.error(MergeAppUtils.indentMessage(context, "追加模組與應用映射關係信息失敗"), e);
        }
    }
}
