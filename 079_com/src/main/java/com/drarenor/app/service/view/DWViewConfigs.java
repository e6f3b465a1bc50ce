package com.drarenor.app.service.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <strong>用来定义多个 Repeatable 的 ViewConfig。</strong><br/>
 * 实际使用 {@link DWViewConfig} 因为在方法上可以多次声明。但由于 Java 不能重复声明 annotation，因此衍生此 annotation，用以声明multi-value 型式的 {@link DWViewConfig}。
 *
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface DWViewConfigs {
  // Must be named value and typed DWViewConfig[] for @Repeatable; two or more DWViewConfig on one
  // method get stored here.
  DWViewConfig[] value();
}
