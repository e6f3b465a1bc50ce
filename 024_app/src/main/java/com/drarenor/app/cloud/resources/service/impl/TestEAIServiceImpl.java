/*
 * Test endpoint that returns an empty DWEAIResult, or, when the message body has an 'ex1' key,
 * first runs a recursive helper that throws from inside a stream lambda.
 */
package com.drarenor.app.cloud.resources.service.impl;

import com.drarenor.app.cloud.resources.service.ITestEAIService;
import com.drarenor.app.service.DWEAIResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TestEAIServiceImpl implements ITestEAIService {

  @Override
  public Object test(Map<String, Object> messageBody) {
    if (messageBody != null && messageBody.containsKey("ex1")) {
      testThrowExInRecursiveLambda(0);
    }

    return new DWEAIResult();

  }

  /**
   * Recurses until num reaches 5. The innermost call then maps the null element, which passes the
   * filter because equalsIgnoreCase(null) is false, and calling toUpperCase on it throws
   * NullPointerException.
   */
  private List<String> testThrowExInRecursiveLambda(int num) {
    if (num < 5) {
      num++;
      testThrowExInRecursiveLambda(num);
    }

    final List<String> list = new ArrayList<>();
    list.add("a");
    list.add(null);
    List<String> upperCaseResult = list.stream()
        .filter(i -> !"xa".equalsIgnoreCase(i))
        .map(i -> i.toUpperCase())
        .collect(Collectors.toList());

    return upperCaseResult;
  }


}
