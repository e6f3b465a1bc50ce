package com.drarenor.app.autoconfigure;

import com.drarenor.gateway.config.DWDaoConfig;
import com.drarenor.gateway.config.DWSQLFilterChainSpringConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The DAO's configuration (dw-sqlFilterChain, dw-dataSource, dw-dao, dw-transactionManager, ...)
 * as one entry; the schedule configurations come before it.
 */
@Configuration
@Import({DWSQLFilterChainSpringConfig.class, DWDaoConfig.class})
public class DWDaoAutoConfiguration {
}
