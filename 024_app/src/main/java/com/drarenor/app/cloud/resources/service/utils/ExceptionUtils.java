/*
 * Builds localized error messages from a static Spring MessageSource and wraps them in
 * DWBusinessException for the throw helpers. setMessageSource must be called before any message is
 * built, because every method reads that field. Each message key, app-error-001 for empty fields
 * and app-error-002 for duplicate keys, gets exactly one argument.
 */
package com.drarenor.app.cloud.resources.service.utils;

import com.drarenor.app.container.exceptions.DWBusinessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.context.MessageSource;

public class ExceptionUtils {

    /**
     * Static and shared by every caller; a null here makes every message method throw
     * NullPointerException.
     */
    private static MessageSource messageSource;

    public static void setMessageSource(MessageSource messageSource) {
        ExceptionUtils.messageSource = messageSource;
    }

    /**
     * 获取不能为空字段信息
     * @param fieldNames
     * @return
     */
    public static String getCanNotBeNullOrEmptyMessage(Object... fieldNames) {
        // The field names are wrapped as one list argument, so the whole list fills the single
        // placeholder: "name" and "id" render as [name, id].
        Object[] singleArgArray = new Object[] {Arrays.asList(fieldNames)};
        String errorMessage = messageSource.getMessage("app-error-001", singleArgArray, null);
        return errorMessage;
    }

    /**
     * 重复键信息
     * @param keyValueMap 键值对
     * @return
     */
    public static String getDuplicateKeyMessage(Map<String, Object> keyValueMap) {
        List<String> keyValueInfoList = new ArrayList<>();
        for (Map.Entry<String, Object> item : keyValueMap.entrySet()) {
            // Each entry becomes "key=value", and the entries are joined with commas, so a map of
            // a to 1 and b to 2 gives "a=1,b=2" in the map's iteration order.
            keyValueInfoList.add(String.format("%s=%s", item.getKey(), item.getValue()));
        }
        String errorMessage = messageSource.getMessage("app-error-002", new Object[] {String.join(",", keyValueInfoList)}, null);
        return errorMessage;
    }




    /**
     * 抛出不能为空异常
     * @param fieldNames
     * @throws DWBusinessException
     */
    public static void throwCanNotBeNullOrEmptyEx(Object... fieldNames) throws DWBusinessException {
        // Builds the message first, so a missing message source fails before the business
        // exception is created.
        String errorMessage = getCanNotBeNullOrEmptyMessage(fieldNames);
        throw new DWBusinessException(errorMessage);
    }

    /**
     * 抛出重复键异常
     * @param keyValueMap
     * @throws DWBusinessException
     */
    public static void throwDuplicateKeyEx(Map<String, Object> keyValueMap) throws DWBusinessException {
        String errorMessage = getDuplicateKeyMessage(keyValueMap);
        throw new DWBusinessException(errorMessage);
    }



}
