/*
 * Cross-cloud form of the ISV account balance update parameters, adding a CrossCloudQuerySource
 * and a clearCloud that takes the cloud out of the request.
 */
package com.drarenor.app.cloud.resources.service.pojo;

/**
 * 调整ISV余额跨云参数
 *
 */
public class ExternalISVAccountBalanceCrossCloudUpdateParams extends ExternalISVAccountBalanceUpdateParams implements ICrossCloudQueryInfoProvider {

    private CrossCloudQuerySource source = new CrossCloudQuerySource();

    public CrossCloudQuerySource getSource() {
        return source;
    }

    public void setSource(CrossCloudQuerySource source) {
        this.source = source;
    }

    @Override
    public String clearCloud() {
        // Captures the raw, case-preserved field value before nulling it.
        String cloud = this.cloud;
        this.cloud = null;
        return cloud;
    }

    public static ExternalISVAccountBalanceCrossCloudUpdateParams convert(final ExternalISVAccountBalanceUpdateParams source) {
        // Copies only cloud, area, year and month from the source; the new instance gets a fresh
        // default source.
        ExternalISVAccountBalanceCrossCloudUpdateParams instance = new ExternalISVAccountBalanceCrossCloudUpdateParams();
        instance.setCloud(source.getCloud());
        instance.setArea(source.getArea());
        instance.setYear(source.getYear());
        instance.setMonth(source.getMonth());
        return instance;
    }
}
