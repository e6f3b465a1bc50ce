/*
 * Supplies, when DWModularModeCondition matches, an event context that collects listeners from the
 * main Spring context and from each module's Spring context. It also maps each listener to an app
 * ID. The module name is taken from the path of the jar the listener class was loaded from and
 * passed to DWSourceAppAwareUtils. If no module name is found, the base class's simplified parsing
 * decides.
 */
package com.drarenor.app.autoconfigure.module.event;

import com.drarenor.app.autoconfigure.condition.DWModularModeCondition;
import com.drarenor.app.merge.DWSourceAppAwareUtils;
import com.drarenor.app.module.spring.DWModuleSpringUtils;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.gateway.event.DWAbstractEventContext;
import com.drarenor.gateway.event.DWEvent;
import com.drarenor.gateway.event.DWEventContext;
import com.drarenor.gateway.event.DWEventListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
@Conditional(DWModularModeCondition.class)
public class DWModularEventAutoConfiguration {

    /**
     * Whole-string match for a path that contains application/module/<name>/ and ends in .jar,
     * with group 1 capturing the name; for example /opt/app/application/module/sales/lib/x.jar
     * yields sales.
     */
    private static final String MODULAR_PATH_PATTERN = ".*/application/module/([^/]+)/.*\\.jar";

    /**
     * EventContext for modular mode
     */
    @Bean
    public DWEventContext dwEventContext() {
        return new DWAbstractEventContext(){
            @Override
            protected <E extends DWEvent> List<DWEventListener<E>> getEventListeners(E event) {
                List<String> moduleNameList = DWModuleSpringUtils.getModuleNameList();
                final List<DWEventListener<E>> allList = new ArrayList<>();
                // Main-context listeners come first, followed by each module's listeners in the
                // order the module list returns them.
                allList.addAll(getEventListeners(SpringContextUtils.getContext(), event));
                for (String moduleName : moduleNameList) {
                    // A module whose context lookup throws is logged and skipped, so one failing
                    // module does not stop collection for the rest.
                    try {
                        ApplicationContext moduleApplicationContext = DWModuleSpringUtils.getModuleSpringContext(moduleName);
                        allList.addAll(getEventListeners(moduleApplicationContext, event));
                    } catch (Exception e) {
                        Log log = LogFactory.getLog(DWModularEventAutoConfiguration.class);
                        log.error(String.format("DWModularEventAutoConfiguration.DWAbstractEventContext getModuleSpringContext(module name=%s) failed!", moduleName), e);
                    }

                }
                return allList;
            }

            @Override
            protected <E extends DWEvent> String locateEventListener(DWEventListener<E> listener) {
                // An empty result (a path that is not a module jar) falls back to the base class's
                // parsing.
                String appId = this.parseModularEventListener(listener);
                if (!StringUtils.hasText(appId)) {
                    appId = super.parseSimplifiedEventListener(listener);
                }
                return appId;
            }

            /**
             * analyze module the appId of event listener at modular mode
             *
             * @param <E>      event
             * @param listener event listener
             * @return appId
             */
            private <E extends DWEvent> String parseModularEventListener(DWEventListener<E> listener) {
                // This is the jar or directory the listener class was loaded from; a non-jar path
                // gives no module name.
                URL listenerUrl = listener.getClass().getProtectionDomain().getCodeSource().getLocation();
                if (Objects.nonNull(listenerUrl) && StringUtils.hasText(listenerUrl.getPath())) {
                    String moduleName = this.matchAndExtractModuleName(listenerUrl.getPath());
                    if (StringUtils.hasText(moduleName)) {
                        return DWSourceAppAwareUtils.getSourceAppId(moduleName);
                    }
                }
                // An empty string rather than null lets the caller's hasText check trigger the
                // fallback.
                return "";
            }

            private String matchAndExtractModuleName(String jarPath) {
                // Backslashes become forward slashes, so Windows paths can match the slash-based
                // pattern.
                String normalized = FilenameUtils.separatorsToUnix(jarPath);
                if(normalized.matches(MODULAR_PATH_PATTERN)) {
                    // Because the pattern matches the whole string, replaceAll swaps everything
                    // for group 1, leaving only the module name.
                    return normalized.replaceAll(MODULAR_PATH_PATTERN, "$1");
                }
                return "";
            }
        };
    }

}
