/*
 * Both fields are set once in the constructor, with no setters, but the list is kept as passed, so
 * later changes to it show through getValues.
 */
package com.valdanix.platform.dss.dto;

import java.util.List;

/**
 * The factors' values at one timestamp.
 */
public class GroupData {

	private Long datetime;

	private List<CodeValue> values;

	public GroupData(Long datetime, List<CodeValue> values) {
		this.datetime = datetime;
		this.values = values;
	}

	public Long getDatetime() {
		return datetime;
	}

	public List<CodeValue> getValues() {
		return values;
	}
}
