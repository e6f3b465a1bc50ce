/*
 * Registers the DWContainerContext bean as an observer of the shared FileModifiedListener
 * instance, but only when that bean exists and hot deploy is enabled.
 */
package com.drarenor.app.autoconfigure.module;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.module.observer.FileModifiedListener;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;

@ConditionalOnBean({DWContainerContext.class})
public class DWModuleHotDeployAutoConfiguration {
    public DWModuleHotDeployAutoConfiguration(final DWContainerContext containerContext) {
        // getHotDeploy is static, so this reads a class-wide setting rather than the injected
        // instance.
        if (DWContainerContext.getHotDeploy()) {
            FileModifiedListener fileModifiedListener = FileModifiedListener.getInstance();
            fileModifiedListener.addObserver(containerContext);
        }
    }
}
