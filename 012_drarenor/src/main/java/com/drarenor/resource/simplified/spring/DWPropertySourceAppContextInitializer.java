/*
 * In simplified mode, puts the group and application property sources at the head of the Spring
 * environment, from both the environment post-processor hook and the context initializer hook. The
 * initializer takes out any sources already present under those names, or creates them if absent.
 * It then moves configuration properties, application files and system sources to the front and
 * puts the group source first and the application source second. The application source is also
 * registered as a singleton bean under its source name.
 */
package com.drarenor.resource.simplified.spring;

import com.drarenor.app.autoconfigurer.simplified.condition.DWSimplifiedModeCondition;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.OriginTrackedMapPropertySource;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public class DWPropertySourceAppContextInitializer implements
    ApplicationContextInitializer<ConfigurableApplicationContext>, EnvironmentPostProcessor, Ordered {

  @Override
  public int getOrder() {
    // Sorts among the very first ordered initializers and post-processors.
    return Integer.MIN_VALUE + 9;
  }

  @Override
  public void initialize(ConfigurableApplicationContext applicationContext) {
    // only an application started in simplified mode (dap.enableSimplifiedMode) has these sources
    if (!DWSimplifiedModeCondition.isSimplifiedMode()) {
      return;
    }
    Log log = LogFactory.getLog(DWPropertySourceAppContextInitializer.class);
    log.info("***DAP Simplified Mode DWPropertySourceAppContextInitializer.....");

    // Removing by name means a source added earlier, e.g. by postProcessEnvironment, is reused
    // rather than duplicated; otherwise a new one is built.
    PropertySource<?> currentGroupPropertySource = applicationContext.getEnvironment()
        .getPropertySources()
        .remove(DWGroupConfigUtilsPropertySource.DAP_GROUP_PROPERTY_SOURCE);
    if (currentGroupPropertySource == null) {
      currentGroupPropertySource = DWGroupConfigUtilsPropertySource.createInstance();
    }

    PropertySource<?> dapPropertySource = applicationContext.getEnvironment().getPropertySources()
        .remove(DWApplicationConfigUtilsPropertySource.DAP_APPLICATION_PROPERTY_SOURCE);
    if (dapPropertySource == null) {
      dapPropertySource = DWApplicationConfigUtilsPropertySource.createInstance();
    }

    // Both DAP sources were just removed, so here the reorder moves only Spring Boot's sources;
    // the lines below then put group and application ahead of them.
    reOrderPropertySources(applicationContext);

    // group property source first, application property source right after it
    applicationContext.getEnvironment().getPropertySources().addFirst(currentGroupPropertySource);
    // addAfter needs the group source already present, which the previous addFirst ensures. The
    // resulting head is group, application, configurationProperties, application files,
    // systemProperties, systemEnvironment.
    applicationContext.getEnvironment().getPropertySources()
        .addAfter(currentGroupPropertySource.getName(), dapPropertySource);

    // register the application property source as a singleton bean
    applicationContext.getBeanFactory()
        .registerSingleton(dapPropertySource.getName(), dapPropertySource);

    log.info(String.format("***DAP Simplified Mode init business extension layers=%s ...",
        DWSimplifiedResourceUtils.getBusinessExtensionLayerNameList()));
  }

  @Override
  public void postProcessEnvironment(ConfigurableEnvironment environment,
      SpringApplication application) {
    if (!DWSimplifiedModeCondition.isSimplifiedMode()) {
      return;
    }
    // New instances are created on each call and placed at the head, group before application.
    DWGroupConfigUtilsPropertySource currentGroupPropertySource = DWGroupConfigUtilsPropertySource
        .createInstance();
    DWApplicationConfigUtilsPropertySource appPropertySource = DWApplicationConfigUtilsPropertySource
        .createInstance();
    environment.getPropertySources().addFirst(currentGroupPropertySource);
    environment.getPropertySources().addAfter(currentGroupPropertySource.getName(),
        appPropertySource);
  }

  /**
   * Collects the sources that are present, in precedence order, and moves them as a block to the
   * front. Sources not collected keep their relative order after them, and an absent name is
   * simply skipped.
   */
  public static void reOrderPropertySources(ConfigurableApplicationContext applicationContext) {
    List<PropertySource> dapPropertySourceSequence = new ArrayList<>();
    MutablePropertySources rootPropertySources = applicationContext.getEnvironment().getPropertySources();
    // 1. DWGroupConfigUtilsPropertySource --1st
    if (rootPropertySources.contains(DWGroupConfigUtilsPropertySource.DAP_GROUP_PROPERTY_SOURCE))
      dapPropertySourceSequence.add(rootPropertySources.get(DWGroupConfigUtilsPropertySource.DAP_GROUP_PROPERTY_SOURCE));
    // 1. DWApplicationConfigUtilsPropertySource --2nd
    if (rootPropertySources.contains(DWApplicationConfigUtilsPropertySource.DAP_APPLICATION_PROPERTY_SOURCE))
      dapPropertySourceSequence.add(rootPropertySources.get(DWApplicationConfigUtilsPropertySource.DAP_APPLICATION_PROPERTY_SOURCE));
    // 2-1. configurationProperties -- 3rd
    String springbootConfigPropertiesName = "configurationProperties";
    if (rootPropertySources.contains(springbootConfigPropertiesName))
      dapPropertySourceSequence.add(rootPropertySources.get(springbootConfigPropertiesName));
    // 2-2. application-yyyy.properties / application.properties -- 4th
    for (PropertySource<?> ps : rootPropertySources) {
      // Every OriginTrackedMapPropertySource, the type Spring Boot uses for loaded application
      // property files, is collected in its current order. Because they are queued before system
      // properties and environment, file values win over those after reordering.
      if (ps instanceof OriginTrackedMapPropertySource) {
        dapPropertySourceSequence.add((OriginTrackedMapPropertySource) ps);
      }
    }
    // 3. system properties and environment --last
    if (rootPropertySources.contains("systemProperties"))
      dapPropertySourceSequence.add(rootPropertySources.get("systemProperties"));
    if (rootPropertySources.contains("systemEnvironment"))
      dapPropertySourceSequence.add(rootPropertySources.get("systemEnvironment"));
    // *IMPORTANT*: remove each collected property source by name and add it to the front again,
    // walking backwards so that the collected sequence ends up at the head of the list.
    for (int i = dapPropertySourceSequence.size() - 1; i >= 0; i--) {
      // For a sequence [A, B, C], i=2 puts C at the front, then B goes before C and A before B,
      // leaving A, B, C at the head.
      rootPropertySources.remove(dapPropertySourceSequence.get(i).getName());
      rootPropertySources.addFirst(dapPropertySourceSequence.get(i));
    }
  }

}
