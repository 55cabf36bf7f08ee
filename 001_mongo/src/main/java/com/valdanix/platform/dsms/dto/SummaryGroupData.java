package com.valdanix.platform.dsms.dto;

import java.util.List;

/**
 * Several factors' values, one inner list per timestamp.
 */
public class SummaryGroupData extends PageData {

    private List<List<SummaryData>> data;

    public List<List<SummaryData>> getData() {
        return data;
    }

    public void setData(List<List<SummaryData>> data) {
        this.data = data;
    }
}
