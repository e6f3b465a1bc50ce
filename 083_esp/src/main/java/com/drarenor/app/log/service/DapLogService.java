package com.drarenor.app.log.service;

import com.drarenor.app.log.dto.DapLogDto;
import com.google.gson.Gson;

import java.util.Collections;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * The logger of the application's DAP (EAI call) log records: a log4j2 logger, set up on a logger
 * context at run time, writing one record a line to its file (system property dapLogFile, default
 * logs/dap-eai.log). Whether records go through the logger (logger mode) follows the system
 * property espDapLogIsLoggerMode when it is set up.
 */
public class DapLogService {

    static final String LOGGER_NAME = "com.drarenor.app.log.DapLog";

    /**
     * volatile, so a logger set up by one thread is seen by the others when saveLog checks it
     * without locking.
     */
    private static volatile Logger dapLogLogger;

    private static volatile DynamicDapLogLoggerInfo dapLogLoggerInfo;

    /**
     * Writes the record, as a JSON array of one, through the logger (set up on the current logger
     * context at first use).
     */
    public static void saveLog(DapLogDto log) {
        // Checked without the lock first. initLogger checks again under the lock, so racing
        // threads set up the logger only once per context.
        if (dapLogLogger == null) {
            initLogger((LoggerContext) LogManager.getContext(false));
        }
        // A plain Gson, without the provider's settings. Writes one JSON array per line, e.g.
        // [{"req_id":...}].
        dapLogLogger.info(new Gson().toJson(Collections.singletonList(log)));
    }

    public static synchronized void initLogger(LoggerContext context) {
        // A different logger context, for example after reconfiguration, gets the logger added
        // again.
        if (dapLogLogger != null && dapLogLogger.getContext() == context) {
            return;
        }
        String fileName = System.getProperty("dapLogFile", "logs/dap-eai.log");
        // Boolean.getBoolean is true only for the text "true" in any case. An unset property means
        // false.
        dapLogLoggerInfo = new DynamicDapLogLoggerInfo(LOGGER_NAME, fileName, Boolean.getBoolean("espDapLogIsLoggerMode"));
        dapLogLogger = addFileLogger(context, LOGGER_NAME, fileName);
    }

    /**
     * Adds to the context's configuration a logger of that name writing each message as a line to
     * the file, and returns it.
     */
    public static Logger addFileLogger(LoggerContext context, String loggerName, String fileName) {
        Configuration config = context.getConfiguration();
        FileAppender appender = FileAppender.newBuilder()
                .setName(loggerName + ".file")
                .withFileName(fileName)
                .setLayout(PatternLayout.newBuilder().withPattern("%m%n").withConfiguration(config).build())
                .setConfiguration(config)
                .build();
        // Started here because an appender built by hand is not started by the configuration.
        appender.start();
        config.addAppender(appender);
        // Additivity is false, so records go only to this file and not to the root logger's
        // appenders.
        LoggerConfig loggerConfig = new LoggerConfig(loggerName, Level.INFO, false);
        loggerConfig.addAppender(appender, Level.INFO, null);
        config.addLogger(loggerName, loggerConfig);
        // Makes existing loggers pick up the new logger config.
        context.updateLoggers();
        return context.getLogger(loggerName);
    }

    /**
     * The name and file of the logger and whether records go through it.
     */
    public static class DynamicDapLogLoggerInfo {
        private final String loggerName;
        private final String fileName;
        private boolean isLoggerMode;

        public DynamicDapLogLoggerInfo(String loggerName, String fileName, boolean isLoggerMode) {
            this.loggerName = loggerName;
            this.fileName = fileName;
            this.isLoggerMode = isLoggerMode;
        }

        @Override
        public String toString() {
            return "DynamicDapLogLoggerInfo{loggerName=" + loggerName + ", fileName=" + fileName + ", isLoggerMode=" + isLoggerMode + "}";
        }
    }
}
