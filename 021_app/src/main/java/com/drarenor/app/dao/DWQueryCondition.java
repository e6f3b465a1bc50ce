/*
 * A tree of query conditions. Each node holds field tests, EXISTS and NOT EXISTS sub queries, and
 * nested conditions, all joined by one AND or OR operator. The add methods return this so calls
 * can be chained, and nested conditions get a parent link so the tree can be walked upward.
 * getItems gives only a read-only view of a node's items.
 */
package com.drarenor.app.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DWQueryCondition implements DWSQLBuilder, DWQueryElement, Cloneable{
	/**
	 * Package-private and may be null. Read it through getJoinOperator, which treats null as AND.
	 */
	DWQueryJoinOperator joinOperator;
	private DWQueryCondition parent;
	/**
	 * Holds field tests, sub query tests and nested conditions mixed, in the order they were
	 * added.
	 */
	private List<DWQueryElement> items = new ArrayList<>();
	/**
	 * DWQueryInfo copies its own table name here when its table name or condition is set.
	 */
	private String tableName;

	public DWQueryCondition() {
	}

	public DWQueryCondition(DWQueryJoinOperator operator){
		this.joinOperator=operator;
	}

	/**
	 * 获取Condition的joinOperator。
	 */
	public DWQueryJoinOperator getJoinOperator(){
		//如果未设置joinOperator,则自动适配为AND
		if(this.joinOperator==null){
			return DWQueryJoinOperator.AND;
		}else{
			return this.joinOperator;
		}
	}

	public DWQueryCondition getParentCondition(){
		return this.parent;
	}

	@Deprecated
	public DWQueryCondition AND() {
		this.joinOperator=DWQueryJoinOperator.AND;
		return this;
	}
	@Deprecated
	public DWQueryCondition OR() {
		this.joinOperator=DWQueryJoinOperator.OR;
		return this;
	}

	/// <summary>
	/// 使用AND运算连接condition元素
	/// </summary>
	public DWQueryCondition ANDJoin() {
		this.joinOperator=DWQueryJoinOperator.AND;
		return this;
	}
	/// <summary>
	/// 使用OR运算连接condition元素
	/// </summary>
	public DWQueryCondition ORJoin() {
		this.joinOperator=DWQueryJoinOperator.OR;
		return this;
	}

	public DWQueryCondition addCondition(DWQueryCondition nestedCondition) {
		if (nestedCondition != null) {
			// A condition may have only one parent, so the same node cannot be added twice or
			// under two nodes.
			if (nestedCondition.parent != null){
				throw new IllegalArgumentException("nestedCondition's parent is not null!");
			}
			// Walks from this node up to the root and rejects the add if the nested condition is
			// the parent of any node on that path. For example, with root R holding child C,
			// C.addCondition(R) fails because C's parent is R.
			for (DWQueryCondition checkingParentCondition = this; checkingParentCondition != null; checkingParentCondition = checkingParentCondition.parent) {
				if (checkingParentCondition.parent == nestedCondition){
					throw new IllegalArgumentException("this nestedCondition is already in the hierarchy!");
				}
			}
			nestedCondition.parent = this;
			this.items.add(nestedCondition);
		}
		return this;
	}

	public DWQueryCondition addFieldInfo(String name,DWQueryValueOperator operator,Object... values) {
		// The varargs array is passed as it is to the new DWQueryField.
		DWQueryField fieldInfo=new DWQueryField(name,operator,values);
		this.items.add(fieldInfo);
		return this;
	}

	public DWQueryCondition addEqualInfo(String name,Object value){
		DWQueryField fieldInfo=new DWQueryField(name,DWQueryValueOperator.EQUAL,value);
		this.items.add(fieldInfo);
		return this;
	}

	public DWQueryCondition addBetweenInfo(String name,Object value1,Object value2){
		DWQueryField fieldInfo=new DWQueryField(name,DWQueryValueOperator.BETWEEN,value1,value2);
		this.items.add(fieldInfo);
		return this;
	}


	/**
	 * Adds the item EXISTS (sub query).
	 */
	public DWQueryCondition addExists(DWQueryInfo subQueryInfo) {
		this.items.add(new DWQueryExists(subQueryInfo));
		return this;
	}

	/**
	 * Adds the item NOT EXISTS (sub query).
	 */
	public DWQueryCondition addNotExists(DWQueryInfo subQueryInfo) {
		this.items.add(new DWQueryNotExists(subQueryInfo));
		return this;
	}

	public List<DWQueryElement> getItems(){
		// Read-only view. Items are added only through the add methods, so nested conditions
		// always get their parent link.
		return Collections.unmodifiableList(this.items);
	}

	public DWQueryElement getItem(int index){
		return this.items.get(index);
	}

	public int size(){
		return this.items.size();
	}

	@Override
	public DWQueryCondition clone() {
		try{
			// Shallow copy: the clone shares the items list and the parent with this condition, so
			// items added to one also appear in the other.
			return (DWQueryCondition)super.clone();
		}catch(CloneNotSupportedException e){
			// This class implements Cloneable, so this branch cannot run. The wrapping keeps clone
			// free of checked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	public DWSqlInfo build() {
		return null;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
