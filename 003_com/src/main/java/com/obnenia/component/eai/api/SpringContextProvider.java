package com.obnenia.component.eai.api;

import org.springframework.context.ApplicationContext;

/**
 * parameter/environment provider
 * it would be convert into implemented bean of spring context
 */
public interface SpringContextProvider {
    /**
     *
     * @return applicationContext
     */
    ApplicationContext getApplicatioSpringContext();
}
