/*
 * Builds the usage-details DAO proxy over every UsageDetailsDao bean that Spring can resolve, and
 * declares the standard DAO bean.
 */
package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.app.cloud.resources.dao.StandardUsageDetailsDao;
import com.drarenor.app.cloud.resources.dao.UsageDetailsDao;
import com.drarenor.app.cloud.resources.dao.UsageDetailsDaoProxy;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UsageDetailsDaoConfiguration {

    /**
     * The bean name comes from the method: "usageDetailsQueryDaoProxy".
     */
    @Bean
    public UsageDetailsDaoProxy usageDetailsQueryDaoProxy(ObjectProvider<List<UsageDetailsDao>> usageDetailsDaoObjectProvider){
        // getIfAvailable returns null when no UsageDetailsDao beans resolve, so the proxy may
        // receive null instead of an empty list.
        UsageDetailsDaoProxy daoProxy = new UsageDetailsDaoProxy(usageDetailsDaoObjectProvider.getIfAvailable());
        return daoProxy;
    }

    @Bean
    public StandardUsageDetailsDao standardUsageDetailsDao(){
        StandardUsageDetailsDao standardUsageDetailsDao = new StandardUsageDetailsDao();
        return standardUsageDetailsDao;
    }

}
