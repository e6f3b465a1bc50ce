/*
 * Merges log4j2.xml logger definitions across apps. readLoggers parses one source app's file and
 * wraps its first Loggers element together with the app info. merge parses the target app's
 * log4j2.xml, appends each source logger whose name is not yet present, and writes the result to
 * the merged path. The target app's own loggers win, and among source apps the earlier list entry
 * wins. Failures during parsing and merging are logged and swallowed, so callers get null or an
 * unwritten file instead of an exception.
 */
package com.drarenor.app.merge.processor.modular;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.MergeAppUtils;
import com.drarenor.app.merge.pojo.SourceAppInfo;
import com.drarenor.app.merge.processor.FileProcessor;
import com.drarenor.app.merge.processor.pojo.SourceAppElement;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * log4j2配置檔相關處理: 以目標應用的 log4j2.xml 為底, 加入其他應用的 logger。
 */
public final class Log4j2Processor {

    private static final Logger log = LogManager.getLogger(Log4j2Processor.class);

    static final String FILE_NAME = "log4j2.xml";

    static final String ELEMENT_NAME_LOGGERS = "Loggers";

    static final String ELEMENT_NAME_LOGGER = "logger";

    static final String ATTRIBUTE_NAME = "name";

    private Log4j2Processor() {
    }

    /**
     * 合併後的 log4j2.xml: workspace/dap-merged-app/application/conf/log4j2.xml
     */
    public static String getTargetLog4j2File(String workspace) {
        return Paths.get(FileProcessor.getTargetApplicationConfDir(workspace), FILE_NAME).toString();
    }

    /**
     * 來源應用的 log4j2.xml: workspace/rootDir/develop/conf/log4j2.xml
     */
    public static String getLog4j2File(String workspace, String rootDir) {
        return Paths.get(workspace, rootDir, FileProcessor.DEVELOP_DIR, FileProcessor.CONF_DIR, FILE_NAME).toString();
    }

    /**
     * 讀取來源檔的 Loggers 元素; 檔案不存在、無法解析或沒有 Loggers 時返回 null
     */
    public static SourceAppElement readLoggers(MergeAppContext context, SourceAppInfo sourceAppInfo, String sourceFile) {
        // A missing file is expected for apps without a log4j2.xml, so it is logged at info level
        // and not treated as an error.
        if (Files.notExists(Paths.get(sourceFile))) {
            log.info(MergeAppUtils.indentMessage(context, "不存在的文件: " + sourceFile));
            return null;
        }
        try {
            // getElementsByTagName searches the whole document in document order and is case
            // sensitive, so only an element named exactly Loggers counts, and the first one found
            // is used.
            NodeList loggers = XmlFileUtils.read(sourceFile).getElementsByTagName(ELEMENT_NAME_LOGGERS);
            if (loggers.getLength() == 0) {
                log.info(MergeAppUtils.indentMessage(context, "沒有 Loggers: " + sourceFile));
                return null;
            }
            return new SourceAppElement(sourceAppInfo, (Element) loggers.item(0));
        } catch (Exception e) {
            log.error(MergeAppUtils.indentMessage(context, "讀取 log4j2.xml 時出錯: " + sourceFile), e);
            return null;
        }
    }

    /**
     * 合併log4j2: 來源應用的 logger 依序加入目標應用的 Loggers, 已存在的 logger 名稱不加入。
     *
     * @param sourceFile 目標應用的 log4j2.xml
     * @param targetFile 合併後的 log4j2.xml
     * @param loggers    其他應用的 Loggers
     */
    public static void merge(MergeAppContext context, String sourceFile, String targetFile, List<SourceAppElement> loggers) {
        // With no target file there is nothing to build on, so no merged file is written.
        if (Files.notExists(Paths.get(sourceFile))) {
            log.error(MergeAppUtils.indentMessage(context, "目標應用的 log4j2.xml 不存在: " + sourceFile));
            return;
        }
        try {
            Document document = XmlFileUtils.read(sourceFile);
            NodeList loggersNodes = document.getElementsByTagName(ELEMENT_NAME_LOGGERS);
            Element targetLoggers;
            // A target without a Loggers element gets an empty one appended to the document root,
            // so source loggers still have a parent.
            if (loggersNodes.getLength() == 0) {
                targetLoggers = document.createElement(ELEMENT_NAME_LOGGERS);
                document.getDocumentElement().appendChild(targetLoggers);
            } else {
                targetLoggers = (Element) loggersNodes.item(0);
            }
            // Seeded with the target's own logger names so that add returning false marks a
            // duplicate. For example, with target names {app, sql}, a source logger named sql is
            // skipped with a warning and one named cache is added.
            Set<String> names = new HashSet<>();
            for (Element logger : XmlFileUtils.childElements(targetLoggers, ELEMENT_NAME_LOGGER)) {
                names.add(logger.getAttribute(ATTRIBUTE_NAME));
            }
            for (SourceAppElement sourceAppElement : loggers) {
                // childElements matches the tag name ignoring case, so both logger and Logger
                // children are taken. Each list entry must be non-null, so null results from
                // readLoggers have to be left out before calling.
                for (Element logger : XmlFileUtils.childElements(sourceAppElement.getElement(), ELEMENT_NAME_LOGGER)) {
                    String name = logger.getAttribute(ATTRIBUTE_NAME);
                    if (names.add(name)) {
                        // appendImported deep-imports a copy into the target document, so the
                        // source app's document is left unchanged.
                        XmlFileUtils.appendImported(targetLoggers, logger);
                        log.info(MergeAppUtils.indentMessage(context, String.format("加入 logger: %s (%s)", name, sourceAppElement.getSourceAppInfo().getUniqueId())));
                    } else {
                        log.warn(MergeAppUtils.indentMessage(context, String.format("logger: %s 已存在, 不合併 (%s)", name, sourceAppElement.getSourceAppInfo().getUniqueId())));
                    }
                }
            }
            // Runs only after every source has been processed; an exception above skips it and
            // leaves targetFile as it was.
            XmlFileUtils.write(document, targetFile);
        } catch (Exception e) {
            log.error(MergeAppUtils.indentMessage(context, "合併 log4j2.xml 時出錯: " + e.getMessage()), e);
        }
    }
}
