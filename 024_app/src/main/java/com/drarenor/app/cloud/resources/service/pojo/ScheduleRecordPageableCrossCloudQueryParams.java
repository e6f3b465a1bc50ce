/*
 * Carries the schedule-record filters together with a cross-cloud query source, so that a plain
 * query can be turned into a cross-cloud one. convert builds a new instance whose source starts as
 * a fresh CrossCloudQuerySource, then copies the cloud, area, execution, indicator, owner, type,
 * time-range and paging values from the given params.
 */
package com.drarenor.app.cloud.resources.service.pojo;

public class ScheduleRecordPageableCrossCloudQueryParams extends ScheduleRecordPageableQueryParams implements ICrossCloudQueryInfoProvider {
	private CrossCloudQuerySource source = new CrossCloudQuerySource();

	@Override
	public CrossCloudQuerySource getSource() {
		return this.source;
	}

	public void setSource(CrossCloudQuerySource source) {
		this.source = source;
	}


	/**
	 * Returns the cloud held before the call and sets the field to null, so a second call returns
	 * null.
	 */
	@Override
	public String clearCloud() {
		String cloud = this.cloud;
		this.cloud = null;
		return cloud;
	}

	public static ScheduleRecordPageableCrossCloudQueryParams convert(ScheduleRecordPageableQueryParams source) {
		ScheduleRecordPageableCrossCloudQueryParams instance = new ScheduleRecordPageableCrossCloudQueryParams();

		instance.setCloud(source.getCloud());
		instance.setArea(source.getArea());
		instance.setExecuteId(source.getExecuteId());
		instance.setExecuteStatus(source.getExecuteStatus());
		instance.setIndicatorId(source.getIndicatorId());
		instance.setOwner(source.getOwner());
		instance.setPageNumber(source.getPageNumber());
		instance.setPageSize(source.getPageSize());
		instance.setStartTimeBegin(source.getStartTimeBegin());
		instance.setStartTimeEnd(source.getStartTimeEnd());
		instance.setType(source.getType());

		return instance;
	}
}
