/*
 * Registers the number processor bean only if "dap.json.number-processor-name" holds
 * non-whitespace text. Without it, no processor bean is created.
 */
package com.drarenor.app.autoconfigure.condition;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 是否啟用 Number Processor
 *
 */
public class DWGsonNumberProcessorEnableCondition implements Condition {
    /**
     * The "" default means the property is never null here. A whitespace-only value such as "   "
     * returns false, so the bean is skipped.
     */
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {

        // 取得配置
        String numberProcessorName = context.getEnvironment().getProperty("dap.json.number-processor-name", "");

        // 不為空字串時，啟用
        return StringUtils.isNotBlank(numberProcessorName.trim());
    }
}
