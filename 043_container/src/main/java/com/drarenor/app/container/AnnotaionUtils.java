/*
 * Holds one annotation map per thread: setAnnotation stores it for the calling thread, and
 * getAnnotation returns it, or null when none is set.
 */
package com.drarenor.app.container;

import java.util.HashMap;
import java.util.Map;

public class AnnotaionUtils {

	AnnotaionUtils() {
		
	}
	
    public static ThreadLocal<HashMap<String, Object>> local = new ThreadLocal<HashMap<String, Object>>();
    public static Map getAnnotation(){
        return local.get();
    }
    public static void setAnnotation(HashMap<String, Object> annotationMap) {
        local.set(annotationMap);
    }

}
