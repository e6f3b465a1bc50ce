/*
 * Bundles what describes one usage data source: the stats table, the details table, how its
 * details are collected, and the collector's interval type. The factory fills in only the two
 * tables. Collection info and interval type are set separately afterwards.
 */
package com.drarenor.app.cloud.resources.indicator.pojo;

import com.drarenor.app.cloud.resources.service.time.CollectorTimePeriodProvider;

/**
 * 数据来源
 * 
 */
public class DataSourceInfo {

	private StatsTableInfo statsTableInfo;

	private DetailsTableInfo detailsTableInfo;
	/**
	 * 收集相关信息
	 */
	private DataCollectionInfo collectionInfo;
	/**
	 * 收集者时间间隔类型
	 */
	private CollectorTimePeriodProvider.CollectorIntervalType intervalType;

	public CollectorTimePeriodProvider.CollectorIntervalType getIntervalType() {
		return this.intervalType;
	}

	public void setIntervalType(CollectorTimePeriodProvider.CollectorIntervalType intervalType) {
		this.intervalType = intervalType;
	}

	public StatsTableInfo getStatsTableInfo() {
		return statsTableInfo;
	}

	public void setStatsTableInfo(StatsTableInfo statsTableInfo) {
		this.statsTableInfo = statsTableInfo;
	}

	public DetailsTableInfo getDetailsTableInfo() {
		return this.detailsTableInfo;
	}

	public void setDetailsTableInfo(DetailsTableInfo detailsTableInfo) {
		this.detailsTableInfo = detailsTableInfo;
	}

	public DataCollectionInfo getCollectionInfo() {
		return this.collectionInfo;
	}

	public void setCollectionInfo(DataCollectionInfo collectionInfo) {
		this.collectionInfo = collectionInfo;
	}

	/**
	 * Leaves collectionInfo and intervalType null, so any code that reads them needs the caller to
	 * set them after create.
	 */
	public static DataSourceInfo create(StatsTableInfo statsTableInfo,
										DetailsTableInfo detailsTableInfo) {
		DataSourceInfo info = new DataSourceInfo();
		info.setStatsTableInfo(statsTableInfo);
		info.setDetailsTableInfo(detailsTableInfo);

		return info;
	}
}
