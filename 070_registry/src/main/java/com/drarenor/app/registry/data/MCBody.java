/*
 * Serializable node of a request or response body tree, with a name, type, required flag,
 * localized description and remark, a business-key flag, an array flag and child nodes. Nested
 * structures are built by placing further MCBody nodes in the field list.
 */
package com.drarenor.app.registry.data;

import java.io.Serializable;
import java.util.List;

/**
 * MCBody
 * defined body data info.
 * If there is a sub-tree structure, it should be application level recursive.
 */
public class MCBody implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private String dataName;
    private String dataType;
    /**
     * Has no default and stays null unless a constructor or setter assigns it, unlike the two
     * flags below that start as false.
     */
    private Boolean required;
    /**
     * @Description boolean value for tag @businesskey
     */
    private Boolean isBusinesskey = false;
    private MCText description;
    private MCText remark;
    /**
     * Starts as false; the three-argument constructor keeps that default.
     */
    private Boolean isArray = false;
    /**
     * Child nodes of an object or array entry; null until set, so a leaf node has no list at all.
     */
    private List<MCBody> field;

    public MCBody() {
    }

    /**
     * Leaves description, remark and field null.
     */
    public MCBody(String dataName, String dataType, Boolean required) {
        this.dataName = dataName;
        this.dataType = dataType;
        this.required = required;
    }

    /**
     * Passing null for isArray replaces the false default with null.
     */
    public MCBody(String dataName, String dataType, Boolean required, MCText description, Boolean isArray) {
        this.dataName = dataName;
        this.dataType = dataType;
        this.required = required;
        this.description = description;
        this.isArray = isArray;
    }

    public String getDataName() {
        return dataName;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public MCText getDescription() {
        return description;
    }

    public void setDescription(MCText description) {
        this.description = description;
    }

    public MCText getRemark() {
        return remark;
    }

    public void setRemark(MCText remark) {
        this.remark = remark;
    }

    public Boolean getIsArray() {
        return isArray;
    }

    public void setIsArray(Boolean isArray) {
        this.isArray = isArray;
    }

    public List<MCBody> getField() {
        return field;
    }

    public void setField(List<MCBody> field) {
        this.field = field;
    }

    /**
     * Returns the Boolean wrapper, which can be null after setIsBusinesskey(null).
     */
    public Boolean getIsBusinesskey() {
        return isBusinesskey;
    }

    public void setIsBusinesskey(Boolean isBusinesskey) {
        this.isBusinesskey = isBusinesskey;
    }
}
