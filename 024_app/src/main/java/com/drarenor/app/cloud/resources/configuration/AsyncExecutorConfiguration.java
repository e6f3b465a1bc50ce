/*
 * Supplies a thread-pool Executor bean whose tasks inherit the service context of the thread that
 * submits them. The decorator takes a snapshot of both context holders at submit time and installs
 * them on the worker thread just before the task body runs.
 */
package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.service.DWServiceChainContext;
import com.drarenor.app.service.DWServiceContext;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskDecorator;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 专注于处理Async修饰的方法所需Executor的配置类
 */
@Configuration
public class AsyncExecutorConfiguration {

    @Bean
    public Executor customTaskExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        threadPoolTaskExecutor.setTaskDecorator(new DWServiceContextCloneTaskDecorator());
        // Creates the underlying pool now, so the returned executor can accept tasks at once.
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

    public class DWServiceContextCloneTaskDecorator implements TaskDecorator {
        @Override
        public Runnable decorate(Runnable runnable) {
            // decorate runs on the submitting thread, so these reads capture that thread's
            // contexts, not the worker's.
            DWServiceContext sourceContext = DWServiceContext.getContext();
            DWServiceChainContext sourceChainContext = DWServiceChainContext.getContext();
            return () -> {
                try {
                    // A deep clone gives each task its own copy, so changes made on the worker do
                    // not reach the caller's context.
                    DWServiceContext.setContext(sourceContext.deepClone());
                    DWServiceChainContext.recovery(sourceChainContext);
                } catch (Exception e) {
                    // If restoring fails, the task body never runs.
                    throw new DWRuntimeException("clone DWServiceChainContext failed!", e);
                }
                runnable.run();
            };
        }
    }
}
