package com.valdanix.platform.dsms.dto;

import com.valdanix.platform.dss.dto.GroupData;

import java.util.List;

/**
 * One numbered page of several factors' values grouped by timestamp.
 */
public class SummaryGroupPageData {

	/** The number of timestamps in the whole range. */
	private Long count;

	private List<GroupData> data;

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public List<GroupData> getData() {
		return data;
	}

	public void setData(List<GroupData> data) {
		this.data = data;
	}
}
