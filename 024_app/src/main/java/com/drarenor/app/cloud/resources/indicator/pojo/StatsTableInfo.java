package com.drarenor.app.cloud.resources.indicator.pojo;

import com.drarenor.app.cloud.resources.indicator.ValidationUtils;

/**
 * Describes a stats table: its base name and the details table its rows are computed from.
 * Subclasses map each StatsColumnType to a concrete column name.
 */
public abstract class StatsTableInfo {

    private DetailsTableInfo detailsTableInfo;

    public DetailsTableInfo getDetailsTableInfo() {
        return detailsTableInfo;
    }

    /**
     * Get the column name for the given type.
     *
     * @param columnType
     * @return Returns the column name, if any
     */
    public abstract String getColumnName(final StatsColumnType columnType);

    /**
     * The real table name depends on the area; use getBaseName where the area-independent name is
     * needed.
     */
    public String getName(final String area) {
        return ValidationUtils.getRealTableName(name, area);
    }

    public String getBaseName() {
        return name;
    }

    private String name;

    public StatsTableInfo(final String baseName, final DetailsTableInfo fromDetailsTableInfo) {
        this.name = baseName;
        this.detailsTableInfo = fromDetailsTableInfo;
    }
}
