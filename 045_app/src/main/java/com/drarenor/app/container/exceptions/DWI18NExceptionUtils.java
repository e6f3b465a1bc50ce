package com.drarenor.app.container.exceptions;

import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;

import java.util.Objects;

/**
 * 以國際化語系資源檔為基礎的例外處理器工具類別(方法會自動丟出對應的例外)
 *
 */
public abstract class DWI18NExceptionUtils {

    /**
     * 丟出例外物件
     *
     * @param errorCode  錯誤代碼
     * @param params     參數
     * @throws DWException
     */
    public static void throwDWException(String errorCode, Object... params) throws DWException {
        // The create helper builds the exception and this line throws it, so the method never
        // returns normally. The stack trace starts at the helper's construction site.
        throw createDWException(null, errorCode, params);
    }

    /**
     * 丟出例外物件
     *
     * @param e            錯誤資訊
     * @param errorCode    錯誤代碼
     * @param params       參數
     * @throws DWException
     */
    public static void throwDWException(Throwable e, String errorCode, Object... params) throws DWException {
        // The original error becomes the cause, and the message is still resolved from errorCode
        // and params.
        throw createDWException(e, errorCode, params);
    }

    /**
     * 取得例外物件
     *
     * @param e          錯誤資訊
     * @param errorCode  錯誤代碼
     * @param params     參數
     * @return DWException
     */
    private static DWException createDWException(Throwable e, String errorCode, Object... params) {

        // 取得語系資源檔中對應代碼的文字
        String message = DWApplicationMessageResourceBundleUtils.getString(errorCode, params);

        // 建立例外物件
        return new DWException(
                errorCode,
                message,
                e,
                true,
                false,
                convertArgs(params));
    }

    /**
     * 丟出業務例外物件
     *
     * @param errorCode  錯誤代碼
     * @param params     參數
     * @throws DWBusinessException
     */
    public static void throwDWBusinessException(String errorCode, Object... params) throws DWBusinessException {
        throw createDWBusinessException(null, errorCode, params);
    }

    /**
     * 丟出業務例外物件
     *
     * @param e            錯誤資訊
     * @param errorCode    錯誤代碼
     * @param params       參數
     * @throws DWBusinessException
     */
    public static void throwDWBusinessException(Throwable e, String errorCode, Object... params) throws DWBusinessException {
        throw createDWBusinessException(e, errorCode, params);
    }

    /**
     * 取得業務例外物件
     *
     * @param e          錯誤資訊
     * @param errorCode  錯誤代碼
     * @param params     參數
     * @return DWBusinessException
     * @throws DWBusinessException
     */
    public static DWBusinessException createDWBusinessException(Throwable e, String errorCode, Object... params) throws DWBusinessException {

        // 取得語系資源檔中對應代碼的文字
        String message = DWApplicationMessageResourceBundleUtils.getString(errorCode, params);

        // 建立例外物件
        return new DWBusinessException(
                errorCode,
                message,
                e,
                true,
                false,
                convertArgs(params));
    }

    /**
     * 丟出參數例外物件
     *
     * @param focusTarget  聚焦欄位
     * @param errorCode    錯誤代碼
     * @param params       參數
     * @throws DWArgumentException
     */
    public static void throwDWArgumentException(String focusTarget, String errorCode, Object... params) throws DWArgumentException {
        // A null cause is passed here, so this overload throws the same exception as the
        // four-argument form with no wrapped error.
        throw createDWArgumentException(null, focusTarget, errorCode, params);
    }

    /**
     * 丟出參數例外物件
     *
     * @param e            錯誤資訊
     * @param focusTarget  聚焦欄位
     * @param errorCode    錯誤代碼
     * @param params       參數
     * @throws DWArgumentException
     */
    public static void throwDWArgumentException(Throwable e, String focusTarget, String errorCode, Object... params) throws DWArgumentException {
        throw createDWArgumentException(e, focusTarget, errorCode, params);
    }

    /**
     * 取得參數例外物件
     *
     * @param e           錯誤資訊
     * @param focusTarget 聚焦欄位
     * @param errorCode   錯誤代碼
     * @param params      參數
     * @return DWArgumentException
     * @throws DWArgumentException
     */
    public static DWArgumentException createDWArgumentException(Throwable e, String focusTarget, String errorCode, Object... params) throws DWArgumentException {

        // 取得語系資源檔中對應代碼的文字
        String message = DWApplicationMessageResourceBundleUtils.getString(errorCode, params);

        // 建立例外物件
        DWArgumentException ex = new DWArgumentException(focusTarget, message, e, true, false);
        // The argument exception receives only the resolved message. Unlike the other two kinds,
        // it does not receive errorCode or the converted params array, so callers cannot read them
        // back from it.
        return ex;
    }

    /**
     * 轉換參數成為String陣列
     * @param params 參數
     * @return 轉換後的字串陣列
     */
    private static String[] convertArgs(Object[] params){
        // params is read without a null check. An explicit (Object[]) null passed as the varargs
        // makes this line throw NullPointerException, and that happens while the exception is
        // still being built. No arguments at all gives a zero-length array and an empty result.
        int count = params.length;
        String[] args = new String[count];
        for (int i = 0; i < count; i++) {
            // Objects.toString turns a null element into the text "null" rather than failing, so a
            // call like ("E01", null, 5) yields {"null", "5"}.
            args[i] = Objects.toString(params[i]);
        }
        return args;
    }
}
