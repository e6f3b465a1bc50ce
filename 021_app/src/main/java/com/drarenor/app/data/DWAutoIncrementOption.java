/*
 * Records which auto-increment values of a source table must be copied into columns of a target
 * table. The option keeps a list of sources, one per source/target table pair compared
 * case-insensitively, and adding a pair that already exists merges its column mappings into the
 * existing entry. Each source checks its tables and columns against the metadata container and
 * stores lower-cased source-to-target column mappings. It lazily builds a cached array of value
 * proxies, and each proxy copies one cell from a source row into a target row after checking that
 * both rows belong to the expected tables.
 */
package com.drarenor.app.data;

import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DWAutoIncrementOption {
	
	/**
	 * A non-static inner class, so each proxy belongs to an option instance and reads its owner
	 * source's private table names directly.
	 */
	public class DWAutoIncrementValueProxy {
		
		private DWAutoIncrementSource owner;
		private String sourceColumn;
		private String targetColumn;
		
		DWAutoIncrementValueProxy(
			DWAutoIncrementSource owner,
			String sourceColumnName,
			String targetColumnName) {
			
			this.owner = owner;
			this.sourceColumn = sourceColumnName;
			this.targetColumn = targetColumnName;
		}
		
		/**
		 * Get the name of the SOURCE table column
		 * which value used in auto increment value mapping
		 * @return
		 */
		public String getSourceColumn() {
			return this.sourceColumn;
		}
				
		
		/**
		 * Get the name of the TARGET table column 
		 * which value assigned by the mapping Auto Increment value
		 * @return
		 */
		public String getTargetColumn() {
			return this.targetColumn;
		}
		
		
		/**
		 * Get column's value from source data row and assign to target data row
		 * @param sourceRow
		 * @param targetRow
		 * @return
		 */
		public Object applyValue(DWDataRow sourceRow, DWDataRow targetRow) {
			
			// Both rows' tables must match the owner's tables, ignoring case; a mismatch throws
			// IllegalArgumentException before anything is copied.
			String sourceRowTableName = sourceRow.getDataTable().getName();
			String targetRowTableName = targetRow.getDataTable().getName();
			
			if (!this.owner.sourceTable.equalsIgnoreCase(sourceRowTableName)) {
				throw new IllegalArgumentException(
						String.format(
								"source row(%s) table is (%s), but the auto increment source table is (%s)!",
								sourceRow,
								sourceRowTableName,
								this.owner.sourceTable));
			}
			
			if (!this.owner.targetTable.equalsIgnoreCase(targetRowTableName)) {
				throw new IllegalArgumentException(
						String.format(
								"target row(%s) table is (%s), but the auto increment target table is (%s)!",
								targetRow,
								targetRowTableName,
								this.owner.targetTable));
			}
			
			// sourceColumn and targetColumn are lower-cased by addColumnMapping, so row lookups
			// always receive lowercase names.
			Object sourceCellvalue = sourceRow.get(this.sourceColumn);
			targetRow.set(this.targetColumn, sourceCellvalue);
			
			
			return sourceCellvalue;
		}

		/**
		 * Sets the source row's value into every target row (rows written in one batch).
		 */
		public Object applyValue(DWDataRow sourceRow, List<DWDataRow> targetRows) {
			// Every target row gets the same source value, and the method returns it. An empty
			// list returns null and changes nothing.
			Object value = null;
			for (DWDataRow targetRow : targetRows) {
				value = this.applyValue(sourceRow, targetRow);
			}
			return value;
		}
	}
	
	
	public class DWAutoIncrementSource {
		
		private String sourceTable;
		private String targetTable;
		/**
		 * A cache of proxies built by getValues. It is reset to null by addColumnMapping so that
		 * the next call rebuilds it.
		 */
		private DWAutoIncrementValueProxy[] values = null;
		/**
		 * Keyed by lower-cased source column and valued by lower-cased target column. Being a
		 * HashMap, it gives proxies no guaranteed order.
		 */
		private Map<String, String> columnMappings = new HashMap<>(); 

		public String getSourceTable() {
			return this.sourceTable;
		}
		
		public String getTargetTable() {
			return this.targetTable;
		}
		
		/***
		 * The constructor with only source & target table name information
		 * @param sourceTableName
		 * @param targetTableName
		 */
		public DWAutoIncrementSource(
			String sourceTableName,
			String targetTableName) {

			// With both column names null, the source column falls back to the metadata
			// auto-increment column, and the target column takes that same name.
			this(sourceTableName, null, targetTableName, null);
		}
		
		/**
		 * The constructor with only source and target table name and target column name information
		 * @param sourceTableName
		 * @param targetTableName
		 * @param targetColumnName
		 */
		public DWAutoIncrementSource(
			String sourceTableName, 
			String targetTableName,
			String targetColumnName) {
			
			this(sourceTableName, null, targetTableName, targetColumnName);
		}

		/**
		 * The constructor with all basic mapping information
		 * @param sourceTableName
		 * @param sourceColumnName
		 * @param targetTableName
		 * @param targetColumnName
		 */
		public DWAutoIncrementSource(
			String sourceTableName,
			String sourceColumnName,
			String targetTableName,
			String targetColumnName) {

			// 若 sourceTableName 是空值或無內容字串時，擲出例外。
			if (sourceTableName == null || sourceTableName.isEmpty()) {
				throw new IllegalArgumentException("sourceTableName is null or empty!");
			}

			// 若 targetTableName 是空值或無內容字串時，擲出例外。
			if (targetTableName == null || targetTableName.isEmpty()) {
				throw new IllegalArgumentException("targetTableName is null or empty!");
			}

			// 根據來源資料表名稱取得相關的 Metadata
			DWRdbmsMetadata sourceMetadata = DWMetadataContainer.get(sourceTableName,
					DWRdbmsMetadata.class);

			// 若代表識別欄的來源欄位名稱是空值或無內容字串時
			if (sourceColumnName == null || sourceColumnName.isEmpty()) {
				
				// 從來源資料表的 Metadata 中查詢代表識別欄的欄位名稱
				String autoIncrement = sourceMetadata.getAutoIncrement();
				
				// 若來源資料表沒有代表識別欄位，擲出例外
				if (autoIncrement == null) {
					// A source column is only inferred when none is given. A source table whose
					// metadata has no auto-increment column fails with code 13019.
					throw new DWDataException( 
							"13019", 
							String.format("Source table(%s) has no Auto Increment definition!", sourceTableName));
				}
				
				// 來源資料表有代表識別欄位，將返回的來源欄位名稱作為原始傳入的來源欄位名稱
				sourceColumnName = autoIncrement;
			}

			// 若來源資料表找不到此來源欄位名稱時，擲出例外
			if (!sourceMetadata.hasField(sourceColumnName)) {
				// An explicit or inferred source column must exist in the source metadata,
				// otherwise code 13020.
				throw new DWDataException(
						"13020",
						String.format("Source table(%s) has no field(%s) for get Auto Increment value!",
								sourceTableName, sourceColumnName));
			}

			// 若目標欄位名稱是空值時，使用來源欄位名稱簡單映射
			if (targetColumnName == null) {
				// Only null triggers this fallback. For example, source column "id" with no target
				// column maps id to id.
				targetColumnName = sourceColumnName;
			}

			// 根據目標資料表名稱取得相關的 Metadata
			DWRdbmsMetadata targetMetadata = DWMetadataContainer.get(targetTableName,
					DWRdbmsMetadata.class);

			// 若目標資料表找不到此目標欄位名稱時，擲出例外
			if (!targetMetadata.hasField(targetColumnName)) {
				// The target column must exist in the target table's metadata, otherwise code
				// 13021.
				throw new DWDataException(
						"13021",
						String.format("Target table(%s) has no field(%s) for apply Auto Increment value!",
								targetTableName, targetColumnName));
			}

			// 若 targetTableName 是空值或無內容字串時，擲出例外。
			if (targetTableName == null || targetTableName.isEmpty()) {
				throw new IllegalArgumentException("targetTableName is null or empty!");
			}

			// 若 targetColumnName 是空值或無內容字串時，擲出例外。
			if (targetColumnName == null || targetColumnName.isEmpty()) {
				throw new IllegalArgumentException("targetColumnName is null or empty!");
			}

			this.sourceTable = sourceTableName;
			this.targetTable = targetTableName;
			// Goes through addColumnMapping, so the first mapping is lower-cased and checked like
			// any later one. The table names are stored as given.
			this.addColumnMapping(sourceColumnName, targetColumnName);
		}
		
		/**
		 * Copies the other source's mappings into this one, ignoring null or itself. A colliding
		 * mapping throws midway, and the entries copied before it stay added.
		 */
		protected DWAutoIncrementSource addAllColumnMappings(DWAutoIncrementSource otherSource) {
			
			if(otherSource == null || this == otherSource) {
				return this;
			}
			
			Map<String, String> otherSourceMappings = otherSource.getColumnMappings();
			
			for(Map.Entry<String, String> item : otherSourceMappings.entrySet()) {
				this.addColumnMapping(item.getKey(), item.getValue());
			}
			
			return this;
		}
		
		/**
		 * Each source column may map once and each target column may be mapped once. With
		 * id→order_id present, both ("ID", "x") and ("seq", "ORDER_ID") throw, and the second
		 * error names id as the existing source.
		 */
		public DWAutoIncrementSource addColumnMapping(String sourceColumnName, String targetColumnName) {
			
			if (sourceColumnName == null || sourceColumnName.isEmpty()) {
				throw new IllegalArgumentException("sourceColumnName is null or empty!");
			}
			if (targetColumnName == null || targetColumnName.isEmpty()) {
				throw new IllegalArgumentException("targetColumnName is null or empty!");
			}
			
			sourceColumnName = sourceColumnName.toLowerCase();
			targetColumnName = targetColumnName.toLowerCase();
			
			if (this.columnMappings.containsKey(sourceColumnName)) {
				throw new IllegalArgumentException(String.format("source column name(%s) is already exist!", sourceColumnName));
			}
			
			if (this.columnMappings.containsValue(targetColumnName)) {
				
				String existingMappingSource = null;
				for (Map.Entry<String, String> item : this.columnMappings.entrySet()) {
					if (item.getValue().equals(targetColumnName)) {
						existingMappingSource = item.getKey();
					}
				}
				
				throw new IllegalArgumentException(
						String.format(
								"target column name(%s) is already mapping to source column name(%s)!", 
								targetColumnName,
								existingMappingSource));
			}
			
			// Any new mapping invalidates the cached proxy array.
			if (this.values != null) {
				this.values = null;
			}
			
			columnMappings.put(sourceColumnName, targetColumnName);
		
			return this;
		}
		
		public Map<String, String> getColumnMappings() {
			// A read-only view over the live map, so later mappings show through it.
			return Collections.unmodifiableMap(this.columnMappings);
		}
		
		/**
		 * Built on the first call after a change. Later calls return the same cached array until
		 * another mapping is added.
		 */
		public DWAutoIncrementValueProxy[] getValues() {
			
			if (this.values == null) {
				
				this.values = new DWAutoIncrementValueProxy[this.columnMappings.size()];
				int i = 0;
				
				for(Map.Entry<String,String> item : this.columnMappings.entrySet()) {
					DWAutoIncrementValueProxy value = new DWAutoIncrementValueProxy(
						this,
						item.getKey(),
						item.getValue());
					values[i++] = value;
				}
			}
			
			return this.values;
		}
	}
	
	
	/**
	 * One entry per source/target table pair, kept in the order the pairs were first added.
	 */
	private List<DWAutoIncrementSource> sourceInfos;
		
	public DWAutoIncrementOption() {
		sourceInfos = new ArrayList<DWAutoIncrementSource>();
	}
	
	/****
	 * 當來源資料表有代表識別欄位，且欄位名稱與目標資料表的欄位名稱相同時，
	 * 才適用此方法。
	 * @param sourceTableName
	 * @param targetTableName
	 * @return
	 */
	public DWAutoIncrementSource addSource(String sourceTableName, String targetTableName) {
		return this.addSource(sourceTableName, null, targetTableName, null);
	}
	/***
	 * 當來源資料表有代表識別欄位，但是欄位名稱與目標資料表的欄位名稱不同時，
	 * 才適用此方法。
	 * @param sourceTableName
	 * @param targetTableName
	 * @param targetColumnName
	 * @return
	 */
	public DWAutoIncrementSource addSource(
			String sourceTableName, 
			String targetTableName,
			String targetColumnName) {
		
		return this.addSource(sourceTableName, null, targetTableName, targetColumnName);
	}
	
	/**
	 * 當來源資料表沒有代表識別欄位，必須指定有 auto increment 屬性的欄位名稱，且與目標資料表的欄位名稱也不同時，
	 * 必須使用此方法進行 source 的定義。
	 * @param sourceTableName
	 * @param sourceColumnName
	 * @param targetTableName
	 * @param targetColumnName
	 * @return
	 */
	public DWAutoIncrementSource addSource(
		String sourceTableName,
		String sourceColumnName,
		String targetTableName,
		String targetColumnName) {
		
		
		// Constructing the source first runs every metadata check, even when its mappings only get
		// merged into an existing entry.
		DWAutoIncrementSource newSource = new DWAutoIncrementSource(
				sourceTableName,
				sourceColumnName,
				targetTableName,
				targetColumnName);
		
		DWAutoIncrementSource returnSource;
		
		// Pairs are matched on both table names, ignoring case.
		Optional<DWAutoIncrementSource> currentSourceOptional = this.sourceInfos.stream()
			.filter(i -> i.getSourceTable().equalsIgnoreCase(newSource.getSourceTable()) && i.getTargetTable().equalsIgnoreCase(newSource.getTargetTable()))
			.findFirst();
		
		if (currentSourceOptional.isPresent()) {
			// The existing entry is returned and newSource is dropped. A duplicate column mapping
			// throws from addAllColumnMappings.
			returnSource = currentSourceOptional.get().addAllColumnMappings(newSource);
		} else {
			returnSource = newSource;
			sourceInfos.add(returnSource);
		}
		
		return returnSource;
	}
	
	public List<DWAutoIncrementSource> getSources() {
		return Collections.unmodifiableList(sourceInfos);
	}
	
	/**
	 * Returns the first added source whose target table matches, ignoring case, or null for a null
	 * name or no match. Sources that share a target table with different source tables are not
	 * reachable here beyond the first.
	 */
	public DWAutoIncrementSource getSource(String targetTableName) {
		
		if (targetTableName == null) {
			return null;
		}
				
		Optional<DWAutoIncrementSource> optional  = sourceInfos.stream().filter(item -> item.getTargetTable().equalsIgnoreCase(targetTableName.toLowerCase())).findFirst();
		return optional.isPresent()?optional.get():null;
	}
}
