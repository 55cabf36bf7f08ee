/*
 * Factor code, timestamp and value of one reading; FactorSummaryData extends it, and the
 * marker-paged grouped read returns it in lists per timestamp.
 */
package com.valdanix.platform.dsms.dto;

/**
 * One factor's value at one time slot.
 */
public class SummaryData {

	/**
	 * With isRaw set, the tests expect a raw code here.
	 */
	private String factorCode;

	/** Epoch milliseconds. */
	private Long datetime;

	private Double value;

	public String getFactorCode() {
		return factorCode;
	}

	public void setFactorCode(String factorCode) {
		this.factorCode = factorCode;
	}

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
