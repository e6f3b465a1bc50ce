/*
 * Usage-stats parameters that also carry a cross-cloud query source. convert builds one through
 * the shared UsageStatsQueryParams.convert, passing this constructor as the supplier.
 */
package com.drarenor.app.cloud.resources.service.pojo;

public class UsageStatsCrossCloudQueryParams extends UsageStatsQueryParams implements ICrossCloudQueryInfoProvider {
	private CrossCloudQuerySource source = new CrossCloudQuerySource();

	@Override
	public CrossCloudQuerySource getSource() {
		return this.source;
	}

	public void setSource(CrossCloudQuerySource source) {
		this.source = source;
	}


	/**
	 * Returns the prior cloud and leaves the field null.
	 */
	@Override
	public String clearCloud() {
		String cloud = this.cloud;
		this.cloud = null;
		return cloud;
	}

	public static UsageStatsCrossCloudQueryParams convert(UsageStatsQueryParams params) {
		return UsageStatsQueryParams.convert(UsageStatsCrossCloudQueryParams::new, params);
	}
}
