/*
 * Factory methods that build the two nacos client types from a server address. Each returns null
 * and logs the error when construction throws.
 */
package com.drarenor.app.registry.utils;

import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingMaintainService;
import com.alibaba.nacos.api.naming.NamingService;
import com.drarenor.app.registry.DWNacosNamingMaintainService;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Description 创建 nacos naming client
 */
public class NamingServiceUtils {

    private static Log log = LogFactory.getLog(NamingServiceUtils.class);

    private NamingServiceUtils() {
        throw new IllegalStateException("Utility class");
    }


    //create naming service 返回 NamingMaintainService instance
    public static NamingMaintainService createNamingMaintainService(String serverAddress) {
        Properties properties = new Properties();
        // "serverAddr" is the property key the nacos client reads for the server list.
        properties.put("serverAddr", serverAddress);
        try {
            return new DWNacosNamingMaintainService(properties);
        } catch (Exception e) {
            log.error("Create NamingMaintainService Failed...", e);
            return null;
        }
    }


    //create naming service 返回 NamingService instance
    public static NamingService createNamingService(String serverAddress) {
        Properties properties = new Properties();
        properties.put("serverAddr", serverAddress);
        try {
            // Uses the nacos NamingFactory with the same single-property configuration as the
            // maintain service.
            return NamingFactory.createNamingService(properties);
        } catch (Exception e) {
            log.error("Create NamingService Failed...", e);
            return null;
        }
    }
}
