/*
 * Turns a data set into the map that getSourceMap returns.
 */
package com.drarenor.app.data;

import java.util.Map;

public interface DWDataSetConverter {

	public Map<String, Object> toMap(DWDataSet dataset);

}
