/*
 * Paged usage-stats parameters with a cross-cloud query source. convert first uses the shared base
 * convert, which copies cloud, area, grouping, time period, column conditions and the two mode
 * flags. It then copies the paging, indicator-set, tenant and invalid-data fields, which that base
 * copy does not handle.
 */
package com.drarenor.app.cloud.resources.service.pojo;

public class UsageStatsPageableCrossCloudQueryParams extends UsageStatsPageableQueryParams implements ICrossCloudQueryInfoProvider {
	private CrossCloudQuerySource source = new CrossCloudQuerySource();

	@Override
	public CrossCloudQuerySource getSource() {
		return this.source;
	}

	public void setSource(CrossCloudQuerySource source) {
		this.source = source;
	}

	/**
	 * Returns the cloud held before the call; the field is null afterwards.
	 */
	@Override
	public String clearCloud() {
		String cloud = this.cloud;
		this.cloud = null;
		return cloud;
	}

	public static UsageStatsPageableCrossCloudQueryParams convert(UsageStatsPageableQueryParams params) {
		UsageStatsPageableCrossCloudQueryParams crossCloudQueryParams = UsageStatsQueryParams.convert(UsageStatsPageableCrossCloudQueryParams::new, params);

		crossCloudQueryParams.setPageSize(params.getPageSize());
		crossCloudQueryParams.setPageNumber(params.getPageNumber());
		crossCloudQueryParams.setTargetIndicatorIdList(params.getTargetIndicatorIdList());
		crossCloudQueryParams.setByTenant(params.isByTenant());
		crossCloudQueryParams.setShowInvalidDataOnly(params.isShowInvalidDataOnly());

		return crossCloudQueryParams;
	}
}
