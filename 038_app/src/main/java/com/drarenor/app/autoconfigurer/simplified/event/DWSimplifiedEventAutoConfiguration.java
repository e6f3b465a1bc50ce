/*
 * Registers an event context bean only when the simplified-mode condition holds and the group
 * service lookup processor class is on the classpath. The anonymous context finds an event's
 * listeners in the Spring application context and resolves each listener's location through the
 * parent class's simplified-mode parsing.
 */
package com.drarenor.app.autoconfigurer.simplified.event;

import com.drarenor.app.autoconfigurer.simplified.condition.DWSimplifiedModeCondition;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.simplified.DWGroupServiceLookupProcessor;
import com.drarenor.gateway.event.DWAbstractEventContext;
import com.drarenor.gateway.event.DWEvent;
import com.drarenor.gateway.event.DWEventContext;
import com.drarenor.gateway.event.DWEventListener;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Conditional(DWSimplifiedModeCondition.class)
@Configuration
@ConditionalOnClass(DWGroupServiceLookupProcessor.class)
public class DWSimplifiedEventAutoConfiguration {

        @Bean
        public DWEventContext dwEventContext() {
                return new DWAbstractEventContext() {

                        @Override
                        protected <E extends DWEvent> List<DWEventListener<E>> getEventListeners(E event){
                               // The context is fetched from SpringContextUtils on each lookup,
                               // not captured when the bean is built, so it must be set before
                               // events are dispatched.
                               return getEventListeners(SpringContextUtils.getContext(), event);
                        }

                        @Override
                        protected <E extends DWEvent> String locateEventListener(DWEventListener<E> listener)
                        {
                               // Uses the simplified-mode parser to match the condition this
                               // configuration is gated on.
                               return super.parseSimplifiedEventListener(listener);
                        }
                } ;
        }
}
