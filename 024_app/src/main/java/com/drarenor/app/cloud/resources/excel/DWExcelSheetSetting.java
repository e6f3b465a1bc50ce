/*
 * Collects the configuration for one sheet: its name, ordered column settings, row data, a merge
 * flag with keyword, font and title colors, and a callback that receives the building context.
 * Most setters return this for chaining, but addColumn returns the new column setting instead.
 */
package com.drarenor.app.cloud.resources.excel;

import com.drarenor.app.resource.DWModuleMessageResourceBundleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class DWExcelSheetSetting {

	/**
	 * Null until setCreatedCallback is called; nothing in this class invokes it.
	 */
	private Consumer<DWExcelBuildingContext> createdCallback;

	private String sheetName = null;
	private List<DWExcelColumnSetting> columns = new ArrayList<DWExcelColumnSetting>();
	private List<Map<String, Object>> datas;
	private boolean needMerge = false;

	private String keyword;	

	private String fontName;
	private Short fontSize;
	private Short titleFontColor;
	private Short titleBackgroundColor;
	
	public DWExcelSheetSetting setSheetName(String sheetName) {
		this.sheetName = sheetName;
		return this;
	}
	
	public String getSheetName() {
		return this.sheetName;
	}
	
	/**
	 * The column is appended before its title is set, so columns keep insertion order; the
	 * returned column setting lets callers chain column options, not sheet options.
	 */
	public DWExcelColumnSetting addColumn(String title) {

		DWExcelColumnSetting setting = new DWExcelColumnSetting();
		this.columns.add(setting);

		return setting.setTitle(title);
	}

	public DWExcelColumnSetting addColumnByModuleI18nKey(String titleI18nKey) {

		// Resolves the key to a title through the module message bundle before delegating to
		// addColumn.
		String title = DWModuleMessageResourceBundleUtils.getString(titleI18nKey);

		return this.addColumn(title);
	}
	
	public List<DWExcelColumnSetting> getColumns() {
		return this.columns;
	}

	public DWExcelSheetSetting setDatas(List<Map<String, Object>> datas) {
		this.datas = datas;
		return this;
	}

	public List<Map<String, Object>> getDatas(){

		// Replaces null with an immutable empty list, so callers never get null but cannot add
		// rows through the returned list.
		if(this.datas == null){
			this.datas = Collections.emptyList();
		}

		return this.datas;
	}

	public boolean isNeedMerge() {
		return needMerge;
	}

	/**
	 * Turns merging on without changing any keyword set earlier.
	 */
	public DWExcelSheetSetting setNeedMerge() {
		needMerge = true;
		return this;
	}

	/**
	 * Also stores the keyword; setKeyword alone changes the keyword without enabling merge.
	 */
	public DWExcelSheetSetting setNeedMerge(String keyword) {
		needMerge = true;
		this.keyword = keyword;
		return this;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public Short getFontSize() {
		return fontSize;
	}

	public void setFontSize(short fontSize) {
		this.fontSize = fontSize;
	}

	public Short getTitleFontColor() {
		return titleFontColor;
	}

	public void setTitleFontColor(short titleFontColor) {
		this.titleFontColor = titleFontColor;
	}

	public Short getTitleBackgroundColor() {
		return titleBackgroundColor;
	}

	public void setTitleBackgroundColor(short titleBackgroundColor) {
		this.titleBackgroundColor = titleBackgroundColor;
	}
	
	public DWExcelSheetSetting setStyle(String fontName, short fontSize, short titleFontColor, short titleBackgroundColor) {
		
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.titleFontColor = titleFontColor;
		this.titleBackgroundColor = titleBackgroundColor;

		return this;
	}
	
	public Consumer<DWExcelBuildingContext> getCreatedCallback() {
		return this.createdCallback;
	}
	
	public void setCreatedCallback(Consumer<DWExcelBuildingContext> createdCallback) {
		this.createdCallback = createdCallback;
	}
}
