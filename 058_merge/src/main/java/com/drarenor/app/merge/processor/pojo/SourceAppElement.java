/*
 * Pairs a DOM element with the source app it was read from, so merge steps can tell whose
 * configuration each element carries.
 */
package com.drarenor.app.merge.processor.pojo;

import com.drarenor.app.merge.pojo.SourceAppInfo;

import org.w3c.dom.Element;

public class SourceAppElement {

    private SourceAppInfo sourceAppInfo;

    private Element element;

    public SourceAppElement(SourceAppInfo sourceAppInfo, Element element) {
        this.sourceAppInfo = sourceAppInfo;
        this.element = element;
    }

    public SourceAppInfo getSourceAppInfo() {
        return sourceAppInfo;
    }

    public Element getElement() {
        return element;
    }
}
