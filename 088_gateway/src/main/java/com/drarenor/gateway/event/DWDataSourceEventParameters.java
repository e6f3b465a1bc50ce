/*
 * Wraps a JSON request body as parameters and pulls out the list stored under params.modules.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.container.DWDefaultParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DWDataSourceEventParameters extends DWDefaultParameters {

    public DWDataSourceEventParameters(String jsonString) {
        super();
        this.initialize(jsonString);
    }


    public <T> List<T> getData(){


        List<T> modules = new ArrayList<T>();
        if (this.parameters != null){
            // Requires a params map to be present whenever parameters is non-null, because the
            // next line dereferences it.
            Map<String, Object> dataMap = (Map<String, Object>) this.getPararmeters().get("params");
            Object data = dataMap.get("modules");
            // Any value under modules that is not a List yields an empty list. Elements are cast
            // unchecked to T.
            if (data instanceof List) {
                for (T rowValue : (List<T>) data) {
                    modules.add(rowValue);
                }
            }
        }
        return modules;
    }

}
