package com.drarenor.app.data;

import java.io.Serializable;

/**
 * Options of the DELETE statements built from a data set.
 */
public class DWDataSetDeleteOption implements Serializable {

	private static final long serialVersionUID = 1L;

	// 删除行以其条件(DWBatchCondition)整批删除，而非依主键逐行删除
	private boolean batchCondition = false;

	/**
	 * Returns this so options can be chained; there is no way to switch it back off.
	 */
	public DWDataSetDeleteOption enableBatchCondition() {
		this.batchCondition = true;
		return this;
	}

	public boolean isBatchCondition() {
		return this.batchCondition;
	}
}
