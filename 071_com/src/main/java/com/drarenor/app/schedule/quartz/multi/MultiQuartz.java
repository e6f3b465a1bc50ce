package com.drarenor.app.schedule.quartz.multi;

import com.drarenor.app.schedule.quartz.SingleQuartz;

import java.util.Map;
import java.util.Properties;

/**
 * 多Quartz实例的实现
 */
public interface MultiQuartz {
    /**
     * 初始化调度器对象
     */
    void startupElements() throws Exception;

    /**
     * 获取自定义的调度器对象
     */
    SingleQuartz get(String name);

    /**
     * 获取Map<String,SingleQuartz>
     */
    Map<String, SingleQuartz> getAll();

    /**
     * 新增SingleQuartz对象进入Multi Quartz对象
     */
    void add(String clazzName, Properties properties) throws Exception;
}
