/*
 * Module-name record for model-driven configuration that adds a conf directory; its equals and
 * hashCode compare only confDir.
 */
package com.drarenor.app.merge.pojo;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = false)
public class ModelDrivenConfNameInfo extends AppModuleNameInfo implements Serializable {
    private String confDir;

    /**
     * Always returns "commons", whatever value was set through the inherited setter.
     */
    @Override
    public String getOriginalModuleName() {
        return "commons";
    }

    public String getConfDir() {
        return confDir;
    }

    public void setConfDir(String confDir) {
        this.confDir = confDir;
    }
}
