/*
 * Stores recurrence-rule triggers in Quartz's simple-properties table under the type discriminator
 * R_RULE. The times-triggered count goes to the first int column and the rule expression to the
 * first string column. On load, the rule string is parsed back into a schedule builder, and the
 * count is returned as the timesTriggered state property.
 */
package com.drarenor.app.schedule.quartz.delegate;

import org.quartz.RecurrenceRuleScheduleBuilder;
import org.quartz.RecurrenceRuleUtils;
import org.quartz.ScheduleBuilder;
import org.quartz.impl.jdbcjobstore.SimplePropertiesTriggerPersistenceDelegateSupport;
import org.quartz.impl.jdbcjobstore.SimplePropertiesTriggerProperties;
import org.quartz.impl.jdbcjobstore.TriggerPersistenceDelegate;
import org.quartz.impl.triggers.RecurrenceRuleTriggerImpl;
import org.quartz.spi.OperableTrigger;

public class RecurrenceRulePersistenceDelegate extends SimplePropertiesTriggerPersistenceDelegateSupport {

    @Override
    public boolean canHandleTriggerType(OperableTrigger trigger) {
        // Declining triggers with additional properties lets another registered delegate store
        // them instead.
        return (trigger instanceof RecurrenceRuleTriggerImpl)
                && !((RecurrenceRuleTriggerImpl) trigger).hasAdditionalProperties(); // Only handle recurrence rule triggers without additional properties
    }

    @Override
    public String getHandledTriggerTypeDiscriminator() {
        // Quartz stores this value with each trigger and uses it to pick this delegate when
        // reading the trigger back, so changing it strands rows already saved.
        return "R_RULE";
    }

    @Override
    protected SimplePropertiesTriggerProperties getTriggerProperties(OperableTrigger trigger) {
        RecurrenceRuleTriggerImpl rruleTrig = (RecurrenceRuleTriggerImpl) trigger;
        SimplePropertiesTriggerProperties props = new SimplePropertiesTriggerProperties();
        props.setInt1(rruleTrig.getTimesTriggered());
        props.setString1(rruleTrig.getRecurrenceRuleExpression());
        return props;
    }

    @Override
    protected TriggerPersistenceDelegate.TriggerPropertyBundle getTriggerPropertyBundle(
            SimplePropertiesTriggerProperties properties) {
        // Start, end and other base fields come back from the main triggers table, so only the
        // rule and the count pass through here.
        ScheduleBuilder<?> sb = RecurrenceRuleScheduleBuilder.recurrenceRuleSchedule(RecurrenceRuleUtils.parseRecurrenceRuleExpression(properties.getString1()));
        int timesTriggered = properties.getInt1();
        String[] statePropertyNames = new String[] { "timesTriggered" };
        Object[] statePropertyValues = new Object[] {timesTriggered};

        return new TriggerPersistenceDelegate.TriggerPropertyBundle(sb, statePropertyNames, statePropertyValues);
    }
}
