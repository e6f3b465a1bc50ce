package com.drarenor.app.service.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用来定义数据视图的配置
 *
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
@Repeatable(DWViewConfigs.class)
public @interface DWViewConfig {

  /**
   * 需检查的数据视图配置名称
   *
   * @return 数据视图配置名称
   */
  String name();

  /**
   * 需明确检查的字段名
   *
   * @return 数据视图的字段名
   */
  String[] include() default {};

  /**
   * 需明确排除的字段名
   *
   * @return 需排除的字段名
   */
  String[] exclude() default {};

}
