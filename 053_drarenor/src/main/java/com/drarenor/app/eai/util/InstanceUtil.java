/*
 * Names the running instance for task and heartbeat records, preferring the name from
 * InetAddress's local host lookup over the HOSTNAME variable read first.
 */
package com.drarenor.app.eai.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InstanceUtil {

    public static String getInstanceName(){
        String instanceName = System.getenv("HOSTNAME");
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            instanceName = inetAddress.getHostName();
        } catch (UnknownHostException e) {
            //取不到主机名时沿用HOSTNAME环境变量
        }

        return instanceName;

    }
}
