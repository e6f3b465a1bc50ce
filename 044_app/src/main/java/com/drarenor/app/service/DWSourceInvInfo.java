/*
 * Records which user, program code, module, service and method a call came from, and round-trips
 * that through a comma-separated key=value string. toString writes the five fields plus a time
 * entry. create splits such a string, looks up each key with getValue and parses the time, keeping
 * the raw text when it is not a number.
 */
package com.drarenor.app.service;

import java.io.Serializable;

public class DWSourceInvInfo implements Serializable {
	
	private String userId;
	private String programCode; 
	private String module;
	private String service;
	private String method ;
	/**
	 * Stays -1 unless create parses a number; isTimeError reports exactly that case.
	 */
	private long time = -1;
	/**
	 * Raw time text that create kept because it could not be parsed.
	 */
	private String errorTimeValue = null;
	
	private static  String KEY_USER_ID = "usr";
	private static  String KEY_PROGRAM_CODE = "pcode";
	private static  String KEY_MODULE = "mod";
	private static  String KEY_SERVICE = "srv";
	private static  String KEY_METHOD = "mth";
	private static  String KEY_TIME = "time";
	
	public DWSourceInvInfo(	String userId
							,String programCode
							,String sourceInvModule
							,String sourceInvService
							,String sourceInvMethod
			)
	{
		this.userId = userId;
		this.programCode = programCode;
		this.module = sourceInvModule;
		this.service = sourceInvService;
		this.method = sourceInvMethod;
		
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getProgramCode() {
		return programCode;
	}
	
	public String getSourceInvModule() {
		return this.module;
	}
	
	public String getSourceInvService() {
		return service;
	}

	public String getSourceInvMethod() {
		return method;
	}

	public long getTime() {
		return time;
	}

	public boolean isTimeError(){
		return this.time == -1;
	}
	
	public String getErrorTimeValue(){
		return this.errorTimeValue;
	}
	
	@Override
	public String toString(){
		return toString(false);
	}
	
	
	/**
	 * A null field is written as the text "null", which getValue maps back to null. Values must
	 * not contain commas, or create will split them apart.
	 */
	public String toString(boolean attachCurrentTimeMillis){
		StringBuilder s = new StringBuilder();
		s.append(KEY_USER_ID).append("=").append(this.userId).append(",")
		.append(KEY_PROGRAM_CODE).append("=").append(this.programCode).append(",")
		.append(KEY_MODULE).append("=").append(this.module).append(",")
		.append(KEY_SERVICE).append("=").append(this.service).append(",")
		.append(KEY_METHOD).append("=").append(this.method)
		;
		
		// the timestamp is always attached, whatever the flag says
		long timestamp = System.currentTimeMillis();
		s.append(",").append(KEY_TIME).append("=").append(timestamp);
		return s.toString();
	}
	
	/**
	 * Every key must be present, because a missing one leaves targetPart null and the substring
	 * call throws. Example: "usr=a,pcode=P,mod=m,srv=s,mth=x,time=abc" gives time -1 and
	 * errorTimeValue "abc".
	 */
	public static DWSourceInvInfo create(String rawString) throws Exception{
		String[] parts = rawString.split(",");

		String userId = getValue(parts,KEY_USER_ID);
		String programCode = getValue(parts,KEY_PROGRAM_CODE);
		String module = getValue(parts,KEY_MODULE);
		String service = getValue(parts,KEY_SERVICE);
		String method = getValue(parts,KEY_METHOD);

		DWSourceInvInfo dwSrcInvInfo = new DWSourceInvInfo(userId,programCode,module,service,method);
		
		String time = getValue(parts,KEY_TIME);

		// "time=null" yields a null value, so parseLong throws, errorTimeValue stays null and time
		// stays -1.
		try{
			dwSrcInvInfo.time = Long.parseLong(time);
		}catch(Exception e){
			dwSrcInvInfo.errorTimeValue = time;
		}
	
		return dwSrcInvInfo;
	}
	
	private static String getValue(String[] parts , String key){
		String targetPart=null;
		String searchKey = key+"=";
		for(String part:parts){
			// The search key includes "=", so one key never matches a longer key that merely
			// shares its prefix. The first matching part wins.
			if(part != null && part.startsWith(searchKey)){
				targetPart = part;
				break;
			}
		}
		
		String value = targetPart.substring(searchKey.length());
		if("null".equals(value)){
			value = null;
		}
		
		return value;
		
	}

}
