/*
 * Holds one schedule's settings and turns its ScheduleTimeDO into cron fragments. setDetail splits
 * the detail into an optional single fire time, up to three interval times, and a list of
 * "day-of-month month day-of-week" strings in expList. The get*Radio methods and getHolidayCheck
 * derive one-character codes from the same detail and singleTime. setDetail appends to expList and
 * internalTimeList without clearing them, so calling it twice accumulates entries.
 */
package com.drarenor.app.schedule.entity;

import com.drarenor.app.schedule.dataobject.ScheduleContactDO;
import com.drarenor.app.schedule.dataobject.ScheduleTimeDO;
import com.drarenor.app.schedule.util.DWScheduleCastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 排程資訊實體類別
 *
 */
public class DWScheduleQuartzInfo implements Serializable {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 5594201773642571323L;

	private Integer id;

	private String scheduleId;

	private String scheduleName;

	private String scheduleType;

	private String jobName;

	private String enableStatus;

	private String description;

	private Date effectiveTime;

	private Date expireTime;

	private String maxRuntime;

	private String recentStatus;

	private Date lastSuccessTime;

	private Date lastPeriodTime;

	private Date nextExecuteTime;

	private String moduleName;
	/**
	 * 執行程式
	 */
	private String programCode;

	/**
	 * 自定義欄位
	 */
	private String customerField;

	/**
	 * 排程表示式
	 */
	private String rrule;

	// DIOS Schedule ScheduleTimeDO
	private ScheduleTimeDO detail;

	// DIOS Schedule Contact
	private List<ScheduleContactDO> contactList;

	// 由排程設定產生的cron表示式(日 月 星期)清單
	private List<String> expList = new ArrayList<String>();

	/**
	 * Created by setDetail when the detail has a non-empty time; getTimeRadio tests it for null.
	 */
	private SingleTime singleTime;

	/**
	 * Filled in order from the detail's time1, time2 and time3 when each is non-empty.
	 */
	private List<InternalTime> internalTimeList = new ArrayList<>();

	/**
	 * 排程參數
	 */
	private Map<String, Object> scheduleParam;

	/**
	 * 排程執行時期使用的租戶id 
	 */
	private String tenantId;
	/**
	 * 授權用的userId
	 */
	private String execJobUserId;

	private Long tenantSid;

	/**
	 * Returns "2" when both dayOfMonth and week are non-empty, "0" for week only, "1" for
	 * dayOfMonth only, and "3" when neither is set or detail is null. For example, week "MON" with
	 * an empty dayOfMonth gives "0".
	 */
	public String getDayRadio() {
		// Week 用 MON,WED這種去判斷
		boolean day = false;
		boolean week = false;
		if (detail != null && detail.getDayOfMonth() != null && detail.getDayOfMonth().length() > 0) {
			day = true;
		}
		if (detail != null && detail.getWeek() != null && detail.getWeek().length() > 0) {
			week = true;
		}
		// 都
		if (day && week) {
			return "2";
		}
		// 只有傳week，表示為Day of Week
		// 只有傳day，表示為Day of Month，day也可以是多選(05,10,25)
		// 都沒有表示為Day
		if(!day && week) {
			return "0";
		}
		if(day && !week) {
			return "1";
		}

		return "3";
	}

	/**
	 * Returns "1" when the detail has a non-empty month; otherwise, including when detail is null,
	 * it returns "0".
	 */
	public String getMonthRadio() {
		if (detail != null && detail.getMonth() != null && detail.getMonth().length() > 0) {
			return "1";
		} else {
			return "0";
		}
	}

	/**
	 * Returns "0" when a single time exists, whether from setDetail or setSingleTime, and "1"
	 * otherwise.
	 */
	public String getTimeRadio() {
		if (singleTime != null) {
			return "0";
		}

		return "1";
	}

	/**
	 * Returns "1" only when the detail has a non-empty weekOfMonth; otherwise, including when
	 * detail is null, it returns "0".
	 */
	public String getWeekRadio() {
		if (detail != null && detail.getWeekOfMonth() != null && detail.getWeekOfMonth().length() > 0) {
			return "1";
		} else {
			return "0";
		}
	}

	/**
	 * Returns "Y" when the detail's holiday text is non-empty; otherwise, including when detail is
	 * null, it returns "N".
	 */
	public String getHolidayCheck() {
		if (detail != null && detail.getHoliday() != null && detail.getHoliday().length() > 0) {
			return "Y";
		}

		return "N";
	}


	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getEnableStatus() {
		return enableStatus;
	}

	public void setEnableStatus(String enableStatus) {
		this.enableStatus = enableStatus;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getEffectiveTime() {
		return effectiveTime;
	}

	public void setEffectiveTime(Date effectiveTime) {
		this.effectiveTime = effectiveTime;
	}

	public Date getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}

	public String getMaxRuntime() {
		return maxRuntime;
	}

	/**
	 * Accepts an Integer or a String, so 30 is stored as "30". Null passes through as null, and
	 * any other type throws ClassCastException at the cast.
	 */
	public void setMaxRuntime(Object maxRuntime) {
		if (maxRuntime instanceof Integer) {
			this.maxRuntime = ((Integer) maxRuntime).toString();
		} else {
			this.maxRuntime = (String) maxRuntime;
		}
	}

	public Map<String, Object> getScheduleParam() {
		return scheduleParam;
	}

	public void setScheduleParam(Map<String, Object> scheduleParam) {
		this.scheduleParam = scheduleParam;
	}

	public ScheduleTimeDO getDetail() {
		return detail;
	}

	/**
	 * The detail must not be null because it is dereferenced at once. It is stored only after
	 * every derived field has been filled.
	 */
	public void setDetail(ScheduleTimeDO detail) {
		// An empty or null month becomes "*" and is the middle field of every expression added
		// below.
		String month = this.checkHasItem(detail.getMonth());

		if (detail.getTime() != null && detail.getTime().length() > 0) {
			this.singleTime = new SingleTime();
			// 13,11,0
			String[] timeArray = detail.getTime().split(",");
			// Expects at least three comma-separated parts, so "13,11,0" gives hour 13, minute 11,
			// second 0. Fewer parts throw ArrayIndexOutOfBoundsException.
			this.singleTime.setHour(timeArray[0]);
			this.singleTime.setMinute(timeArray[1]);
			this.singleTime.setSecond(timeArray[2]);
		}

		if (detail.getTime1() != null && detail.getTime1().length() > 0) {
			this.internalTimeList.add(DWScheduleCastUtils.convertStringToInternalTime(detail.getTime1()));
		}
		if (detail.getTime2() != null && detail.getTime2().length() > 0) {
			this.internalTimeList.add(DWScheduleCastUtils.convertStringToInternalTime(detail.getTime2()));
		}
		if (detail.getTime3() != null && detail.getTime3().length() > 0) {
			this.internalTimeList.add(DWScheduleCastUtils.convertStringToInternalTime(detail.getTime3()));
		}

		// When weekOfMonth is set without week, nothing is added here.
		if (detail.getWeekOfMonth() != null && detail.getWeekOfMonth().length() > 0) {
			// MON,WEN 2,4
			if (detail.getWeek() != null && detail.getWeek().length() > 0) {
				// Builds the cross product with weekOfMonth as the outer loop. weekOfMonth "2,4"
				// and week "MON,WED" with month "*" give "? * MON#2", "? * WED#2", "? * MON#4" and
				// "? * WED#4".
				String[] weekOfMonthArray = detail.getWeekOfMonth().split(",");
				String[] week = detail.getWeek().split(",");

				for (int i = 0; i < weekOfMonthArray.length; i++) {
					for (int j = 0; j < week.length; j++) {
						this.expList.add(this.generateCronExpression("?", month, week[j] + "#" + weekOfMonthArray[i]));
					}
				}
			}
		} else {
			// MON,WEN , 傳了week代表用Day of Week
			if (detail.getWeek() != null && detail.getWeek().length() > 0) {
				// The whole week list goes into one expression, so "MON,WED" gives "? * MON,WED".
				this.expList.add(this.generateCronExpression("?", month, detail.getWeek()));
			}
		}

		if (detail.getDayOfMonth() != null && detail.getDayOfMonth().length() > 0) {
			// 有L要特殊處理,因為如果是 5,10,12,15,L這種格式 cron不會聽
			// 需要把L拆開另外放進expList
			if (detail.getDayOfMonth().contains("L")) {
				// For "5,10,L", removing ",L" leaves "5,10", so "5,10 * ?" and "L * ?" are both
				// added. A lone "L" splits into one element, so only "L * ?" is added.
				String dayOfMonth = detail.getDayOfMonth();
				String[] days = dayOfMonth.split(",");

				if (days.length > 1) {
					dayOfMonth = dayOfMonth.replace(",L", "").replace("L,", "");
					this.expList.add(this.generateCronExpression(dayOfMonth, month, "?"));
				}

				// L 單獨一條cron，日期只放L即可，不用擺其他的數值。
				this.expList.add(this.generateCronExpression("L", month, "?"));
			} else {
				this.expList.add(this.generateCronExpression(detail.getDayOfMonth(), month, "?"));
			}
		}

		// 沒有任何日期或週次條件時預設為每天
		if (this.expList.size() == 0) {
			this.expList.add(this.generateCronExpression("*", month, "?"));
		}

		this.detail = detail;
	}

	public List<ScheduleContactDO> getContactList() {
		return contactList;
	}

	public void setContactList(List<ScheduleContactDO> contactList) {
		this.contactList = contactList;
	}

	public List<String> getExpList() {
		return expList;
	}

	public void setExpList(List<String> expList) {
		this.expList = expList;
	}

	public SingleTime getSingleTime() {
		return singleTime;
	}

	public void setSingleTime(SingleTime singleTime) {
		this.singleTime = singleTime;
	}

	public List<InternalTime> getInternalTimeList() {
		return internalTimeList;
	}

	public void setInternalTimeList(List<InternalTime> internalTimeList) {
		this.internalTimeList = internalTimeList;
	}

	public String getRecentStatus() {
		return recentStatus;
	}

	public void setRecentStatus(String recentStatus) {
		this.recentStatus = recentStatus;
	}

	public Date getLastSuccessTime() {
		return lastSuccessTime;
	}

	public void setLastSuccessTime(Date lastSuccessTime) {
		this.lastSuccessTime = lastSuccessTime;
	}

	public Date getLastPeriodTime() {
		return lastPeriodTime;
	}

	public void setLastPeriodTime(Date lastPeriodTime) {
		this.lastPeriodTime = lastPeriodTime;
	}

	public Date getNextExecuteTime() {
		return nextExecuteTime;
	}

	public void setNextExecuteTime(Date nextExecuteTime) {
		this.nextExecuteTime = nextExecuteTime;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * sub method of the set detail method
	 * 
	 * @param item
	 * @return
	 */
	private String checkHasItem(String item) {
		// Returns "*" for null or empty input, so a missing month means every month.
		if (item != null && item.length() > 0) {
			return item;
		} else {
			return "*";
		}
	}

	/**
	 * Joins exactly three fields with single spaces in the order day-of-month, month, day-of-week.
	 */
	private String generateCronExpression(final String dayOfMonth, final String month, final String dayOfWeek) {
		return String.format("%1$s %2$s %3$s", dayOfMonth, month, dayOfWeek);
	}

	public String getExecJobUserId() {
		return execJobUserId;
	}

	public void setExecJobUserId(String execJobUserId) {
		this.execJobUserId = execJobUserId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public Long getTenantSid() {
		return tenantSid;
	}

	public void setTenantSid(Long tenantSid) {
		this.tenantSid = tenantSid;
	}

	public String getRrule() {
		return rrule;
	}

	public void setRrule(String rrule) {
		this.rrule = rrule;
	}

	/**
	 * @return the programCode
	 */
	public String getProgramCode() {
		return programCode;
	}

	/**
	 * @param programCode the programCode to set
	 */
	public void setProgramCode(String programCode) {
		this.programCode = programCode;
	}

	/**
	 * @return the customerField
	 */
	public String getCustomerField() {
		return customerField;
	}

	/**
	 * @param customerField the customerField to set
	 */
	public void setCustomerField(String customerField) {
		this.customerField = customerField;
	}





}
