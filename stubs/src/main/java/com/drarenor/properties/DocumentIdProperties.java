// Stand-in for the maker's document-number library (com.drarenor.properties): the settings bean of
// DWDocumentIdAutoConfiguration (dwDocumentId.accurateRuleMatch.enabled,
// dwDocumentId.serialLengthOutOfBoundsException.enabled).
package com.drarenor.properties;

public class DocumentIdProperties {

    private boolean accurateRuleMatchEnable;

    private boolean serialLengthOutOfBoundsExceptionEnable;

    public void setAccurateRuleMatchEnable(boolean accurateRuleMatchEnable) {
        this.accurateRuleMatchEnable = accurateRuleMatchEnable;
    }

    public void setSerialLengthOutOfBoundsExceptionEnable(boolean serialLengthOutOfBoundsExceptionEnable) {
        this.serialLengthOutOfBoundsExceptionEnable = serialLengthOutOfBoundsExceptionEnable;
    }
}
