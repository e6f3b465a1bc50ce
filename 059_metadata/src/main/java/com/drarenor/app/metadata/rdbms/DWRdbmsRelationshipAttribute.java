/*
 * Describes a join from an owner table to a detail table as a named attribute that holds the join
 * column pairs and a relation type. isOneToOne and isOneToMany both go through analyze. For an
 * explicit type, analyze copies it into the flags. For Auto, it infers the kind by comparing the
 * join columns with the primary keys of both tables. The result is kept until setType changes the
 * type.
 */
package com.drarenor.app.metadata.rdbms;

import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.DWNamedAttribute;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DWRdbmsRelationshipAttribute extends DWNamedAttribute {

	public static String NAME = "rdbms.relationship";
	private String detailTableName; // 关联表名称
	private Map<String, String> joinColumns = new HashMap<>(); // 两张表关联字段。key：主表字段名/value：明细表字段名
	private DWRdbmsRelationType type = DWRdbmsRelationType.Auto;

	private boolean isOneToOne; // 是否为一对一关系
	private boolean isOneToMany; // 是否为一对多关系
	public DWRdbmsMetadata owner; // 拥有此关系的主表元数据
	private boolean init = false;

	public DWRdbmsRelationshipAttribute(DWRdbmsMetadata owner, String detailTableName) {
		this();

		if (owner == null) {
			throw new IllegalArgumentException("owner is null!");
		}

		this.owner = owner;
		this.detailTableName = detailTableName;
	}
	
	public DWRdbmsRelationshipAttribute() {
		super(NAME);
	}

	/**
	 * set relation type (null means Auto)
	 * @param type
	 */
	public void setType(DWRdbmsRelationType type) {
		if (type == null) {
			type = DWRdbmsRelationType.Auto;
		}
		
		// Clearing init only on a real change lets the next isOneToOne or isOneToMany call
		// recompute the kind.
		if (this.type != type) {
			init = false;
		}
		
		this.type = type;
	}

	/** 获取关联关系类型 */
	public DWRdbmsRelationType getType() {
		return this.type;
	}

	/**
	 * 添加关联字段
	 * 
	 * @param columnName
	 *            当前主表中的关联字段
	 * @param detailColumnName
	 *            关联表中的关联字段
	 */
	public void addJoinColumn(String columnName, String detailColumnName) {
		// Calling this again with the same master column replaces its detail column, because the
		// map is keyed by the master column.
		this.joinColumns.put(columnName, detailColumnName);
	}

	/** 获取关联表名称 */
	public String getDetailTableName() {
		return this.detailTableName;
	}

	/** 获取关联字段 */
	public Map<String, String> getJoinColumns() {
		return Collections.unmodifiableMap(this.joinColumns);
	}

	public boolean isOneToOne() {
		analyze();
		return this.isOneToOne;
	}

	public boolean isOneToMany() {
		analyze();
		return this.isOneToMany;
	}

	private void analyze() {
		if(init) {
			return;
		}
		
		init = true;
		// An explicit ManyToMany leaves both flags false.
		if (type != DWRdbmsRelationType.Auto) {
			this.isOneToOne = (type == DWRdbmsRelationType.OneToOne);
			this.isOneToMany = (type == DWRdbmsRelationType.OneToMany);
			
			return;
		}

		DWRdbmsMetadata targetMetadata = DWMetadataContainer.get(detailTableName, DWRdbmsMetadata.class);
		Collection<String> targetPrimaryKeys = targetMetadata.getPrimaryKeys();
		Collection<String> targetJoinKeys = getJoinColumns().values();
		// Example: detail keys {order_id, line_no} joined only on order_id give 2 > 1, so the
		// relation is one-to-many.
		this.isOneToMany = targetPrimaryKeys.size() > targetJoinKeys.size();
		if (!isOneToMany) {
			// 有可能是一对一，但也有可能是多对多，如果多对多的话，就需要进一步从主表的角度进行分析
			this.isOneToOne = allMatched(targetJoinKeys, targetPrimaryKeys);
			// If the join misses any detail key, both flags end false.
			if (isOneToOne) {
				// 从主表进行再次校验，防止多对多的情况
				Collection<String> primaryJoinKeys = getJoinColumns().keySet();
				Collection<String> primaryTableKeys = this.owner.getPrimaryKeys();

				// When the join covers the full detail key, one-to-one holds only if every
				// master join column is also a master key. isOneToMany then stays false.
				this.isOneToOne = primaryJoinKeys.stream().allMatch(pjk -> primaryTableKeys.contains(pjk));
				this.isOneToMany = false;
			}
		}

		this.init = true;
	}

	/**
	 * 校验关联表的关联字段必须包含关联表的全部主关键字段
	 * 
	 * @param targetJoinKeys
	 *            关联表的关联字段
	 * @param targetPrimaryKeys
	 *            关联表的主关键字段
	 * @return 如果关联的字段集合包含关联表所有主关键字段，返回true；反之返回false
	 */
	private boolean allMatched(Collection<String> targetJoinKeys, Collection<String> targetPrimaryKeys) {
		// Detail keys are looked up in the join column values with ordinary equals, so case must
		// match here, unlike the master-side check that uses the case-insensitive list from
		// getPrimaryKeys. An empty detail key set matches trivially.
		return targetPrimaryKeys.stream().allMatch(pk -> targetJoinKeys.contains(pk));
	}
}
