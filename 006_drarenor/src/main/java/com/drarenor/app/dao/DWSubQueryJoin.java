/*
 * Represents a join against a subquery instead of a named table. It passes a null table and no
 * DWOn entries to DWQueryJoin, keeps its ON conditions in its own DWQueryCondition, and makes the
 * table, alias and ON accessors throw so callers must use getSubQueryInfo and getJoinCondition.
 */
package com.drarenor.app.dao;

import java.util.List;
import java.util.Objects;

public class DWSubQueryJoin extends DWQueryJoin {
	private DWSubQueryInfo subQueryInfo;
	private DWQueryCondition condition;

	public DWSubQueryJoin(DWQueryJoinRelation relation, DWSubQueryInfo subQueryInfo) {
		// The superclass gets no table name and an empty ON array because the subquery and
		// getJoinCondition take their place.
		super(relation, null, new DWOn[] {});

		// 建立Join條件物件
		this.condition = new DWQueryCondition();

		// 設置子查詢物件
		Objects.requireNonNull(relation);
		// A null relation or subQueryInfo throws NullPointerException before the object is fully
		// set up.
		Objects.requireNonNull(subQueryInfo);
		this.subQueryInfo = subQueryInfo;
	}

	public DWQueryCondition getJoinCondition() {
		// Callers add the join's conditions to this returned object, since setOn is blocked.
		return this.condition;
	}

	public DWSubQueryInfo getSubQueryInfo() {
		return subQueryInfo;
	}

	//判断该资料物件是否包含JoinCondition
	@Override
	public boolean hasJoin() {
		// Reports a join even when no condition has been added yet.
		return true;
	}

	//取代原本getJoinTableName()，禁止使用
	@Override
	public String getJoinTableName() {
		throw new UnsupportedOperationException("Use getSubQueryInfo() method instead.");	
	}

	//禁止使用setJoinTableName(String joinTableName)，改用getSubQueryInfo()
	public void setJoinTableName(String joinTableName) {
		throw new UnsupportedOperationException("Use getSubQueryInfo() method instead.");
			
	}

	//取代原本getOn()，禁止使用
	@Override
	public List<DWOn> getOn() {
		throw new UnsupportedOperationException("Use getJoinCondition() method instead.");
	}

	//禁止使用setOn，改用getJoinCondition()
	public void setOn(List<DWOn> ons) {
		throw new UnsupportedOperationException("Use getJoinCondition() method instead.");
	}

	//取代原本getJoinTableAlias()，禁止使用
	@Override
	public String getJoinTableAlias() {
		throw new UnsupportedOperationException("Use getSubQueryInfo() method instead.");
			
	}
	
	//禁止使用setJoinTableAlias，改用getSubQueryInfo()
	public void setJoinTableAlias(String joinTableAlias) {
		throw new UnsupportedOperationException("Use getSubQueryInfo() method instead.");
		
	}
	
	
	

}
