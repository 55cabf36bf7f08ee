/*
 * Adds to the inherited factor code, timestamp and value the owning device and three slot
 * aggregates, making the full row that save writes and findSummaryData returns; all fields are
 * boxed, so unset ones read as null.
 */
package com.valdanix.platform.dsms.dto;

/**
 * A factor's summary for one time slot of one device.
 */
public class FactorSummaryData extends SummaryData {

    private String deviceCode;

    private String deviceType;

    private Double max;

    private Double min;

    /**
     * MongoSummaryDaoExample.row fixes this at 60 for every row it builds.
     */
    private Integer count;

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
