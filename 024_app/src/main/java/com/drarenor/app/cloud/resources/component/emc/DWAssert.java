package com.drarenor.app.cloud.resources.component.emc;

import java.util.Collection;
import java.util.Map;

import org.springframework.lang.Nullable;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 断言类
 *
 */
public final class DWAssert {

  private DWAssert() {
  }

  /**
   * 断言字符串是否为空并且是否有效内容, 不存在则抛出异常
   * @param  text 使用断言检查的文本
   * @param  filedName 字段名字
   */
  public static void hasText(String text, String filedName) {
    // Whitespace-only text fails too, since hasText needs at least one non-whitespace character.
    if (!StringUtils.hasText(text)) {
      throw new IllegalArgumentException(String.format("%s must not be null or empty", filedName));
    }
  }
  
  /**
   * 使用断言检查对象是否为{@code null}.
   * @param obj 使用断言检查的对象
   * @param  filedName 字段名字
   */
  public static void notNull(Object obj, String filedName) {
    if (obj == null) {
      throw new IllegalArgumentException(String.format("%s must not be null", filedName));
    }
  }

  /**
   * 使用断言检查集合是否为空
   * @param collection 使用断言检查的集合
   * @param  filedName 字段名字
   */
  public static void notEmpty(@Nullable Collection<?> collection, String filedName) {
    // Null and empty both fail with the same message.
    if (CollectionUtils.isEmpty(collection)) {
      throw new IllegalArgumentException(String.format("%s must not be null or empty", filedName));
    }
  }

  /**
   * 使用断言检查Map集合是否为空
   * @param map 使用断言检查的map集合
   * @param  filedName 字段名字
   */
  public static void notEmpty(@Nullable Map<?, ?> map, String filedName) {
    if (CollectionUtils.isEmpty(map)) {
      throw new IllegalArgumentException(String.format("%s must not be null or empty", filedName));
    }
  }
  
}
