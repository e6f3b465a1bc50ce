// Stand-in for the maker's ESP SDK (com.drarenor.athena.esp.sdk): writes DAP log records, one JSON array a line, to a file
// through a log4j2 logger that it sets up at run time (file: system property espDapLogFile, default
// logs/esp-dap.log).
package com.drarenor.athena.esp.sdk.dap.log.service;

import com.drarenor.athena.esp.sdk.dap.log.dto.DapLogDto;
import com.google.gson.Gson;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class DapLogService {

    static final String LOGGER_NAME = "com.drarenor.athena.esp.sdk.DapLog";

    private static volatile Logger dapLogLogger;

    private static volatile DynamicDapLogLoggerInfo dapLogLoggerInfo;

    public void saveLog(DapLogDto log) {
        logger().info(new Gson().toJson(Collections.singletonList(log)));
    }

    private static Logger logger() {
        if (dapLogLogger == null) {
            initLogger((LoggerContext) LogManager.getContext(false));
        }
        return dapLogLogger;
    }

    /** Sets up the DAP log logger on the logger context; logger mode follows espDapLogIsLoggerMode. */
    public static synchronized void initLogger(LoggerContext context) {
        if (dapLogLogger != null && dapLogLogger.getContext() == context) {
            return;
        }
        String fileName = System.getProperty("espDapLogFile", "logs/esp-dap.log");
        dapLogLoggerInfo = new DynamicDapLogLoggerInfo(LOGGER_NAME, fileName);
        dapLogLoggerInfo.isLoggerMode = Boolean.getBoolean("espDapLogIsLoggerMode");
        dapLogLogger = com.drarenor.app.log.service.DapLogService.addFileLogger(context, LOGGER_NAME, fileName);
    }

    /** The name and file of the logger set up for DAP logs. */
    public static class DynamicDapLogLoggerInfo {
        private final String loggerName;
        private final String fileName;
        private boolean isLoggerMode;

        public DynamicDapLogLoggerInfo(String loggerName, String fileName) {
            this.loggerName = loggerName;
            this.fileName = fileName;
        }

        @Override
        public String toString() {
            return "DynamicDapLogLoggerInfo{loggerName=" + loggerName + ", fileName=" + fileName + ", isLoggerMode=" + isLoggerMode + "}";
        }
    }
}
