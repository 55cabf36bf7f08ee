/*
 * One factor's value within a GroupData, which holds the shared timestamp; for isRaw reads the
 * tests expect a raw code here.
 */
package com.valdanix.platform.dss.dto;

public class CodeValue {

	private String factorCode;

	private Double value;

	public String getFactorCode() {
		return factorCode;
	}

	public void setFactorCode(String factorCode) {
		this.factorCode = factorCode;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}
}
