package org.quartz;

import org.quartz.impl.triggers.RecurrenceRuleTriggerImpl;
import org.quartz.spi.MutableTrigger;

/**
 * Schedule of a trigger that fires by a recurrence rule (RFC 5545 RRULE, see RecurrenceRuleUtils)
 * from the trigger's start time.
 */
public class RecurrenceRuleScheduleBuilder extends ScheduleBuilder<Trigger> {

	private final RecurrenceRuleUtils.RecurrenceRule recurrenceRule;

	/**
	 * A builder always holds a rule.
	 */
	protected RecurrenceRuleScheduleBuilder(RecurrenceRuleUtils.RecurrenceRule recurrenceRule) {
		if (recurrenceRule == null) {
			throw new IllegalArgumentException("recurrenceRule cannot be null");
		}
		this.recurrenceRule = recurrenceRule;
	}

	/**
	 * @throws IllegalArgumentException when the rule does not parse
	 */
	public static RecurrenceRuleScheduleBuilder recurrenceRuleSchedule(String recurrenceRuleExpression) {
		// Parsing happens here, so a bad expression fails when the schedule is built, not when the
		// trigger fires.
		return recurrenceRuleSchedule(RecurrenceRuleUtils.parseRecurrenceRuleExpression(recurrenceRuleExpression));
	}

	public static RecurrenceRuleScheduleBuilder recurrenceRuleSchedule(RecurrenceRuleUtils.RecurrenceRule recurrenceRule) {
		return new RecurrenceRuleScheduleBuilder(recurrenceRule);
	}

	@Override
	protected MutableTrigger build() {
		// Only the rule is set here. Quartz's TriggerBuilder then sets the key, the start time and
		// the other common fields.
		RecurrenceRuleTriggerImpl trigger = new RecurrenceRuleTriggerImpl();
		trigger.setRecurrenceRule(recurrenceRule);
		return trigger;
	}
}
