/*
 * Holds one schedule's timing settings as a serializable bean of string, integer and date fields,
 * with a getter and setter for each. Most setters just store the value. setWeek, setByDay and
 * setByWeeklyday first check the string form and throw IllegalArgumentException with a fixed
 * message when it is rejected. setFrequency, setRepeatType and setRetryAfterMisfireSec take an
 * Object, so either a String or an Integer can be passed in.
 */
package com.drarenor.app.schedule.dataobject;

import com.drarenor.app.schedule.util.DWScheduleWording;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * 任务定时配置
 */
public class ScheduleTimeDO implements Serializable {
    /**
     * Fixed version ID for Java serialization; changing it makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = -1953891173750555790L;
    //任务ID
    private String scheduleId;
    //第几个月，多个用,隔开，1-12为1月至12月，0为星期天至星期六，能够同时表达两种则都算
    private String month;
    //第几个星期
    private String weekOfMonth;
    //星期，多个用,号隔开,1-7/sun,mon,tue,wed,thu,fri,sat
    private String week;
    //每个月的第几天，多个用,隔开
    private String dayOfMonth;
    //时间，格式：时:分:秒,时:分:秒 (设定具体时间点)
    private String assignTime;
    //每隔n时执行1次
    private String time;
    //不执行，时间,格式：时:分-时:分
    private String time1;
    //特定时点,时:分
    private String time2;
    //"间隔时点","0分","30分"
    private String time3;
    //节假日 0-补班/工作日,1-放假/法定节假日,5-周末/双休日
    private String holiday;
    //是否允许并行跑多笔
    private String isAllowConcurrent;

    //0:执行任务不限制日期,1执行任务限制日期
    private String dayRadio;
    //0:执行任务不限制月份,1执行任务限制月份
    private String monthRadio;
    //0:执行任务不限制时间,1执行任务限制时间
    private String timeRadio;
    //0:执行任务不限制星期,1执行任务限制星期
    private String weekRadio;
    //频率(次数)
    private Integer frequency;
    //重复次数（0:一直执行，-1：执行一次，-2：两次）
    private Integer repeatCount;
    //重复类型（0:秒，1：分钟，2：小时，3：天，4：周，5：月，6：年）
    private Integer repeatType;
    //开始日期
    private Date startTime;
    //重复终止日期
    private Date endTime;
    /**
     * 计划执行的BTIAdmin用户ID
     */
    private String execJobUserId;

    /**
     * 分
     */
    private Integer minutely;
    /**
     * 时
     */
    private Integer hourly;
    /**
     * 天
     */
    private Integer daily;
    /**
     * 周
     */
    private Integer weekly;
    /**
     * 指定哪几天执行
     */
    private String byDay;
    /**
     * 月
     */
    private Integer monthly;
    /**
     * 每月的第几天
     */
    private String byMonthday;
    /**
     * 每周的星期和第几个星期，如1MO 第一个星期一
     */
    private String byWeeklyday;

    /**
     * 排除日期
     */
    private String excludeDate;
    /**
     * 排除时间
     */
    private String excludeTime;

    /**
     * 错过触发后多久重试(单位秒)
     */
    private Integer retryAfterMisfireSec;

    /**
     * 是否重试 (Y/N)
     */
    private String isRetry;

    /**
     * 租戶編號
     */
    private Long tenantSid;

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setWeekOfMonth(String weekOfMonth) {
        this.weekOfMonth = weekOfMonth;
    }

    /**
     * Validates before storing, so a rejected value leaves the previous week unchanged. Null or
     * empty skips every check and is stored as given.
     */
    public void setWeek(String week) {
        try {
            if (!StringUtils.isEmpty(week)) {
                // The whole string must be single digits joined by commas, or three-letter
                // uppercase tokens joined by commas, never a mix: '1,2' and 'MON,WED' match, while
                // '1,MON', 'mon' and '10' do not.
                String reg = "^(\\d[,])*(\\d)$|^([A-Z]{3}[,])*([A-Z]{3})$";
                Pattern p = Pattern.compile(reg);
                Matcher m = p.matcher(week);
                if (m.matches() == false) {
                    throw new IllegalArgumentException();
                }
                // Each token is also passed to WEEK_DAY_TYPE2.getDay and the result is discarded;
                // only an IllegalArgumentException it raises matters here.
                for (String dayOfWeek : week.split(",")) {
                    DWScheduleWording.WEEK_DAY_TYPE2.getDay(dayOfWeek);
                }
            }
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException from the pattern check or the token lookup is replaced
            // by this one, so callers see the same message whatever the cause, and the original
            // exception is not kept as cause.
            throw new IllegalArgumentException
                    (String.format("format of day_of_week is wrong, it should be like '1,2' or 'MON,WED'"));
        }
        // Reached only when validation passed or the input was null or empty.
        this.week = week;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setAssignTime(String assignTime) {
        this.assignTime = assignTime;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTime1(String time1) {
        this.time1 = time1;
    }

    public void setTime2(String time2) {
        this.time2 = time2;
    }

    public void setTime3(String time3) {
        this.time3 = time3;
    }

    public void setHoliday(String holiday) {
        this.holiday = holiday;
    }

    public String getScheduleId() {
        return this.scheduleId;
    }

    public String getMonth() {
        return this.month;
    }

    public String getWeekOfMonth() {
        return this.weekOfMonth;
    }

    public String getWeek() {
        return this.week;
    }

    public String getDayOfMonth() {
        return this.dayOfMonth;
    }

    public String getAssignTime() {
        return this.assignTime;
    }

    public String getTime() {
        return this.time;
    }

    public String getTime1() {
        return this.time1;
    }

    public String getTime2() {
        return this.time2;
    }

    public String getTime3() {
        return this.time3;
    }

    public String getHoliday() {
        return this.holiday;
    }


    public String getIsAllowConcurrent() {
        return isAllowConcurrent;
    }

    public void setIsAllowConcurrent(String isAllowConcurrent) {
        this.isAllowConcurrent = isAllowConcurrent;
    }

    public String getDayRadio() {
        return dayRadio;
    }

    public void setDayRadio(String dayRadio) {
        this.dayRadio = dayRadio;
    }

    public String getMonthRadio() {
        return monthRadio;
    }

    public void setMonthRadio(String monthRadio) {
        this.monthRadio = monthRadio;
    }

    public String getTimeRadio() {
        return timeRadio;
    }

    public void setTimeRadio(String timeRadio) {
        this.timeRadio = timeRadio;
    }

    public String getWeekRadio() {
        return weekRadio;
    }

    public void setWeekRadio(String weekRadio) {
        this.weekRadio = weekRadio;
    }

    public Integer getFrequency() {
        return frequency;
    }

    /**
     * Accepts a String, parsed with Integer.valueOf, or an Integer; null stores null. Another type
     * such as Long fails the cast with ClassCastException, and a non-numeric string such as '3x'
     * throws NumberFormatException, which is not caught here.
     */
    public void setFrequency(Object frequency) {
        if (frequency instanceof String) {
            this.frequency = Integer.valueOf((String) frequency);
        } else {
            this.frequency = (Integer) frequency;
        }

    }

    public Integer getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(Integer repeatCount) {
        this.repeatCount = repeatCount;
    }

    public Integer getRepeatType() {
        return repeatType;
    }

    /**
     * Same String-or-Integer conversion as setFrequency: '3' stores 3, which the repeatType field
     * comment reads as days.
     */
    public void setRepeatType(Object repeatType) {
        if (repeatType instanceof String) {
            this.repeatType = Integer.valueOf((String) repeatType);
        } else {
            this.repeatType = (Integer) repeatType;
        }
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getExecJobUserId() {
        return execJobUserId;
    }

    public void setExecJobUserId(String execJobUserId) {
        this.execJobUserId = execJobUserId;
    }

    public Integer getMinutely() {
        return minutely;
    }

    public void setMinutely(Integer minutely) {
        this.minutely = minutely;
    }

    public Integer getHourly() {
        return hourly;
    }

    public void setHourly(Integer hourly) {
        this.hourly = hourly;
    }

    public Integer getDaily() {
        return daily;
    }

    public void setDaily(Integer daily) {
        this.daily = daily;
    }

    public Integer getWeekly() {
        return weekly;
    }

    public void setWeekly(Integer weekly) {
        this.weekly = weekly;
    }

    public String getByDay() {
        return byDay;
    }

    /**
     * Each comma-separated token, untrimmed, must be accepted by WEEK_DAY_TYPE1.valueOf, with no
     * pattern check first. On rejection the new exception lists WEEK_DAY_TYPE1.values() and the
     * field keeps its previous value; null or empty is stored without checks.
     */
    public void setByDay(String byDay) {
        try {
            if (!StringUtils.isEmpty(byDay)) {
                for (String byday : byDay.split(",")) {
                    DWScheduleWording.WEEK_DAY_TYPE1.valueOf(byday);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException
                    (String.format("value of byday is not in %s",
                            Arrays.asList(DWScheduleWording.WEEK_DAY_TYPE1.values())));
        }
        this.byDay = byDay;
    }

    public Integer getMonthly() {
        return monthly;
    }

    public void setMonthly(Integer monthly) {
        this.monthly = monthly;
    }

    public String getByMonthday() {
        return byMonthday;
    }

    public void setByMonthday(String byMonthday) {
        this.byMonthday = byMonthday;
    }


    public String getByWeeklyday() {
        return byWeeklyday;
    }

    public void setByWeeklyday(String byWeeklyday) {
        try {
            if (!StringUtils.isEmpty(byWeeklyday)) {
                // Each item is one digit followed by two uppercase letters, joined by commas;
                // '{2}+' is possessive and still means exactly two letters. '1MO,2WE' matches,
                // while '1MON' and '12MO' do not.
                String reg = "^(\\d[A-Z]{2}[,])*(\\d[A-Z]{2}+)$";
                Pattern p = Pattern.compile(reg);
                Matcher m = p.matcher(byWeeklyday);
                if (m.matches() == false) {
                    throw new IllegalArgumentException();
                }
                for (String dayOfWeek : byWeeklyday.split(",")) {
                    // substring(1) drops the leading digit, so '2WE' is checked as 'WE' against
                    // WEEK_DAY_TYPE1.valueOf.
                    DWScheduleWording.WEEK_DAY_TYPE1.valueOf(dayOfWeek.substring(1));
                }
                // Assigned only inside the non-empty branch, so null or empty leaves the field
                // unchanged, unlike setWeek and setByDay, which store it.
                this.byWeeklyday = byWeeklyday;
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException
                    (String.format("format of by_weekly_day is wrong, it should be like '1MO,2WE'"));
        }
    }

    public Long getTenantSid() {
        return tenantSid;
    }

    public void setTenantSid(Long tenantSid) {
        this.tenantSid = tenantSid;
    }

    public String getExcludeDate() {
        return excludeDate;
    }

    public void setExcludeDate(String excludeDate) {
        this.excludeDate = excludeDate;
    }

    public String getExcludeTime() {
        return excludeTime;
    }

    public void setExcludeTime(String excludeTime) {
        this.excludeTime = excludeTime;
    }

    public Integer getRetryAfterMisfireSec() {
        return retryAfterMisfireSec;
    }

    /**
     * Same conversion as setFrequency; a value of '60' stores 60 seconds.
     */
    public void setRetryAfterMisfireSec(Object retryAfterMisfireSec) {
        if (retryAfterMisfireSec instanceof String) {
            this.retryAfterMisfireSec = Integer.valueOf((String) retryAfterMisfireSec);
        } else {
            this.retryAfterMisfireSec = (Integer) retryAfterMisfireSec;
        }
    }

    public String getIsRetry() {
        return isRetry;
    }

    public void setIsRetry(String isRetry) {
        this.isRetry = isRetry;
    }
}
