/*
 * Gives the EAI code the application's Spring context, from which DWEAI fetches the metrics
 * registry.
 */
package com.obnenia.component.eai.api;

import org.springframework.context.ApplicationContext;

public interface EaiSpringContextProvider {
    public static final String BEAN_NAME = "eaiSpringContextProvider";

    /**
     * 取得 app applictionContext
     *
     * @return app applicationContext
     */
    public ApplicationContext getApplicatioSpringContext();
}
