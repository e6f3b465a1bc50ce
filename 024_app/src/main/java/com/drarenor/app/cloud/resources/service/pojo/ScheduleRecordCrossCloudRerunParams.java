/*
 * Cross-cloud form of a schedule record rerun request, adding a CrossCloudQuerySource and a
 * clearCloud that takes the cloud out of the request.
 */
package com.drarenor.app.cloud.resources.service.pojo;

public class ScheduleRecordCrossCloudRerunParams extends ScheduleRecordRerunParams implements ICrossCloudQueryInfoProvider {
    private CrossCloudQuerySource source = new CrossCloudQuerySource();

    public CrossCloudQuerySource getSource() {
        return source;
    }

    public void setSource(CrossCloudQuerySource source) {
        this.source = source;
    }

    @Override
    public String clearCloud() {
        // Returns the raw, case-preserved cloud and leaves the field null.
        String cloud = this.cloud;
        this.cloud = null;
        return cloud;
    }

    public static ScheduleRecordCrossCloudRerunParams convert(final ScheduleRecordRerunParams source) {
        // Copies cloud, area and the execute id; the new instance has a fresh default source.
        ScheduleRecordCrossCloudRerunParams instance = new ScheduleRecordCrossCloudRerunParams();
        instance.setCloud(source.getCloud());
        instance.setArea(source.getArea());
        instance.setExecuteId(source.getExecuteId());
        return instance;
    }
}
