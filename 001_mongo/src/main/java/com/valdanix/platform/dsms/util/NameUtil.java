package com.valdanix.platform.dsms.util;

public class NameUtil {

    /**
     * The collection that holds the summaries of one device type at one time interval.
     */
    public static String getCollectionName(String deviceType, Integer timeInterval) {

        return deviceType + "_" + timeInterval;
    }
}
