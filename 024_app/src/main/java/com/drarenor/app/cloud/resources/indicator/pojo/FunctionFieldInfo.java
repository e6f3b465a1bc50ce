/*
 * A field whose select expression wraps the column in a function given by a format string, and
 * which is always aliased.
 */
package com.drarenor.app.cloud.resources.indicator.pojo;

public class FunctionFieldInfo extends FieldInfo {

    private String functionFormat;

    public FunctionFieldInfo(String fieldName) {
        super(fieldName);
    }

    public FunctionFieldInfo(String name, String aliasNameForStatsTable) {
        super(name, aliasNameForStatsTable);
    }

    /**
     * Returns this so the call can be chained after construction. The format must be set before
     * getSelectFieldName, which formats with it.
     */
    public FunctionFieldInfo setFunctionFormat(String functionFormat) {
        this.functionFormat = functionFormat;

        return this;
    }

    @Override
    public String getSelectFieldName() {
        //functionFormat wraps the field name through a single %s
        String functionField = String.format(this.functionFormat, this.getName());
        String aliasFormat = "%s as %s";

        // The alias falls back to the plain name. For example, format "sum(%s)" with name "qty"
        // and no alias gives "sum(qty) as qty"; with alias "total" it gives "sum(qty) as total".
        return String.format(aliasFormat, functionField, this.hasAlias() ? this.getAliasNameForStatsTable() : this.getName());
    }
}
