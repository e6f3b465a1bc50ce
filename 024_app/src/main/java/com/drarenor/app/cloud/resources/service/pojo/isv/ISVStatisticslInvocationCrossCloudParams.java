/*
 * Wraps an IsvStatisticsInvocationParams with its cloud and area for a cross-cloud query. It
 * exposes a CrossCloudQuerySource through ICrossCloudQueryInfoProvider. convert builds the wrapper
 * only when CrossCloudQueryUtils reports the cloud as a cross-cloud query, and otherwise returns
 * null, so callers must check for null.
 */
package com.drarenor.app.cloud.resources.service.pojo.isv;

import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.CrossCloudQuerySource;
import com.drarenor.app.cloud.resources.service.pojo.ICrossCloudQueryInfoProvider;

public class ISVStatisticslInvocationCrossCloudParams extends CloudAreaQueryParams implements ICrossCloudQueryInfoProvider {

    /**
     * The source starts as a new CrossCloudQuerySource, so getSource returns null only after
     * setSource(null).
     */
    private CrossCloudQuerySource source = new CrossCloudQuerySource();

    private IsvStatisticsInvocationParams invocationParams;

    @Override
    public CrossCloudQuerySource getSource() {
        return source;
    }

    public void setSource(CrossCloudQuerySource source) {
        this.source = source;
    }

    public IsvStatisticsInvocationParams getInvocationParams() {
        return invocationParams;
    }

    public void setInvocationParams(IsvStatisticsInvocationParams invocationParams) {
        this.invocationParams = invocationParams;
    }

    /**
     * Returns the cloud held before the call and leaves the inherited field null, so a second call
     * returns null.
     */
    @Override
    public String clearCloud() {
        String cloud = this.cloud;
        this.cloud = null;
        return cloud;
    }

    /**
     * The source must not be null, because its getCloud is called before any check.
     */
    public static ISVStatisticslInvocationCrossCloudParams convert(IsvStatisticsInvocationParams source) {
        if (CrossCloudQueryUtils.isCrossCloudQuery(source.getCloud())) {
            ISVStatisticslInvocationCrossCloudParams instance = new ISVStatisticslInvocationCrossCloudParams();
            instance.setCloud(source.getCloud());
            instance.setArea(source.getArea());
            // The same params object is kept by reference, so later changes to it show through
            // getInvocationParams.
            instance.setInvocationParams(source);
            return instance;
        } else {
            return null;
        }

    }
}
