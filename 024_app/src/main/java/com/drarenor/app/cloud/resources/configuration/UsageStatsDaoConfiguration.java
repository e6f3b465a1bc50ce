package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.dao.AggregateCalculatingUsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.dao.AggregateUsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.dao.UsageStatsDao;
import com.drarenor.app.cloud.resources.dao.UsageStatsDaoProxy;
import com.drarenor.app.cloud.resources.indicator.statistics.StandardUsageStatsDaoWriter;
import com.drarenor.app.dao.DWDao;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The stats tables: the writer of calculated stats, the proxy over the stats DAOs
 * (StandardUsageStatsDao and any other), and the all-indicator queries over it, from the stats
 * tables or calculated from the details (today).
 */
@Configuration
public class UsageStatsDaoConfiguration {

    @Bean
    public StandardUsageStatsDaoWriter standardUsageStatsDaoWriter(@Qualifier("dw-dao") DWDao dao, ISVInfoProvider isvInfoProvider) {
        return new StandardUsageStatsDaoWriter(dao, isvInfoProvider);
    }

    @Bean
    public UsageStatsDaoProxy usageStatsDaoProxy(ObjectProvider<List<UsageStatsDao>> usageStatsDaoObjectProvider) {
        // getIfAvailable can give null when no UsageStatsDao bean exists, so the proxy may receive
        // null instead of an empty list.
        return new UsageStatsDaoProxy(usageStatsDaoObjectProvider.getIfAvailable());
    }

    @Bean
    public AggregateUsageStatsDaoProxy aggregateUsageStatsDaoProxy() {
        return new AggregateUsageStatsDaoProxy();
    }

    @Bean
    public AggregateCalculatingUsageStatsDaoProxy aggregateCalculatingUsageStatsDaoProxy() {
        return new AggregateCalculatingUsageStatsDaoProxy();
    }
}
