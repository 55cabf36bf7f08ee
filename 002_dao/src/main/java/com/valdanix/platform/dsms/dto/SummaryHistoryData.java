/*
 * One marker-paged page of a single factor's time/value pairs; the paging state comes from
 * MarkerData.
 */
package com.valdanix.platform.dsms.dto;

import java.util.List;

public class SummaryHistoryData extends MarkerData {

	private List<SummaryTimeValue> data;

	public List<SummaryTimeValue> getData() {
		return data;
	}

	public void setData(List<SummaryTimeValue> data) {
		this.data = data;
	}
}
