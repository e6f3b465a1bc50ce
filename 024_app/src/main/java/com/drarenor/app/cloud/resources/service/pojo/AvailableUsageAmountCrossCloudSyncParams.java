/*
 * Carries an available-usage-amount sync request that is sent on to another cloud, adding a
 * CrossCloudQuerySource to the plain sync parameters. convert builds one from a plain request, and
 * clearCloud then returns the cloud and blanks it, after which getCloud yields null.
 */
package com.drarenor.app.cloud.resources.service.pojo;

/**
 * 跨云使用余额同步参数
 *
 */
public class AvailableUsageAmountCrossCloudSyncParams extends AvailableUsageAmountSyncParams implements ICrossCloudQueryInfoProvider {

    private CrossCloudQuerySource source = new CrossCloudQuerySource();

    public CrossCloudQuerySource getSource() {
        return source;
    }

    public void setSource(CrossCloudQuerySource source) {
        this.source = source;
    }

    @Override
    public String clearCloud() {
        // Reads the raw field, so the returned value keeps its original case, unlike the
        // lowercasing getCloud.
        String cloud = this.cloud;
        this.cloud = null;
        return cloud;
    }

    public static AvailableUsageAmountCrossCloudSyncParams convert(final AvailableUsageAmountSyncParams source) {
        // Copies cloud and area through the lowercasing getters, plus all six sync fields;
        // selfCloud is not copied and source starts as a fresh default instance.
        AvailableUsageAmountCrossCloudSyncParams instance = new AvailableUsageAmountCrossCloudSyncParams();
        instance.setCloud(source.getCloud());
        instance.setArea(source.getArea());
        instance.setPrimaryQuota(source.getPrimaryQuota());
        instance.setExtraQuota(source.getExtraQuota());
        instance.setIsv(source.getIsv());
        instance.setIndicatorId(source.getIndicatorId());
        instance.setYear(source.getYear());
        instance.setMonth(source.getMonth());
        return instance;
    }
}
