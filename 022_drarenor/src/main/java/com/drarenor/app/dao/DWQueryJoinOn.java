/*
 * Holds one join condition as two field names and a comparison operator, all settable through
 * plain getters and setters.
 */
package com.drarenor.app.dao;

public class DWQueryJoinOn implements DWQueryElement {

	/**
	 * Default constructor.
	 */
	public DWQueryJoinOn() {
		
	}
	
	/**
	 * Both field names stay null until their setters are called.
	 */
	private String fromField;

	public String getFromField() {
		return fromField;
	}

	public void setFromField(String fromField) {
		this.fromField = fromField;
	}

	private String joinField;

	public String getJoinField() {
		return joinField;
	}

	public void setJoinField(String joinField) {
		this.joinField = joinField;
	}
	
	/**
	 * Stays Equals unless setOperator replaces it; setOperator stores whatever it gets, null
	 * included.
	 */
	private DWQueryValueOperator operator = DWQueryValueOperator.Equals;

	/**
	 * 取得查詢條件的比較運算子。
	 * 
	 * @return 回傳查詢條件的比較運算子。
	 */
	public DWQueryValueOperator getOperator() {
		return operator;
	}

	/**
	 * 設置查詢條件的比較運算子。
	 * 
	 * @param operator 查詢條件的比較運算子。
	 */
	public void setOperator(DWQueryValueOperator operator) {
		this.operator = operator;
	}
}
