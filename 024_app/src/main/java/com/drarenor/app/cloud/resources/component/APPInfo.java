/*
 * Holds an application's id, tenant and names in three languages, filled through setters, and
 * picks the name for the current request locale. Missing tenant fields read as empty strings, and
 * missing names fall back to the id.
 */
package com.drarenor.app.cloud.resources.component;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * {
  "tenantId": "...",
  "tenantName": "...",
  "id": "IT_TEST_A",
  "nameCN": "中文名",
  "nameTW": "繁體名",
  "nameUS": "USA Name"
	}
 *
 */
public class APPInfo {

	private String id;
	private String tenantId;
	private String tenantName;
	
	private String nameCN;
	private String nameTW;
	private String nameUS;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTenantId() {
		return tenantId!=null?tenantId:"";
	}
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
	public String getTenantName() {
		return tenantName!=null?tenantName:"";
	}
	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}
	public String getNameCN() {
		return nameCN!=null?nameCN : id;
	}
	public void setNameCN(String nameCN) {
		this.nameCN = nameCN;
	}
	public String getNameTW() {
		return nameTW!=null?nameTW:id;
	}
	public void setNameTW(String nameTW) {
		this.nameTW = nameTW;
	}
	public String getNameUS() {
		return nameUS!=null?nameUS:id;
	}
	public void setNameUS(String nameUS) {
		this.nameUS = nameUS;
	}
	
	/**
	 * 按当前语言区域返回名称，默认取简体名称
	 */
	public String getCurrentName(){
		// Matches on country only: zh_TW gives nameTW, en_US gives nameUS, and any other country,
		// such as en_GB, or a null locale falls back to nameCN; each of these getters in turn
		// falls back to id.
		Locale locale = LocaleContextHolder.getLocale();
		if(locale==null){
			return this.getNameCN();
		}
		if("tw".equalsIgnoreCase(locale.getCountry())){
			return this.getNameTW();
		}
		if("us".equalsIgnoreCase(locale.getCountry())){
			return this.getNameUS();
		}
		return this.getNameCN();
	}
}
