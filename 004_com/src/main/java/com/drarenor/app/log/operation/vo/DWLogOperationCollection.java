/*
 * Accumulates operation log value objects in insertion order, in a public mutable list that
 * getVoList returns as is.
 */
package com.drarenor.app.log.operation.vo;

import java.util.ArrayList;
import java.util.List;

public class DWLogOperationCollection {

	public List<IDWLogOperationVo> voList = new ArrayList<>();
	
	public void addVo(IDWLogOperationVo newVo) {
		this.voList.add(newVo);
	}
	
	public List<IDWLogOperationVo> getVoList() {
		return voList;
	}
	
	private int size() {
		return voList.size();
	}
}
