/*
 * Wraps a module's Spring configuration load failure in an unchecked exception whose message names
 * the module, and keeps a primary cause picked from the cause chain. getPrimaryCause normally
 * takes the deepest throwable. A "NestedIOException" two levels above the deepest wins when the
 * chain is long enough. getSusspendCause exposes the cause chosen in the constructor.
 */
package com.drarenor.app.container.exceptions;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 模块停用异常.
 */
public class DWModuleSusspendedException extends RuntimeException {

    private Throwable primaryCause = null;

    /**
     * 模块停用异常.
     * @param moduleName 模块名称
     * @param cause 停用原因
     */
    public DWModuleSusspendedException(String moduleName, Throwable cause) {
        super(createMessage(moduleName), cause);
        primaryCause = getPrimaryCause(cause);
    }

    /**
     * 从异常链中取得主要的停用原因.
     * @param throwable 异常对象
     * @return 停用原因
     */
    public static Throwable getPrimaryCause(final Throwable throwable) {

        final List<Throwable> list = ExceptionUtils.getThrowableList(throwable);
        // A chain of fewer than two entries yields null. This covers a cause with no nested cause,
        // and a null cause (empty list). Example: chain [A, B] yields B.
        Throwable primaryCause = list.size() < 2 ? null : list.get(list.size() - 1);

        // Example: chain [A, B, C, D] checks B (index 4 - 3). If B's simple class name is
        // NestedIOException, B replaces D.
        if (list.size() > 3) {
            Throwable targetCause = list.get(list.size() - 3);
            if (targetCause != null) {
                if (targetCause.getClass().getSimpleName().equals("NestedIOException")) {
                    primaryCause = targetCause;
                }
            }
        }
        return primaryCause;
    }


    /**
     * 产生异常信息.
     * @param moduleName 模块名称
     * @return 异常信息
     */
    private static String createMessage(String moduleName) {

        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("This Module '").append(moduleName).append("'")
                .append(" was susspended due to loading spring config failed.");

        return errorMessage.toString();
    }

    /**
     * 取得停用原因.
     * @return 停用原因
     */
    public Throwable getSusspendCause() {
        return primaryCause;
    }
}
