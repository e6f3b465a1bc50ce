/*
 * Holds a static reference to the notice handler so code without a bean reference can run its
 * destroy through cleanUp, which does nothing until setNoticeHandler has been called.
 */
package com.drarenor.app.sql.transaction.seata.plugins.noticehandler;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DWSeataNoticeScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DWSeataNoticeScheduler.class);

    private static DWSeataNoticeHandler noticeHandler;

    private DWSeataNoticeScheduler() {

    }

    public static void setNoticeHandler(DWSeataNoticeHandler noticeHandler) {
        DWSeataNoticeScheduler.noticeHandler = noticeHandler;
    }

    public static void cleanUp() throws Exception {
        if (Objects.nonNull(noticeHandler)) {
            noticeHandler.destroy();
        }
    }

}
