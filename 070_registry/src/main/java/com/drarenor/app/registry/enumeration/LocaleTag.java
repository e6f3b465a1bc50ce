/*
 * Language tags written in descriptions before parenthesized text; MetadataCacheUtils searches for
 * each tag followed by "(".
 */
package com.drarenor.app.registry.enumeration;

/**
 * @Description 国际化标签
 */
public enum LocaleTag {
    ZH_CN("@zhCN"),
    ZH_TW("@zhTW"),
    EN("@en");

    private final String tagName;

    LocaleTag(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }
}
