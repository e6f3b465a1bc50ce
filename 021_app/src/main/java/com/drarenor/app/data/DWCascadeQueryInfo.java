package com.drarenor.app.data;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryValueOperator;

/**
 * 此類別用於設定級聯查詢資料的資訊。
 */
public class DWCascadeQueryInfo {

	protected String primary;// 資料主表表名

	protected String reference;// 資料表表名

	/**
	 * Each instance starts with its own empty query info, which the add methods fill in.
	 */
	protected DWQueryInfo queryInfo = new DWQueryInfo();


	/**
	 * With this constructor the primary and reference table names stay null.
	 */
	public DWCascadeQueryInfo() {

	}

	/**
	 * 建構式。
	 * @param primaryTableName 資料主表表名
	 * @param referenceTableName 受影響資料主表表名
	 */
	public DWCascadeQueryInfo(String primaryTableName, String referenceTableName) {
		this.primary = primaryTableName;
		this.reference = referenceTableName;
	}

	/**
	 * 取得資料主表表名。
	 * @return 資料主表表名
	 */
	public String getPrimary() {
		return this.primary;
	}

	/**
	 * 取得並傳回資料表表名。
	 * @return 資料表表名
	 */
	public String getReference() {
		return this.reference;
	}

	/**
	 * 增加一個由給定的欄位名稱、運算子與比較值所組成的查詢條件。
	 * @param name 要比較的欄位名稱
	 * @param operator 比較運算子
	 * @param values 用來比較的值
	 * @return 查詢資訊
	 */
	public DWQueryInfo addFieldInfo(String name, DWQueryValueOperator operator, Object... values){
		// Returns the query info object itself, so calls can be chained on it.
		return this.queryInfo.addFieldInfo(name, operator, values);
	}

	/**
	 * 增加一個由給定的欄位名稱與比較值所組成的相等比較的查詢條件。
	 * @param name 要比較的欄位名稱
	 * @param value 用來比較的值
	 * @return 查詢資訊
	 */
	public DWQueryInfo addEqualInfo(String name, Object value) {
		return this.queryInfo.addEqualInfo(name, value);
	}

	/**
	 * 增加一個由給定的欄位名稱與比較值所組成的介於比較的查詢條件。
	 * @param name 要比較的欄位名稱
	 * @param value1 用來比較的值
	 * @param value2 用來比較的值
	 * @return 查詢資訊
	 */
	public DWQueryInfo addBetweenInfo(String name, Object value1, Object value2) {
		return this.queryInfo.addBetweenInfo(name, value1, value2);
	}

	/**
	 * 取得並傳回查詢資訊。
	 * @return 查詢資訊
	 */
	public DWQueryInfo getQueryInfo() {
		return this.queryInfo;
	}
}
