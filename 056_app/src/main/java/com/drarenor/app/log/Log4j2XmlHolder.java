/*
 * Holds one static log4j2 XML string that any caller can read or replace.
 */
package com.drarenor.app.log;

public class Log4j2XmlHolder {
    private static String xml;

    public static String getXml() {
        return xml;
    }

    public static void setXml(String xml){
        Log4j2XmlHolder.xml = xml;
    }
}
