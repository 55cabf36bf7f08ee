/*
 * Declares the summary store contract: save with a separate interval, single-factor reads
 * returning SummaryTimeValue, marker-paged reads, and a numbered-page grouped read. The grouped
 * reads take isRaw, which MongoSummaryDaoTest expects to swap each factor code for its raw code
 * from DeviceFactorService.
 */
package com.valdanix.platform.dsms.dao;

import com.valdanix.platform.dsms.dto.FactorSummaryData;
import com.valdanix.platform.dsms.dto.SummaryGroupData;
import com.valdanix.platform.dsms.dto.SummaryGroupPageData;
import com.valdanix.platform.dsms.dto.SummaryHistoryData;
import com.valdanix.platform.dsms.dto.SummaryTimeValue;

import java.util.List;

/**
 * Stores and reads factor summaries, one row per device, factor and time slot.
 */
public interface SummaryRepository {

	void save(FactorSummaryData factorSummaryData, Integer timeInterval);

	SummaryTimeValue findLatestData(String deviceCode, String deviceType, String factorCode, Integer timeInterval);

	SummaryTimeValue findFirstData(String deviceCode, String deviceType, String factorCode, Integer timeInterval);

	List<SummaryTimeValue> findHistoryData(String deviceCode, String deviceType, String factorCode, Integer timeInterval, Long startTime, Long endTime);

	SummaryHistoryData findHistoryData(String deviceCode, String deviceType, String factorCode, Integer timeInterval, Long startTime, Long endTime, String marker, Integer limit);

	SummaryGroupData findHistoryData(String deviceCode, String deviceType, List<String> factorCodes, Integer timeInterval, Long startTime, Long endTime, String marker, Integer limit, Boolean isRaw);

	/**
	 * Pages by number from 1 instead of by marker; with limit 2 over three timestamps, page 2
	 * holds only the oldest.
	 */
	SummaryGroupPageData findHistoryPageData(String deviceCode, String deviceType, List<String> factorCodes, Integer timeInterval, Long startTime, Long endTime, Integer pageNum, Integer limit, Boolean isRaw);

	/**
	 * The tests expect these rows oldest first, unlike the history reads.
	 */
	List<FactorSummaryData> findSummaryData(String deviceCode, String deviceType, String factorCode, Integer timeInterval, Long startTime, Long endTime);
}
