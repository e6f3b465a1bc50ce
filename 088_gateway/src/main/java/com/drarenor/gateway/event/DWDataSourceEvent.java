/*
 * Defines a single callback that takes default parameters and returns any object or throws.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.container.DWDefaultParameters;

public interface DWDataSourceEvent {

    public Object doInvoke(DWDefaultParameters parameters) throws Exception;


}
