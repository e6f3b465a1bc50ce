/*
 * Wraps a batch result so it can be returned as the data of a service result.
 */
package com.drarenor.app;

import com.drarenor.app.data.DWBatchResult;
import com.drarenor.app.service.DWServiceResult;

public class DWServiceBatchResult extends DWServiceResult {
	private static final long serialVersionUID = 1L;

	public DWServiceBatchResult(DWBatchResult batchResult) {
		super();
		// The batch result is stored as is in the inherited data field, with no check for null.
		data = batchResult;
	}
}
