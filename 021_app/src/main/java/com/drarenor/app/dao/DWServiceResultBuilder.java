/*
 * Wraps a raw result in a service result and chooses the wrapper by the result's runtime type. The
 * shorter overloads default success to true and the message to null.
 */
package com.drarenor.app.dao;

import com.drarenor.app.DWServiceBatchResult;
import com.drarenor.app.data.DWBatchResult;
import com.drarenor.app.service.DWServiceResult;

public final class DWServiceResultBuilder {

	public static DWServiceResult build(Object orgResult) {
		return DWServiceResultBuilder.build(true, orgResult);
	}

	public static DWServiceResult build(boolean success, Object orgResult) {
		return DWServiceResultBuilder.build(success, null, orgResult);
	}

	public static DWServiceResult build(String message, Object orgResult) {
		return DWServiceResultBuilder.build(true, message, orgResult);
	}

	public static DWServiceResult build(boolean success, String message, Object orgResult) {
		DWServiceResult result;

		// Paged and batch results get their own wrappers, which take only the result, so the
		// success and message given here are not passed to them. Anything else, null included,
		// goes into a plain DWServiceResult.
		if (orgResult instanceof DWPaginationQueryResult) {
			result = new DWServicePaginationResult((DWPaginationQueryResult)orgResult);
		}
		else if (orgResult instanceof DWBatchResult) {
			result = new DWServiceBatchResult((DWBatchResult)orgResult);
		}
		else {
			result = new DWServiceResult(success, message, orgResult);
		}
		return result;
	}
}
