/*
 * Merges service-retry-config.json files from several apps into one merged file. Each merge call
 * folds one source file into the target. If the target does not exist yet, the source is written
 * as is. Otherwise the target is read back, the source is folded in with mergeNode, and the result
 * is rewritten pretty-printed. Because values already in the target are kept, the order of the
 * calls decides which app's settings win.
 */
package com.drarenor.app.merge.processor.modular;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.MergeAppUtils;
import com.drarenor.app.merge.processor.FileProcessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * service-retry-config.json 相關處理。先合併的檔案優先: 物件逐欄位合併, 陣列加入尚未存在的元素,
 * 值不同的欄位保留已合併的值並記錄警告。
 */
public final class ServiceRetryProcessor {

    private static final Logger log = LogManager.getLogger(ServiceRetryProcessor.class);

    final static String FILE_NAME = "service-retry-config.json";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ServiceRetryProcessor() {
    }

    /**
     * 合併後的檔案: workspace/dap-merged-app/application/conf/service-retry-config.json
     */
    public static String getTargetServiceRetryConfigFile(String workspace) {
        return Paths.get(FileProcessor.getTargetApplicationConfDir(workspace), FILE_NAME).toString();
    }

    /**
     * 來源應用的檔案: workspace/rootDir/develop/conf/service-retry-config.json
     */
    public static String getServiceRetryConfigFile(String workspace, String rootDir) {
        return Paths.get(workspace, rootDir, FileProcessor.DEVELOP_DIR, FileProcessor.CONF_DIR, FILE_NAME).toString();
    }

    /**
     * 合併 service-retry-config
     *
     * @param sourceFile 來源檔, 不存在時不合併
     * @param targetFile 合併後的檔案, 不存在時以來源檔內容建立
     */
    public static void merge(MergeAppContext context, String sourceFile, String targetFile) {
        Path sourcePath = Paths.get(sourceFile);
        if (Files.notExists(sourcePath)) {
            log.info(MergeAppUtils.indentMessage(context, "不存在的文件: " + sourceFile));
            return;
        }
        Path targetPath = Paths.get(targetFile);
        try {
            JsonNode source = MAPPER.readTree(sourcePath.toFile());
            // When the target does not exist yet, the parsed source becomes the merged result
            // unchanged; otherwise the target tree is updated in place and returned.
            JsonNode merged = Files.exists(targetPath) ? mergeNode(context, "", MAPPER.readTree(targetPath.toFile()), source) : source;
            // Creates the merged conf folder on the first call so the write below can succeed.
            Files.createDirectories(targetPath.getParent());
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(targetPath.toFile(), merged);
            log.info(MergeAppUtils.indentMessage(context, "合併文件: " + sourceFile));
        } catch (IOException e) {
            log.error(MergeAppUtils.indentMessage(context, "合併 service-retry-config.json 時出錯: " + e.getMessage()), e);
        }
    }

    /**
     * Recursive merge in which the target wins. Object fields missing in the target are added.
     * Fields present on both sides recurse, with the path extended by /key. Arrays gain only
     * elements not equal to one already present. Any other pair keeps the target. For example,
     * target {"a":1,"b":[1]} and source {"a":2,"b":[1,2],"c":3} give {"a":1,"b":[1,2],"c":3}, plus
     * a conflict warning for /a.
     */
    private static JsonNode mergeNode(MergeAppContext context, String path, JsonNode target, JsonNode source) {
        if (target instanceof ObjectNode && source instanceof ObjectNode) {
            ObjectNode targetObject = (ObjectNode) target;
            for (Iterator<Map.Entry<String, JsonNode>> it = source.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                JsonNode existing = targetObject.get(field.getKey());
                targetObject.set(field.getKey(), existing == null ? field.getValue()
                        : mergeNode(context, path + "/" + field.getKey(), existing, field.getValue()));
            }
            return target;
        }
        if (target instanceof ArrayNode && source.isArray()) {
            for (JsonNode element : source) {
                boolean contained = false;
                for (JsonNode existing : target) {
                    // JsonNode equals compares deeply, so an object element counts as present only
                    // when an equal object is already in the array.
                    contained |= existing.equals(element);
                }
                if (!contained) {
                    ((ArrayNode) target).add(element);
                }
            }
            return target;
        }
        // This branch also catches mismatched kinds, such as an object in the target against an
        // array in the source; the target is kept and a warning is logged.
        if (!target.equals(source)) {
            log.warn(MergeAppUtils.indentMessage(context, String.format("規則衝突, 保留已合併的值: %s = %s (忽略 %s)", path, target, source)));
        }
        return target;
    }
}
