/*
 * Supplies order information as a map keyed by field name.
 */
package com.drarenor.testb.service;

import java.util.Map;

public interface OrderService {
    Map<String,Object> generateOrderInfo();
}
