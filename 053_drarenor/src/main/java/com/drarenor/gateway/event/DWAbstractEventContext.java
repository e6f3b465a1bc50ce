/*
 * Sends an event to each listener a subclass finds for it and returns one result per listener.
 * publishEvent fixes the order of steps: look up the listeners, sort them, then call each in turn,
 * logging which app each came from. A listener's exception becomes its result instead of leaving
 * the method. Final helpers let subclasses find listeners by generic type in a Spring
 * ApplicationContext and map a listener's class location to a source app.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.merge.DWSourceAppAwareUtils;
import com.drarenor.resource.simplified.DWSimplifiedGroupLocationInfo;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

public abstract class DWAbstractEventContext implements DWEventContext{
    private static Log log = LogFactory.getLog(DWAbstractEventContext.class);

    @Override
    public final <E extends DWEvent> List<DWEventProcessResult<E>> publishEvent(E event) {
        Objects.requireNonNull(event);
        // sortEventListener sorts this list in place, so subclasses must return a modifiable list.
        List<DWEventListener<E>> listenerList = getEventListeners(event);
        sortEventListener(listenerList);
        List<DWEventProcessResult<E>> resultList = new ArrayList<>();

        for (DWEventListener<E> listener : listenerList) {
            try {
                // locateEventListener runs for every listener, before onEvent, because its value
                // is built into this debug message.
                log.debug(event.getClass().getName() + " -> " + listener.getClass().getName() + " (app: " + locateEventListener(listener) + ")");
                DWEventProcessResult<E> result = listener.onEvent(event);
                // A listener that returns null still gets a result holding the event, so the list
                // has one entry per listener, in sorted order.
                if (result == null) {
                    result = new DWEventProcessResult<E>(event);
                }
                result.setListenerClassName(listener.getClass().getName());
                resultList.add(result);
            }catch (Exception e) {
                log.error(event.getClass().getName() + ".onInitialize exception occured!", e);
                // The exception is kept in this listener's result and the loop goes on, so later
                // listeners still run; only Exception is caught, so an Error still propagates.
                DWEventProcessResult<E> result = new DWEventProcessResult<E>(event, e);
                result.setListenerClassName(listener.getClass().getName());
                resultList.add(result);
            }
        }
        return resultList;
    }

    protected abstract <E extends DWEvent> List<DWEventListener<E>> getEventListeners(E event);

    /**
     * @return the appId of the application the listener comes from
     */
    protected abstract <E extends DWEvent> String locateEventListener(DWEventListener<E> listener);

    /**
     * The source app of the service group whose jar or class folder holds the listener class; null
     * when the location belongs to no group or the group to no source app.
     */
    protected final <E extends DWEvent> String parseSimplifiedEventListener(DWEventListener<E> listener) {
        try {
            // Any failure here, such as a missing code source or a URL that is not a file, is
            // caught below and yields null.
            URL location = listener.getClass().getProtectionDomain().getCodeSource().getLocation();
            DWSimplifiedGroupLocationInfo groupInfo = DWSimplifiedResourceUtils.getGroupName(new File(location.toURI()));
            return groupInfo == null ? null : DWSourceAppAwareUtils.getSourceAppId(groupInfo.getName());
        } catch (Exception e) {
            log.warn("locate event listener " + listener.getClass().getName() + " failed: " + e.getMessage());
            return null;
        }
    }

    // Finds the beans implementing DWEventListener parameterized with the event's concrete class
    protected final <E extends DWEvent> List<DWEventListener<E>> getEventListeners(ApplicationContext applicationContext, E event){
        // For an event of class OrderEvent this matches beans typed DWEventListener<OrderEvent>;
        // the runtime class is used, not the declared type E.
        ResolvableType resolvableType =  ResolvableType.forClassWithGenerics(DWEventListener.class, event.getClass());
        String[] listenerNameMap = applicationContext.getBeanNamesForType(resolvableType);
        // getBean is called for each matching name, so this may create beans that were not yet
        // made.
        List<DWEventListener<E>> listenerList = Arrays.stream(listenerNameMap).map(s -> (DWEventListener<E>)applicationContext.getBean(s)).collect(Collectors.toList());
        return listenerList;
    }

    protected <E extends DWEvent> void sortEventListener(List<DWEventListener<E>> eventListenerList){
        // Ordered, @Order or @Priority values sort ascending, with listeners lacking them placed
        // last; the sort is stable, so ties keep lookup order.
        Collections.sort(eventListenerList, AnnotationAwareOrderComparator.INSTANCE);
    }
}
