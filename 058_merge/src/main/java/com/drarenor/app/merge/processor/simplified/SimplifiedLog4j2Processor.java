/*
 * Locates log4j2.xml for a source app, under its backend develop/conf, and for the merged app,
 * under conf in the merged app path. Reading a file's Loggers element and merging the collected
 * loggers both go straight to the modular Log4j2Processor. This class only adds the simplified-app
 * path layout.
 */
package com.drarenor.app.merge.processor.simplified;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.pojo.SourceAppInfo;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;
import com.drarenor.app.merge.processor.modular.Log4j2Processor;
import com.drarenor.app.merge.processor.pojo.SourceAppElement;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * log4j2配置檔相關處理
 */
public final class SimplifiedLog4j2Processor {

    /**
     * logger
     */
    private static final Logger log = LogManager.getLogger(SimplifiedLog4j2Processor.class);

    private SimplifiedLog4j2Processor() {
    }

    static final String FILE_NAME = "log4j2.xml";

    static final String ELEMENT_NAME_LOGGERS = "Loggers";

    static final String ELEMENT_NAME_LOGGER = "logger";

    /**
     * 取得來源log4j2.xml地址
     *
     * @param context 合併應用上下文
     * @return 來源log4j2.xml地址
     */
    public static String getLog4j2File(MergeAppContext context, SourceSimplifiedAppInfo sourceAppInfo) {
        Path log4j2XmlPath = sourceAppInfo.getBackendPath().resolve("develop").resolve("conf").resolve(FILE_NAME);
        return log4j2XmlPath.toFile().getAbsolutePath();
    }

    /**
     * 取得合併後目標app log4j2.xml地址
     *
     * @param context 合併應用上下文
     * @return 合併後目標app log4j2.xml地址
     */
    public static String getMergedLog4j2File(MergeAppContext context) {
        Path log4j2XmlPath = Paths.get(context.getMergedAppPath(), "conf", FILE_NAME);
        return log4j2XmlPath.toFile().getAbsolutePath();
    }

    /**
     * 讀取Loggers相關資訊(targetAppInfo / sourceAppInfos)
     *
     * @param context       上下文
     * @param sourceAppInfo 原始應用信息
     * @param sourceFile    來源檔
     * @return Loggers相關資訊
     */
    public static SourceAppElement readLoggers(MergeAppContext context, SourceAppInfo sourceAppInfo, String sourceFile) {

        // The result pairs the element with its app, so later merge steps know which app each
        // Loggers block came from.
        return Log4j2Processor.readLoggers(context, sourceAppInfo, sourceFile);
    }

    /**
     * 合併log4j2
     *
     * @param context    合併應用上下文
     * @param sourceFile 原始log4j2目標路徑
     * @param targetFile 目標 log4j2存儲路徑
     * @param loggers    原始應用Loggers資訊列表
     */
    public static void merge(MergeAppContext context, String sourceFile, String targetFile, List<SourceAppElement> loggers) {

        // Paths are passed on as given; getLog4j2File and getMergedLog4j2File produce the ones
        // that fit this layout.
        Log4j2Processor.merge(context, sourceFile, targetFile, loggers);
    }
}
