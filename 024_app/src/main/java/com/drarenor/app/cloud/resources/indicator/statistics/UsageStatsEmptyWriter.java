/*
 * Passes computed stats rows to a consumer supplied by the caller instead of storing them, after
 * the parent has added ISV tenant ids. writeCore always reports success, and the consumer receives
 * the same list the caller passed, already changed in place.
 */
package com.drarenor.app.cloud.resources.indicator.statistics;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.indicator.calculator.UsageStatsCalculateContext;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class UsageStatsEmptyWriter extends AbstractUsageStatsISVProviderWriter {

    private Consumer<List<Map<String, Object>>> statsDataConsumer;

    public UsageStatsEmptyWriter(ISVInfoProvider isvInfoProvider, Consumer<List<Map<String, Object>>> statsDataConsumer) {

        super(isvInfoProvider);
        this.statsDataConsumer = statsDataConsumer;
    }

    @Override
    protected boolean writeCore(UsageStatsCalculateContext context, List<Map<String, Object>> statsData) {

        statsDataConsumer.accept(statsData);
        return true;
    }
}
