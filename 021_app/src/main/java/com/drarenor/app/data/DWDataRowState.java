package com.drarenor.app.data;

import java.util.Map;

public final class DWDataRowState {
	
	/** Row 状态字段值 */
	public final static String COLUMN_NAME_ROW_STATE = "$state";
	
	/** 创建资料 */
	public final static String CREATRE_OPERATION = "C";
	
	/** 读取资料 */
	public final static String READ_OPERATION = "R";
	
	/** 更新资料 */
	public final static String UPDATE_OPERATION = "U";
	
	/** 删除资料 */
	public final static String DELETE_OPERATION = "D";
	
	/** 原始状态 */
	public static final String STATE_MANAGNED = "";
	
	/**
	 * 取得 source map 的 row state 状态
	 *
	 * @param row 目标 row
	 * @return 状态字符
	 */
	public static String getRowState(Map<String, Object> row) {
		if (row == null) {
			throw new IllegalArgumentException("row is null!");
		}
		
		Object state = row.get(COLUMN_NAME_ROW_STATE);
		if (state == null) return null;
		// Upper-cased, so "c" reads as C. A missing state gives null, unlike the DWDataRow
		// overload.
		return state.toString().toUpperCase();
	}
	
	/**
	 * 取得行状态的开关列
	 *
	 * @param row Row 对象
	 * @return 状态字段的值
	 */
	public static String getRowState(DWDataRow row) {
		if (row == null) {
			throw new IllegalArgumentException("row is null!");
		}
		
		// Goes through DWDataRow.get, so a row without a data table throws NullPointerException.
		Object state = row.get(COLUMN_NAME_ROW_STATE);
		// A missing state maps to STATE_MANAGNED (""), so isManaged treats it as the original
		// state.
		if (state == null) return STATE_MANAGNED; //原状；
		return state.toString().toUpperCase();
	}
	
	/**
	 * 是否为状态开关字段
	 *
	 * @param columnName 字段名称
	 * @return <ul> <li>true = 是状态开关字段 </li> <li>false = 不是状态开关字段</li> </ul>
	 */
	/**
	 * Marks the row with a state (C, U, D, or "" for unchanged), e.g. to write a built row as an
	 * update.
	 */
	public static void setRowState(DWDataRow row, String state) {
		if (row == null) {
			throw new IllegalArgumentException("row is null!");
		}
		row.set(COLUMN_NAME_ROW_STATE, state);
	}

	public static boolean isRowStateColumn(String columnName) {
		if (columnName == null) {
			return false;
		}
		// Lower-cases the argument, so "$STATE" matches too.
		return COLUMN_NAME_ROW_STATE.equals(columnName.toLowerCase());
	}
	
	/**
	 * 判断数据行是否为原始状态
	 *
	 * @param row 待判定的数据行
	 * @return <ul> <li>true = 是原始状态 </li> <li>false = 不是原始状态</li> </ul>
	 */
	public static boolean isManaged(DWDataRow row) {
		String row_State = DWDataRowState.getRowState(row);
		boolean managed = (row_State == null || STATE_MANAGNED.equals(row_State));
		return managed;
	}
	
}
