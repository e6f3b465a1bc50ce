/*
 * Wires the usage-statistics beans around an indicator manager. Every UsageIndicator bean found is
 * registered into an instance loader. The manager's factory method first puts the MessageSource,
 * the ISV provider and the unit-conversion flag into static utility holders. It then builds the
 * manager over an indicator loader, validates it and passes it to DataRowExtraInfoUtils. Because
 * those holders are static, they carry these values only once the manager bean has been created.
 */
package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.app.cloud.resources.component.DWAlarmNotifier;
import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.dao.StandardUsageStatsDao;
import com.drarenor.app.cloud.resources.indicator.DBUsageIndicatorLoader;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorInstanceLoader;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorLoader;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorValidator;
import com.drarenor.app.cloud.resources.indicator.calculator.StandardUsageStatsCalculator;
import com.drarenor.app.cloud.resources.indicator.collector.DapCollectorHttpHeaderSupplier;
import com.drarenor.app.cloud.resources.indicator.collector.IAMCollectorHttpHeaderSupplier;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUserVerifier;
import com.drarenor.app.cloud.resources.service.utils.DataRowExtraInfoUtils;
import com.drarenor.app.cloud.resources.service.utils.ExceptionUtils;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWDao;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class StatisticsCenterConfiguration {

    @Autowired
    private DWDao dwDao;

    @Bean
    public StandardUsageStatsCalculator standardUsageStatsCalculator() {
        return new StandardUsageStatsCalculator();
    }

    @Bean
    public DBUsageIndicatorLoader dbUsageIndicatorLoader() {
        DBUsageIndicatorLoader dbLoader = new DBUsageIndicatorLoader();
        return dbLoader;
    }

    /**
     * getIfAvailable returns null when no UsageIndicator beans can be resolved, and the loader is
     * then returned empty; otherwise indicators are registered in list order.
     */
    @Bean
    public UsageIndicatorInstanceLoader indicatorLoader(Environment environment, ObjectProvider<List<UsageIndicator>> usageIndicatorListProvider){
        String testMode = environment.getProperty("testMode");
        UsageIndicatorInstanceLoader loader = new UsageIndicatorInstanceLoader();
        List<UsageIndicator> usageIndicatorList = usageIndicatorListProvider.getIfAvailable();
        if (usageIndicatorList != null) {

            // The match ignores case, so "LOCAL" or "Local" also qualify, and the list is prepared
            // before any indicator is registered.
            if("local".equalsIgnoreCase(testMode)){
               TestModeUtils.prepareForLocalMode(usageIndicatorList);
            }

            for (UsageIndicator indicator : usageIndicatorList) {
                loader.register(indicator);
            }
        }
        return loader;
    }

    @Bean
    public UsageIndicatorValidator usageIndicatorValidator(){
        return new UsageIndicatorValidator();
    }


    @Bean
    public UsageIndicatorManager indicatorManager(UsageIndicatorValidator usageIndicatorValidator, UsageIndicatorLoader indicatorLoader, ISVInfoProvider isvInfoProvider, MessageSource messageSource, Environment environment) {

        // A missing key defaults to "false"; Boolean.parseBoolean gives true only for "true" in
        // any letter case, so "yes" or "1" leave conversion off.
        String autoConvertUnit = environment.getProperty("dap.cloud-resource.usage.auto-convert-unit", "false");

        // The static holders are set before the manager is built and validated, so anything those
        // steps read through these utilities already finds the message source and ISV provider.
        I18nUtils.setMessageSource(messageSource);
        ExceptionUtils.setMessageSource(messageSource);

        UsageDataUtils.setIsvInfoProvider(isvInfoProvider);

        UsageDataUtils.setAutoConvertUnitAndAmountValue(Boolean.parseBoolean(autoConvertUnit));

        // Validation and the DataRowExtraInfoUtils registration both use this instance; if
        // validateTable throws, the manager is neither registered there nor returned as a bean.
        UsageIndicatorManager manager = new UsageIndicatorManager(indicatorLoader);

        // 检查指标是否正确
        usageIndicatorValidator.validateTable(manager);

        //设置扩展字段
        DataRowExtraInfoUtils.setManager(manager);

        return manager;
    }


    @Bean
    public ISVInfoProvider isvInfoProvider() {
        return new ISVInfoProvider();
    }

    @Bean
    public StandardUsageStatsDao standardUsageStatsDao() {
        return new StandardUsageStatsDao();
    }

    @Bean
    public CrossCloudQueryUserVerifier crossCloudQueryUserVerifier(){
        return new CrossCloudQueryUserVerifier();
    }

    @Bean
    public DWAlarmNotifier dwAlarmNotifier(Environment environment) {
        // Both type IDs come straight from the environment and are null when their keys are
        // absent.
        return new DWAlarmNotifier(environment.getProperty("alarmEmailServiceTypeId"),
                environment.getProperty("alarmEmailOrderTypeId"));
    }

    @Bean
    public DapCollectorHttpHeaderSupplier dapCollectorHttpHeaderSupplier() {
        return new DapCollectorHttpHeaderSupplier();
    }

    @Bean
    public IAMCollectorHttpHeaderSupplier iamCollectorHttpHeaderSupplier() {
        return new IAMCollectorHttpHeaderSupplier();
    }
}
