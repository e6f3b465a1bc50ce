/*
 * Holds one text in English, Simplified Chinese and Traditional Chinese. Each is set on its own
 * and is null until set.
 */
package com.drarenor.app.registry.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * MCText
 * A text in each language.
 */
public class MCText implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The SerializedName values equal the field names, so Gson reads and writes the keys en, zh_CN
     * and zh_TW as they stand.
     */
    @SerializedName("en")
    private String en;

    @SerializedName("zh_CN")
    private String zh_CN;

    @SerializedName("zh_TW")
    private String zh_TW;

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getZh_CN() {
        return zh_CN;
    }

    public void setZh_CN(String zh_CN) {
        this.zh_CN = zh_CN;
    }

    public String getZh_TW() {
        return zh_TW;
    }

    public void setZh_TW(String zh_TW) {
        this.zh_TW = zh_TW;
    }
}
