/*
 * Gives subclasses a toString that renders the object as JSON through JsonUtil.getJsonString.
 */
package com.drarenor.app.cloud.resources.test.logTest;

public abstract class BaseDTO {
    
    @Override
    public String toString() {
        return JsonUtil.getJsonString(this);
    }

}
