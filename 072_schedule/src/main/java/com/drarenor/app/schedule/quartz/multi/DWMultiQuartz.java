/*
 * Holds one Quartz scheduler per data-source name and starts them as a group. add builds a
 * scheduler from the given properties, wraps it in a MultiQuartzElement and stores it under that
 * name. startupElements starts every stored element, while get and getAll read the pool.
 */
package com.drarenor.app.schedule.quartz.multi;

import com.drarenor.app.schedule.quartz.SingleQuartz;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.quartz.impl.DWStdScheduler;
import org.quartz.impl.DWStdSchedulerFactory;

public class DWMultiQuartz implements MultiQuartz {
    public static final String BEAN_NAME="DWMultiQuartz";

    /**
     * Quartz池
     */
    private Map<String, SingleQuartz> quartzPool = new HashMap<>();

    /**
     * 根据dataSource名称和quartzProperties，进行quartz池的注入
     * @param dataSource
     * @param quartzProperties
     * @throws Exception
     */
    public void add(String dataSource, Properties quartzProperties) throws Exception {
        DWStdSchedulerFactory factory = new DWStdSchedulerFactory(quartzProperties);
        // The cast expects the factory to build a DWStdScheduler, and any other scheduler type
        // throws ClassCastException here.
        DWStdScheduler scheduler = (DWStdScheduler)factory.getScheduler();
        MultiQuartzElement multiQuartzElement = new MultiQuartzElement(scheduler);
        // A second add with the same name replaces the earlier element, which this pool then no
        // longer starts.
        quartzPool.put(dataSource, multiQuartzElement);
    }

    /**
     * 启动quartz元素池
     * @throws Exception
     */
    public synchronized void startupElements() throws Exception {
        if(quartzPool.size()==0){
            return;
        }
        Collection<SingleQuartz> values = quartzPool.values();
        for (SingleQuartz multiQuartzElement : values) {
            multiQuartzElement.startup();
        }
    }

    public SingleQuartz get(String dataSource) {
        // An unknown name returns null.
        SingleQuartz quartz = quartzPool.getOrDefault(dataSource, null);
        return quartz;
    }

    public Map<String, SingleQuartz> getAll() {
        // The live map is returned, so callers see and can change the pool itself.
        return quartzPool;
    }
}
