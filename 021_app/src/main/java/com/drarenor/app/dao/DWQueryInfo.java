package com.drarenor.app.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DWQueryInfo
	implements Serializable {

	private String tableName;
	/**
	 * Both conditions are never null after construction; setCondition replaces null with an empty
	 * condition.
	 */
	private DWQueryCondition condition = new DWQueryCondition();
	private DWQueryCondition fixedCondition=new DWQueryCondition();

	private List<DWQueryOrderby> orderfields = new ArrayList<DWQueryOrderby>();

	private boolean distinct=false;

	public DWQueryInfo setDistinct(boolean distinct){
		this.distinct=distinct;
		return this;
	}

	public boolean isDistinct(){
		return this.distinct;
	}

	/**
	 * 是否查询表中的所有列
	 */
	private boolean selectAll = false;

	public DWQueryInfo() {
	}
	public DWQueryInfo(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return this.tableName;
	}
	/**
	 * Keeps the condition's table name in step with this one.
	 */
	public void setTableName(String tableName) {
		this.condition.setTableName(tableName);
		this.tableName = tableName;
	}

	public DWQueryCondition getCondition() {
		return this.condition;
	}
	/**
	 * Copies the current table name onto the new condition, overwriting any name it already had.
	 */
	public DWQueryInfo setCondition(final DWQueryCondition condition) {
		if (condition == null) {
			this.condition = new DWQueryCondition();
		}else{
			this.condition = condition;
		}
		// 设置queryInfo的tableName到condition中
		this.condition.setTableName(this.tableName);
		return this;
	}

	/**
	 * 获取固定查询条件
	 * @return 固定查询条件
	 */
	public DWQueryCondition getFixedCondition() {
		return this.fixedCondition;
	}

	/**
	 * Switches only the main condition to OR; the fixed condition is untouched.
	 */
	public DWQueryInfo toOR() {
		this.condition.OR();
		return this;
	}

	public List<DWQueryOrderby> getOrderfields() {
		return this.orderfields;
	}

	public DWQueryInfo addFieldInfo(String name, DWQueryValueOperator operator, Object... values) {
		this.condition.addFieldInfo(name, operator, values);
		return this;
	}
	public DWQueryInfo addEqualInfo(String name, Object value) {
		this.condition.addEqualInfo(name, value);
		return this;
	}
	public DWQueryInfo addBetweenInfo(String name, Object value1, Object value2) {
		this.condition.addBetweenInfo(name, value1, value2);
		return this;
	}

	/**
	 * 欲查询的栏位
	 */
	private List<String> selectFields;

	public List<String> getSelectFields() {
		return selectFields;
	}

	/**
	 * The select items as objects, as the SQL injection check reads them.
	 */
	public List<Object> getSelectObjects() {
		return this.selectFields == null ? null : new ArrayList<Object>(this.selectFields);
	}

	/**
	 * The source the query reads other than its table (a sub query); this query info always reads
	 * its table, so there is none.
	 */
	public Object getFromInfo() {
		return null;
	}

	public void setSelectFields(List<String> selectFields) {
		this.selectFields = selectFields;
	}

	/**
	 * Adds items to select (a column, "table.column alias", an expression with AS ...).
	 */
	public DWQueryInfo addSelectField(String... fields) {
		if (this.selectFields == null) {
			this.selectFields = new ArrayList<>();
		}
		this.selectFields.addAll(Arrays.asList(fields));
		return this;
	}

	/**
	 * 分組欄位 (GROUP BY); a paged query then counts the groups.
	 */
	private List<String> groupFields = new ArrayList<>();

	public List<String> getGroupFields() {
		return this.groupFields;
	}

	public DWQueryInfo addGroupFields(String... fields) {
		this.groupFields.addAll(Arrays.asList(fields));
		return this;
	}

	public void setOrderfields(List<DWQueryOrderby> orderfields) {
		this.orderfields = orderfields;
	}
	/**
	 * Appends, so this field sorts after those already added.
	 */
	public List<DWQueryOrderby> addSuffixOrderby(String name, String orderby) {
		this.orderfields.add(new DWQueryOrderby(name, orderby));
		return orderfields;
	}
	/**
	 * Inserts at the front, so this field takes the highest sort priority.
	 */
	/**
	 * Orders by a field, ascending or descending, after the orders already given.
	 */
	public DWQueryInfo addOrderBy(String name, boolean ascending) {
		this.orderfields.add(new DWQueryOrderby(name, ascending ? "ASC" : "DESC"));
		return this;
	}
	public List<DWQueryOrderby> addPrefixOrderby(String name, String orderby) {
		this.orderfields.add(0,new DWQueryOrderby(name, orderby));
		return orderfields;
	}

	/**
	 * The one table this query joins, and on which columns; columns of the joined table are named
	 * by its alias, the query's own columns stay bare.
	 */
	private DWQueryJoinRelation joinRelation;
	private DWQueryJoinTable joinTable;
	private DWOnColumn[] joinOnColumns;

	public DWQueryInfo setJoinOnColumn(DWQueryJoinRelation relation, DWQueryJoinTable joinTable, DWOnColumn[] onColumns) {
		this.joinRelation = relation;
		this.joinTable = joinTable;
		this.joinOnColumns = onColumns;
		return this;
	}

	public boolean hasJoin() {
		return this.joinTable != null;
	}

	public DWQueryJoinRelation getJoinRelation() {
		return this.joinRelation;
	}

	public DWQueryJoinTable getJoinTable() {
		return this.joinTable;
	}

	public DWOnColumn[] getJoinOnColumns() {
		return this.joinOnColumns;
	}

	public boolean isSelectAll() {
		return selectAll;
	}

	public void setSelectAll(boolean selectAll) {
		this.selectAll = selectAll;
	}
}
