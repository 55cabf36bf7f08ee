/*
 * Timestamp and value without a factor code, for single-factor reads where the caller already
 * names the factor.
 */
package com.valdanix.platform.dsms.dto;

public class TimeValue {

    private Long datetime;

    private Double value;

    public Long getDatetime() {
        return datetime;
    }

    public void setDatetime(Long datetime) {
        this.datetime = datetime;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
