/*
 * Substitutes a DWSimpleTriggerImpl for Quartz's simple trigger by letting the parent build one,
 * then transferring its repeat interval, repeat count and misfire instruction.
 */
package com.drarenor.app.schedule.quartz;

import com.drarenor.app.schedule.quartz.triggers.DWSimpleTriggerImpl;

import org.quartz.SimpleScheduleBuilder;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.spi.MutableTrigger;

public class DWSimpleScheduleBuilder extends SimpleScheduleBuilder {

    @Override
    public MutableTrigger build() {

        SimpleTriggerImpl st = (SimpleTriggerImpl) super.build();

        DWSimpleTriggerImpl dwst = new DWSimpleTriggerImpl();

        dwst.setRepeatInterval(st.getRepeatInterval());
        dwst.setRepeatCount(st.getRepeatCount());
        dwst.setMisfireInstruction(st.getMisfireInstruction());

        return dwst;
    }


}
