/*
 * Cross-cloud form of the paged ISV usage-amount query, adding a CrossCloudQuerySource and a
 * clearCloud that takes the cloud out of the request.
 */
package com.drarenor.app.cloud.resources.service.pojo;

public class ISVUsageAmountPageableCrossCloudQueryParams extends ISVUsageAmountPageableQueryParams implements ICrossCloudQueryInfoProvider {
    private CrossCloudQuerySource source = new CrossCloudQuerySource();

    public CrossCloudQuerySource getSource() {
        return source;
    }

    public void setSource(CrossCloudQuerySource source) {
        this.source = source;
    }

    @Override
    public String clearCloud() {
        // Reads the raw field, so the returned cloud keeps its original case, and getCloud yields
        // null afterwards.
        String cloud = this.cloud;
        this.cloud = null;
        return cloud;
    }

    public static ISVUsageAmountPageableCrossCloudQueryParams convert(final ISVUsageAmountPageableQueryParams source) {
        // Copies cloud, area and all six paging and filter fields; selfCloud is not copied and
        // source starts as a fresh default.
        ISVUsageAmountPageableCrossCloudQueryParams instance = new ISVUsageAmountPageableCrossCloudQueryParams();
        instance.setCloud(source.getCloud());
        instance.setArea(source.getArea());
        instance.setPageNumber(source.getPageNumber());
        instance.setPageSize(source.getPageSize());
        instance.setIndicatorId(source.getIndicatorId());
        instance.setIsv(source.getIsv());
        instance.setYearMonthBegin(source.getYearMonthBegin());
        instance.setYearMonthEnd(source.getYearMonthEnd());
        return instance;
    }
}
