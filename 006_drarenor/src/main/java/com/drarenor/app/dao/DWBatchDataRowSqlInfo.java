/*
 * Collects several data rows that share one SQL statement so they can run as a single JDBC batch.
 * The constructor seeds the batch with the first row, its parameter list and its
 * optimistic-locking info, and addBatch appends more rows after checking them against that first
 * row. The caller then reads the parameters as a 2-D array or as the live list, writes generated
 * keys back onto the rows in order, and can overwrite one parameter slot in every row with a value
 * from a source row.
 */
package com.drarenor.app.dao;

import com.drarenor.app.data.DWAutoIncrementOption;
import com.drarenor.app.data.DWDataOptimisticLockingInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * DataRow sql 实体信息
 */
public class DWBatchDataRowSqlInfo extends DWDataRowSqlInfo {
	/**
	 * 批量DataRow物件
	 */
	private List<DWDataRow> batchRows;
	
	/**
	 * 批量DataRow参数物件
	 */
	private List<List<Object>> batchRowParameters;

	/**
	 * 批量DataRow栏位对应名称
	 */
	private List<String> columnNameMappingList;

	/**
	 * 批量DataRow单笔乐观锁物件
	 */
	private List<DWDataOptimisticLockingInfo> batchRowLockingInfoList;

	/**
	 * 是否有乐观锁资讯，預設無乐观锁資訊
	 */
	private boolean hasLockingInfo = false;

	public DWBatchDataRowSqlInfo(DWRdbmsMetadata metadata, int totalRowCount, DWDataRow row, String sql, List<Object> parameters, List<String> columnNameMappingList, DWDataOptimisticLockingInfo lockingInfo) {
		// 呼叫父类构造
		super(metadata, row, sql, parameters);

		// 判斷是否參考預設對象長度
		if (totalRowCount <= 0) {
			// A non-positive count only falls back to an initial list capacity of 10; the lists
			// still grow past it as rows are added.
			totalRowCount = 10;
		}

		// 初始化batchRows, batchRowParameters, batchRowLockingInfoList，預期長度以totalRowCount新建
		this.batchRows = new ArrayList<>(totalRowCount);
		this.batchRowParameters = new ArrayList<>(totalRowCount);
		this.batchRowLockingInfoList = new ArrayList<>(totalRowCount);

		// 初始化batchRows, batchRowParameters, batchRowLockingInfoList collection 首筆資料
		this.batchRows.add(row);
		this.batchRowParameters.add(parameters);
		// Only the four-argument addBatch appends to this list, so getLockingInfo(i) matches row i
		// only when every later row comes through that overload.
		this.batchRowLockingInfoList.add(lockingInfo);

		// 初始化暫時性条件清單
		this.columnNameMappingList = columnNameMappingList;


		// 存在乐观锁註記
		if (lockingInfo != null) {
			// Only the first row's locking info sets this flag; addBatch never changes it.
			this.hasLockingInfo = true;
		}
	}

	public boolean hasLockingInfo() {
		return this.hasLockingInfo;
	}

	/**
	 * 新增batch資料
	 */
	public void addBatch(DWDataRow row, List<Object> parameters, List<String> columnNameMappingList) {
		// 判斷參數個數與前筆不同則不允許新增
		if (this.batchRowParameters.size() > 0 && this.batchRowParameters.get(0).size() != parameters.size()) {
			// Every row must have as many parameters as the first row, e.g. 3 expected and 4 given
			// throws before anything is added.
			throw new DWDataException("Wrong number of parameters: expected " + this.batchRowParameters.get(0).size() + ", was given " + parameters.size());
		}

		// 判斷columnNameMapping名稱順序是否一致
		if (this.columnNameMappingList.size() == columnNameMappingList.size()) {
			int i = 1;
			Iterator<String> firstRowColumns = this.columnNameMappingList.iterator();
			Iterator<String> otherRowColumns = columnNameMappingList.iterator();
			while (firstRowColumns.hasNext()) {
				String firstRowColumnName = firstRowColumns.next();
				String otherRowColumnName = otherRowColumns.next();

				if (!firstRowColumnName.equals(otherRowColumnName)) {
					// i is 1-based and the row number is the position the new row would take, e.g.
					// a mismatch in the second column while adding the third row reports seq.2 at
					// row 3.
					throw new DWDataException("Wrong seq." + i + " of parameters: expected " + firstRowColumnName + ", was given " + otherRowColumnName + " at row " + (this.batchRows.size() + 1));
				}
				i++;
			}
		}

		// 将資料加入批次行列
		this.batchRows.add(row);

		// 将資料加入批次参数行列
		this.batchRowParameters.add(parameters);
	}

	public void addBatch(DWDataRow row, List<Object> parameters, List<String> columnNameMappingList, DWDataOptimisticLockingInfo lockingInfo) {
		// 交給三參數的addBatch處理
		this.addBatch(row, parameters, columnNameMappingList);

		// 相對應的乐观锁資訊
		this.batchRowLockingInfoList.add(lockingInfo);
	}

	/**
	 * 設定自動編號欄位值到行物件上
	 */
	public void setGeneratedKeys(List<Object> generatedKeys) {
		// 沒有資料不处理
		if (this.batchRows.size() == 0) {
			// An empty batch returns before generatedKeys is touched at all.
			return;
		}

		// 设置ID栏位值到資料上
		int index = 0;
		String autoIncrementFieldName = getMetadata().getAutoIncrement();
		for (DWDataRow row : this.batchRows) {
			// 取出指定index generatedKeys中的编号
			row.set(autoIncrementFieldName, generatedKeys.get(index++));
		}
	}

	/**
	 * 批次数量
	 */
	public int getRowCount() {
		return this.batchRows.size();
	}

	/**
	 * 获取指定index的dataRow乐观锁信息
	 */
	public DWDataOptimisticLockingInfo getLockingInfo(int rowIndex) {
		return this.batchRowLockingInfoList.get(rowIndex);
	}

	/**
	 * 获取批量参数
	 */
	public Object[][] getBatchParameters() {
		// Each row's parameter list becomes one inner array, so the outer length equals
		// getRowCount().
		Object[][] batchParameters = this.batchRowParameters.stream()
			  .map(item -> item.toArray())
				.toArray(Object[][]::new);
		return batchParameters;
	}

	/**
	 * 取回参数一览
	 */
	public List<List<Object>> getBatchParametersAsList() {
		// The list itself is returned, so edits made here or by
		// updateAutoIncrementRefColumnValuesCore are seen by both callers.
		return this.batchRowParameters;
	}

	/**
	 * 对每一笔datarow进行persist
	 */
	@Override
	public void persist() {
		// 使用并行处理
		this.batchRows.stream()
				.parallel()
				.forEach(DWDataRow::persist);
	}

	/**
	 * 更新DataRow的批次参数
	 *
	 * @param targetRowRefParameterIndex 特定DataRow指向來源ID的参数索引
	 * @param sourceRow 來源DataRow，用來取得關連來的ID參數
	 * @param valueProxy 設定批次DataRow的欄位值的Proxy function
	 * @return 參考欄位值
	 */
	protected Object updateAutoIncrementRefColumnValuesCore(int targetRowRefParameterIndex, DWDataRow sourceRow, DWAutoIncrementOption.DWAutoIncrementValueProxy valueProxy) {
		// 使用proxy设定欄位值
		Object value = valueProxy.applyValue(sourceRow, this.batchRows);

		// 將值寫入每一筆的對應參數位置
		for (List<Object> singleRowParameters : this.batchRowParameters) {
			// The same value goes into slot targetRowRefParameterIndex of every row's parameter
			// list, so that index must exist in each list.
			singleRowParameters.set(targetRowRefParameterIndex, value);
		}

		return value;
	}
}
