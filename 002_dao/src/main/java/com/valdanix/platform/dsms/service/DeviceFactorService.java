package com.valdanix.platform.dsms.service;

import java.util.Map;

/**
 * Implemented by the platform, which hands it to the DAO through its Spring context.
 */
public interface DeviceFactorService {

	/**
	 * A device's factor codes, each mapped to its raw code.
	 */
	Map<String, String> getCodeAndRawCodeMap(String deviceCode);
}
