/*
 * Spring service returning order information that holds only a newly generated order id.
 */
package com.drarenor.testb.service.impl;

import com.drarenor.testb.service.OrderService;

import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class OrderServiceImpl implements OrderService {
    @Override
    public Map<String, Object> generateOrderInfo() {
        // Stripping hyphens from a random UUID yields a 32-character hex id.
        String orderId = UUID.randomUUID().toString().replace("-", "");
        // Map.of returns an immutable map.
        return Map.of(
                "orderId", orderId
        );
    }
}
