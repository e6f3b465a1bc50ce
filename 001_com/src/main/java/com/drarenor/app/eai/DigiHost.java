/*
 * Describes the calling host for an EAI message. prod, ver, ip and id come from the
 * eaiConfigProvider bean, while the timezone offset and timestamp are computed when init runs.
 * lang and acct stay null until setLang and setAcct are called. toJSON serializes whichever fields
 * are set at that moment with Gson.
 */
package com.drarenor.app.eai;

import com.obnenia.component.eai.api.EaiConfigProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DigiHost {
	
	/**
	 * 來源系統產品代號
	 */
	private String prod;
	
	/**
	 * 來源系統產品版本
	 */
	private String ver;
	
	/**
	 * 來源系統IP
	 */
	private String ip;
	
	/**
	 * 來源系統服務ID
	 */
	private String id;
	
	/**
	 * 對外訊息文字主要之語系
	 */
	private String lang;
	
	/**
	 * 表示來源系統所在時區
	 */
	private String timezone;
	
	/**
	 * 交易時間
	 */
	private String timestamp;
	
	/**
	 * 登入人帳號
	 */
	private String acct;
	
	public DigiHost() {
		init();
	}
	
	/**
	 * The constructor also calls this public method. Calling it again refreshes the config values
	 * and the timestamp but leaves lang and acct unchanged.
	 */
	public void init() {
		EaiConfigProvider configProvider = (EaiConfigProvider) SpringContextUtils.getBean("eaiConfigProvider");
		prod = configProvider.getHostProd();
		ver = configProvider.getHostVer();
		ip = configProvider.getHostIp();
		id = configProvider.getHostId();
		timezone = getTimezoneOffset();
		
		// Formats in the JVM default time zone as 17 digits, down to milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		timestamp = sdf.format(new Date());
	}
	
	public String getProd() {
		return prod;
	}

	public String getVer() {
		return ver;
	}

	public String getIp() {
		return ip;
	}

	public String getId() {
		return id;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(lang Lang) {
		lang = Lang.value();
	}

	public String getTimezone() {
		return timezone;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getAcct() {
		return acct;
	}

	public void setAcct(String acct) {
		this.acct = acct;
	}

	public enum lang {
		
        zh_TW("zh_TW"),
        zh_CN("zh_CN"),
        en ("en"),
        vi("vi");
		
		private String value;
		
		private lang(String value) {
			this.value = value;
		}
		
		public String value() {
			return this.value;
		}
		
	}
	
	private String getTimezoneOffset() {
    	TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = GregorianCalendar.getInstance(timeZone);
        int offsetInMillis = timeZone.getOffset(calendar.getTimeInMillis());
        // Integer division drops the minutes. An offset of +5:30 is 19800000 ms, and 19800000 /
        // 3600000 = 5, giving "+5"; a zero offset gives "+0".
        String offset = String.format("%d", Math.abs(offsetInMillis / 3600000));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

        return offset;
	}
	
	public String toJSON() {
		// Gson leaves out null fields by default, so an unset lang or acct does not appear in the
		// JSON.
		String json = new Gson().toJson(this);
		return json;
	}

}
