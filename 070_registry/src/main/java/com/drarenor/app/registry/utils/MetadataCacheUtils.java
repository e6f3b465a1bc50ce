/*
 * String helpers for DOClever metadata. They map numeric type codes to names and build API names
 * from URL and method or from an @name(...) tag. They detect the @date and @businesskey markers,
 * append @format values to every locale of a text, and pick the text that follows a given locale
 * tag out of a mixed-language description.
 */
package com.drarenor.app.registry.utils;

import com.drarenor.app.registry.data.MCText;
import com.drarenor.app.registry.enumeration.DOCleverItemType;
import com.drarenor.app.registry.enumeration.LocaleTag;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 一些通用的字符串操作方法，与所需的常量
 */
public class MetadataCacheUtils {

    private MetadataCacheUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Markers searched for as plain substrings, so they match anywhere in a description.
     */
    private static String tagDate = "@date";
    private static String tagFormat = "@format";
    private static String tagBusinesskey = "@businesskey";
    private static String tagName = "@name";

    /**
     * @Description 根据 doclever 的 enum 值，取出对应的类型名称
     */
    public static String getTypeName(int typeNum) {
        // Compares against each DOCleverItemType key in turn; an unknown code returns an empty
        // string rather than throwing.
        if (typeNum == DOCleverItemType.STRING.getKey()) {
            return DOCleverItemType.STRING.getName();
        } else if (typeNum == DOCleverItemType.NUMBER.getKey()) {
            return DOCleverItemType.NUMBER.getName();
        } else if (typeNum == DOCleverItemType.BOOLEAN.getKey()) {
            return DOCleverItemType.BOOLEAN.getName();
        } else if (typeNum == DOCleverItemType.ARRAY.getKey()) {
            return DOCleverItemType.ARRAY.getName();
        } else if (typeNum == DOCleverItemType.OBJECT.getKey()) {
            return DOCleverItemType.OBJECT.getName();
        } else if (typeNum == DOCleverItemType.DATE.getKey()) {
            return DOCleverItemType.DATE.getName();
        } else {
            return "";
        }
    }

    /**
     * @Description 判断类型对应的参数是否是 array
     */
    public static boolean isArray(int typeNum) {
        // Unknown codes map to "", which never equals the array name, so they give false.
        return StringUtils.equals(DOCleverItemType.ARRAY.getName(), getTypeName(typeNum));
    }


    /**
     * @Description 判断类型对应的参数是否是 object，注意 object 与 date 的区别
     */
    public static boolean isObject(int typeNum) {
        // Matches only the object type's code; date has its own code and returns false here.
        return StringUtils.equals(DOCleverItemType.OBJECT.getName(), getTypeName(typeNum));
    }

    /**
     * @Description create api full name by url path (with "/" replaced by ".") +  "." + http method
     */
    public static String createAPIName(String url, String method) {
        // "/" is replaced literally, so url "/user/list" with method "GET" gives ".user.list.GET",
        // keeping a leading dot.
        return StringUtils.replaceAll(url, "/", ".") + "." + method;
    }


    /**
     * @Description 取 @name(...) 标识符中的 api 名称，若无该标识符则返回原名称
     */

    public static String createAPIName(String name) {
        // "Query @name(getUser) x" gives "getUser"; if "@name(" or a closing ")" is missing,
        // substringBetween returns null.
        if (StringUtils.contains(name, tagName)) {
            return StringUtils.substringBetween(name,tagName+"(", ")");
        }
        return name;
    }

    /**
     * @Description 判断类型是否是 date
     */
    public static boolean isDateType(String description) {
        // A null or blank description is never a date.
        if (StringUtils.isBlank(description)) {
            return false;
        }
        return StringUtils.contains(description, tagDate);
    }

    /**
     * @Description 若描述中包含日期格式，则取出后，拼接在各参数后
     */
    public static void setDateFormat(MCText text, String content) {
        // For content "@date @format:yyyy-MM-dd;" the text " @format:yyyy-MM-dd" is appended to
        // the zh_CN, zh_TW and en values of text.
        if (StringUtils.contains(content, tagFormat)) {
            String formatContent = StringUtils.substringBetween(content, tagFormat + ":", ";");
            // substringBetween returns null when no ";" follows the tag, so the rest of the
            // content is taken as the format.
            if (formatContent == null) {
                formatContent = StringUtils.substringAfter(content, tagFormat + ":");
            }
            text.setZh_CN(text.getZh_CN() + " " + tagFormat + ":" + formatContent);
            text.setZh_TW(text.getZh_TW() + " " + tagFormat + ":" + formatContent);
            text.setEn(text.getEn() + " " + tagFormat + ":" + formatContent);
        }
    }

    /**
     * @Description 取出描述中指定语言标签括号内的文字，若无该标签则返回原文
     */
    public static String getStringByLanguageTag(String src, String locale) {
        // src "@en(Name)@zhCN(名称)" with locale "@en" gives afterString "Name)@zhCN(名称)"; after the
        // cut below it is "Name)", and the last ")" is dropped, giving "Name". If the tag is
        // absent or nothing follows it, src is returned unchanged.
        String afterString = StringUtils.substringAfter(src, locale + "(");
        if (StringUtils.isBlank(afterString)) {
            return src;
        } else {
            afterString = subStringBeforeAnyLanguageTag(afterString);
        }
        return StringUtils.substringBeforeLast(afterString,")");
    }

    /**
     * @Description 取任一语言标签前的文字
     */
    private static String subStringBeforeAnyLanguageTag(String src) {
        // Each tag found cuts the string at that tag; a tag at the very start gives a blank
        // prefix, which is ignored so the text is not emptied.
        String substring = src;
        for (LocaleTag tag : LocaleTag.values()) {
            String beforeSting = StringUtils.substringBefore(substring, tag.getTagName() + "(");
            if (StringUtils.isNotBlank(beforeSting)) {
                substring = beforeSting;
            }
        }
        return substring;
    }

    /**
     * @Description 根据 @businesskey “标识符”取是否是 BusinessKey 对应的字段
     */
    public static boolean isBussinessKey(String src) {
        // Blank input is never a business key; otherwise any occurrence of "@businesskey" counts.
        if (StringUtils.isBlank(src)) {
            return false;
        }
        return StringUtils.contains(src, tagBusinesskey);
    }

}
