/*
 * Resets the app-to-product-type mapping through IOMCostAccountingSummaryService once a day,
 * relying on scheduling being enabled at startup.
 */
package com.drarenor.app.cloud.resources.component;

import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingSummaryService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * CRUSC的一些计划任务
 * 
 *
 */
@Component
public class CruscScheduleComponent {

	@Autowired
	private IOMCostAccountingSummaryService iomCostAccountingSummaryService;

	/**
	 * 每天凌晨五点重置一次App与产品类型的对应
	 */
	@Scheduled(cron = "0 0 5 * * ?")
	public void resetApp2ProductType() throws Exception{
		// The cron fires at 05:00:00 daily in the server's default time zone; exceptions propagate
		// to the scheduler.
		iomCostAccountingSummaryService.resetApp2ProductType();
	}
	
}
