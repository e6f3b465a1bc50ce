/*
 * A Quartz trigger whose fire times come from RecurrenceRuleUtils, evaluated in the JVM's default
 * time zone at each call and cut off at the trigger's end time. Quartz calls computeFirstFireTime
 * once. After each firing, triggered moves nextFireTime to previousFireTime and finds the next
 * one. updateAfterMisfire and updateWithNewCalendar recompute nextFireTime. Every calendar-aware
 * step goes through next, which skips fire times the calendar excludes.
 */
package org.quartz.impl.triggers;

import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import org.quartz.Calendar;
import org.quartz.RecurrenceRuleScheduleBuilder;
import org.quartz.RecurrenceRuleUtils;
import org.quartz.ScheduleBuilder;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * A trigger that fires at the occurrences of a recurrence rule (RFC 5545 RRULE) counted from its
 * start time, in the JVM's time zone, until the rule or the trigger's end time ends. A misfire
 * (smart policy) fires once now and goes on with the rule.
 */
public class RecurrenceRuleTriggerImpl extends AbstractTrigger<Trigger> {

	private static final long serialVersionUID = 1L;

	/**
	 * Values 1 and 2 follow Quartz's -1 (ignore misfire policy) and 0 (smart policy), which
	 * together form the range validateMisfireInstruction accepts.
	 */
	public static final int MISFIRE_INSTRUCTION_FIRE_ONCE_NOW = 1;

	public static final int MISFIRE_INSTRUCTION_DO_NOTHING = 2;

	private RecurrenceRuleUtils.RecurrenceRule recurrenceRule;

	private Date startTime;

	private Date endTime;

	private Date nextFireTime;

	private Date previousFireTime;

	private int timesTriggered;

	public String getRecurrenceRuleExpression() {
		return recurrenceRule == null ? null : recurrenceRule.getExpression();
	}

	public void setRecurrenceRule(RecurrenceRuleUtils.RecurrenceRule recurrenceRule) {
		this.recurrenceRule = recurrenceRule;
	}

	public int getTimesTriggered() {
		return timesTriggered;
	}

	public void setTimesTriggered(int timesTriggered) {
		this.timesTriggered = timesTriggered;
	}

	/**
	 * Stored by RecurrenceRulePersistenceDelegate, which keeps no other property.
	 */
	public boolean hasAdditionalProperties() {
		return false;
	}

	private ZoneId zone() {
		// Read on every call, so changing the JVM's default zone changes later fire times.
		return TimeZone.getDefault().toZoneId();
	}

	@Override
	public Date getStartTime() {
		return startTime;
	}

	@Override
	public void setStartTime(Date startTime) {
		if (startTime == null) {
			throw new IllegalArgumentException("Start time cannot be null");
		}
		// The start and end order is checked in both setters, so whichever time is set second is
		// validated.
		if (endTime != null && endTime.before(startTime)) {
			throw new IllegalArgumentException("End time cannot be before start time");
		}
		this.startTime = startTime;
	}

	@Override
	public Date getEndTime() {
		return endTime;
	}

	@Override
	public void setEndTime(Date endTime) {
		if (endTime != null && startTime != null && endTime.before(startTime)) {
			throw new IllegalArgumentException("End time cannot be before start time");
		}
		this.endTime = endTime;
	}

	@Override
	public Date getNextFireTime() {
		return nextFireTime;
	}

	@Override
	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	@Override
	public Date getPreviousFireTime() {
		return previousFireTime;
	}

	@Override
	public void setPreviousFireTime(Date previousFireTime) {
		this.previousFireTime = previousFireTime;
	}

	@Override
	public Date getFireTimeAfter(Date afterTime) {
		// A null afterTime means now, and a fire time later than the end time counts as none.
		Date fireTime = RecurrenceRuleUtils.getFireTimeAfter(recurrenceRule, startTime, afterTime == null ? new Date() : afterTime, zone());
		return fireTime == null || endTime != null && fireTime.after(endTime) ? null : fireTime;
	}

	@Override
	public Date getFinalFireTime() {
		Date finalFireTime = RecurrenceRuleUtils.getFinalFireTime(recurrenceRule, startTime, zone());
		if (finalFireTime == null || endTime != null && finalFireTime.after(endTime)) {
			// Without an end time, this returns the COUNT-based last time, or null when there is
			// no COUNT. With an end time, when there is no COUNT or its last occurrence falls
			// later, the last fire time not after the end time is found by walking from the start.
			return endTime == null ? finalFireTime : getFireTimeBefore(endTime);
		}
		return finalFireTime;
	}

	private Date getFireTimeBefore(Date time) {
		Date last = null;
		for (Date next = getFireTimeAfter(new Date(startTime.getTime() - 1)); next != null && !next.after(time); next = getFireTimeAfter(next)) {
			last = next;
		}
		return last;
	}

	@Override
	public boolean mayFireAgain() {
		// Only the cached next fire time decides, so it must first be set by computeFirstFireTime
		// or triggered.
		return getNextFireTime() != null;
	}

	@Override
	protected boolean validateMisfireInstruction(int misfireInstruction) {
		return misfireInstruction >= MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY && misfireInstruction <= MISFIRE_INSTRUCTION_DO_NOTHING;
	}

	@Override
	public void validate() throws SchedulerException {
		super.validate();
		if (recurrenceRule == null) {
			throw new SchedulerException("Recurrence rule trigger without a rule.");
		}
	}

	@Override
	public Date computeFirstFireTime(Calendar calendar) {
		// Searches from one millisecond before the start, so a start that is itself an occurrence
		// fires.
		nextFireTime = next(new Date(startTime.getTime() - 1), calendar);
		return nextFireTime;
	}

	@Override
	public void triggered(Calendar calendar) {
		timesTriggered++;
		previousFireTime = nextFireTime;
		// Advances from the fire time just used rather than from now.
		nextFireTime = next(nextFireTime, calendar);
	}

	@Override
	public void updateAfterMisfire(Calendar calendar) {
		int instruction = getMisfireInstruction();
		if (instruction == MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY) {
			return;
		}
		if (instruction == MISFIRE_INSTRUCTION_DO_NOTHING) {
			// DO_NOTHING skips to the first calendar-allowed time after now; the smart policy and
			// FIRE_ONCE_NOW fire now without consulting the calendar.
			setNextFireTime(next(new Date(), calendar));
		} else {
			setNextFireTime(new Date());
		}
	}

	@Override
	public void updateWithNewCalendar(Calendar calendar, long misfireThreshold) {
		nextFireTime = next(previousFireTime == null ? new Date(startTime.getTime() - 1) : previousFireTime, calendar);
		// With a threshold of 60000 ms, a recomputed time more than a minute in the past is
		// replaced by the next allowed time after now.
		if (nextFireTime != null && nextFireTime.getTime() < System.currentTimeMillis() - misfireThreshold) {
			nextFireTime = next(new Date(), calendar);
		}
	}

	/**
	 * The next fire time after the given time that the calendar, if any, includes.
	 */
	private Date next(Date after, Calendar calendar) {
		Date fireTime = getFireTimeAfter(after);
		// Each excluded time is stepped past in turn, so the loop ends at the first included time
		// or when the rule runs out.
		while (fireTime != null && calendar != null && !calendar.isTimeIncluded(fireTime.getTime())) {
			fireTime = getFireTimeAfter(fireTime);
		}
		return fireTime;
	}

	@Override
	public ScheduleBuilder<Trigger> getScheduleBuilder() {
		// Rebuilds a schedule from the same rule object, so a trigger built from it shares that
		// rule.
		return RecurrenceRuleScheduleBuilder.recurrenceRuleSchedule(recurrenceRule);
	}
}
