/*
 * One marker-paged page for a single factor: the time/value pairs, plus hasNext and marker
 * inherited from PageData.
 */
package com.valdanix.platform.dsms.dto;

import java.util.List;

public class SummaryHistoryData extends PageData {

    private List<TimeValue> data;

    public List<TimeValue> getData() {
        return data;
    }

    public void setData(List<TimeValue> data) {
        this.data = data;
    }
}
