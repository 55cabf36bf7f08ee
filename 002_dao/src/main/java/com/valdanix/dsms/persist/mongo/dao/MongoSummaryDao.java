/*
 * Stores and reads per-device, per-factor summary records in MongoDB, with one collection per
 * device type and time interval. save upserts one record per device code, factor code and
 * datetime. The read methods build aggregation pipelines that match on device and factor codes,
 * then project, sort and page the results. The paged methods treat the marker as a page number and
 * fetch one extra item so initPageData can tell whether another page exists. The grouped variants
 * first collect distinct datetimes, then load the values at those times, and optionally swap
 * factor codes for raw codes from DeviceFactorService. Each public method returns an empty or null
 * result, without querying, when the device type is null.
 */
package com.valdanix.dsms.persist.mongo.dao;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.valdanix.dsms.persist.mongo.model.SummaryDataModel;
import com.valdanix.platform.dsms.dao.SummaryRepository;
import com.valdanix.platform.dsms.dto.FactorSummaryData;
import com.valdanix.platform.dsms.dto.MarkerData;
import com.valdanix.platform.dsms.dto.SummaryData;
import com.valdanix.platform.dsms.dto.SummaryGroupData;
import com.valdanix.platform.dsms.dto.SummaryGroupPageData;
import com.valdanix.platform.dsms.dto.SummaryHistoryData;
import com.valdanix.platform.dsms.dto.SummaryTimeValue;
import com.valdanix.platform.dsms.service.DeviceFactorService;
import com.valdanix.platform.dsms.util.NameUtil;
import com.valdanix.platform.dss.dto.CodeValue;
import com.valdanix.platform.dss.dto.GroupData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class MongoSummaryDao implements SummaryRepository {
	
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private DeviceFactorService deviceFactorService;
	
	@Override
	public void save(FactorSummaryData factorSummaryData, Integer timeInterval) {
		// The device type selects the target collection, so without it there is nowhere to write
		// and the record is silently skipped.
		if(factorSummaryData.getDeviceType() == null){
			return;
		}
		SummaryDataModel fsd = new SummaryDataModel(factorSummaryData);
		// Set on every save, and the upsert overwrites it each time, so it holds the time of the
		// last write rather than the first insert.
		fsd.setCreateTime(System.currentTimeMillis());
		// Device, factor and datetime form the record key: saving the same slot again updates that
		// document instead of adding a second one.
		Query query = new Query(Criteria.where("deviceCode").is(factorSummaryData.getDeviceCode())
				.and("factorCode").is(factorSummaryData.getFactorCode())
				.and("datetime").is(factorSummaryData.getDatetime()));
		Update update = new Update();
		update.set("value", fsd.getValue());
		update.set("deviceType", fsd.getDeviceType());
		update.set("max", fsd.getMax());
		update.set("min", fsd.getMin());
		update.set("count", fsd.getCount());
		update.set("createTime", fsd.getCreateTime());
		// Stores the model class name in _class, the type-hint field Spring Data MongoDB uses when
		// mapping documents.
		update.set("_class", fsd.getClass().getName());
		mongoTemplate.upsert(query, update, getCollectionName(factorSummaryData.getDeviceType(), timeInterval));
	}

	@Override
	public SummaryTimeValue findLatestData(String deviceCode, String deviceType, String factorCode, Integer timeInterval) {
		if(deviceType == null){
			return null;
		}
		// Sorting newest first and keeping one record yields the latest value;
		// getUniqueMappedResult gives null when nothing matches.
		Aggregation aggregation = Aggregation.newAggregation(SummaryTimeValue.class,
				Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").is(factorCode)),
				Aggregation.project("datetime", "value"),
				Aggregation.sort(Sort.Direction.DESC, "datetime"),
				Aggregation.limit(1)
		);
		AggregationResults<SummaryTimeValue> result = mongoTemplate.aggregate(aggregation, getCollectionName(deviceType, timeInterval), SummaryTimeValue.class);  
		return result.getUniqueMappedResult();
	}

	@Override
	public SummaryTimeValue findFirstData(String deviceCode, String deviceType, String factorCode, Integer timeInterval) {
		if(deviceType == null){
			return null;
		}
		// Same pipeline as findLatestData but ascending, so the single kept record is the oldest.
		Aggregation aggregation = Aggregation.newAggregation(SummaryTimeValue.class,
				Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").is(factorCode)),
				Aggregation.project("datetime", "value"),
				Aggregation.sort(Sort.Direction.ASC, "datetime"),
				Aggregation.limit(1)
		);
		AggregationResults<SummaryTimeValue> result = mongoTemplate.aggregate(aggregation, getCollectionName(deviceType, timeInterval), SummaryTimeValue.class);  
		return result.getUniqueMappedResult();
	}

	@Override
	public List<SummaryTimeValue> findHistoryData(String deviceCode, String deviceType, String factorCode, Integer timeInterval, Long startTime, Long endTime) {
		if(deviceType == null){
			return new ArrayList<>();
		}
		// The time range is half-open, with startTime inclusive and endTime exclusive; all matches
		// come back newest first, unpaged.
		Aggregation aggregation = Aggregation.newAggregation(SummaryTimeValue.class,
				Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").is(factorCode).and("datetime").gte(startTime).lt(endTime)),
				Aggregation.project("datetime", "value"),
				Aggregation.sort(Sort.Direction.DESC, "datetime")
		);
		AggregationResults<SummaryTimeValue> result = mongoTemplate.aggregate(aggregation, getCollectionName(deviceType, timeInterval), SummaryTimeValue.class);  
		return result.getMappedResults();
	}
	
	@Override
	public SummaryHistoryData findHistoryData(String deviceCode, String deviceType, String factorCode, Integer timeInterval, Long startTime, Long endTime, String marker, Integer limit) {
		if(deviceType == null){
			SummaryHistoryData historyData = new SummaryHistoryData();
			historyData.setHasNext(false);
			historyData.setMarker(null);
			historyData.setData(new ArrayList<>());
			return historyData;
		}
		// The marker is a page number in string form, and null means the first page. Example:
		// marker "3" with limit 20 gives skip 40 and fetches up to 21 records.
		int pageNum = marker == null ? 1 : Integer.valueOf(marker);
		int skip = 0;  
		if(marker != null){
			skip = (pageNum - 1) * limit;
		}
		Aggregation aggregation = Aggregation.newAggregation(SummaryTimeValue.class,
				Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").is(factorCode).and("datetime").gte(startTime).lt(endTime)),
				Aggregation.project("datetime", "value"),
				Aggregation.sort(Sort.Direction.DESC, "datetime"),
				Aggregation.skip(skip),
				Aggregation.limit(limit + 1)
		);
		AggregationResults<SummaryTimeValue> result = mongoTemplate.aggregate(aggregation, getCollectionName(deviceType, timeInterval), SummaryTimeValue.class);  
		// Copied into a mutable list because initPageData may remove the extra record.
		ArrayList<SummaryTimeValue> data = new ArrayList<>(result.getMappedResults());
		SummaryHistoryData historyData = new SummaryHistoryData();
		initPageData(data, historyData, limit, pageNum);
		historyData.setData(data);
		return historyData;
	}

	// One record beyond the limit means a further page exists; that extra record is dropped
	private void initPageData(List<?> data, MarkerData pageData, Integer limit, Integer pageNum) {
		// Example: limit 20 on page 2 returning 21 records sets hasNext, sets marker "3" and drops
		// the 21st; 20 or fewer clears the marker.
		if(data.size() == limit + 1){
			pageData.setHasNext(true);
			pageData.setMarker(String.valueOf(pageNum + 1));
			data.remove(data.size() - 1);
		} else {
			pageData.setHasNext(false);
			pageData.setMarker(null);
		}
	}

	@Override
	public SummaryGroupData findHistoryData(String deviceCode, String deviceType, List<String> factorCodes, Integer timeInterval, Long startTime, Long endTime, String marker, Integer limit, Boolean isRaw) {
		if(deviceType == null){
			SummaryGroupData groupData = new SummaryGroupData();
			groupData.setHasNext(false);
			groupData.setMarker(null);
			groupData.setData(new ArrayList<>());
			return groupData;
		}
		Map<String, String> codeMap = deviceFactorService.getCodeAndRawCodeMap(deviceCode);
		int pageNum = marker == null ? 1 : Integer.valueOf(marker);
		int skip = 0;  
		if(marker != null){
			skip = (pageNum - 1) * limit;
		}
		String collectionName = getCollectionName(deviceType, timeInterval);
		// Grouping by deviceCode and datetime makes each distinct timestamp one item, so paging
		// counts timestamps, not records. Example: 3 factors at 5 timestamps give 5 groups.
		Aggregation aggregation1 = Aggregation.newAggregation(FactorSummaryData.class,
				Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").in(factorCodes).and("datetime").gte(startTime).lt(endTime)),
				Aggregation.group("deviceCode", "datetime"),
				Aggregation.sort(Sort.Direction.DESC, "datetime"),
				Aggregation.skip(skip), 
				Aggregation.limit(limit + 1)
		);
		AggregationResults<BasicDBObject> timeResult = mongoTemplate.aggregate(aggregation1, collectionName, BasicDBObject.class);
		List<BasicDBObject> timeList = timeResult.getMappedResults();
		ArrayList<Long> times = Lists.newArrayList();
		// The group key arrives as a document in _id, from which the datetime is read as a Long.
		timeList.forEach(n -> times.add(((Document) n.get("_id")).getLong("datetime")));
		SummaryGroupData groupData = new SummaryGroupData();
		// Runs before the second query, so the extra timestamp is trimmed and its values are never
		// loaded.
		initPageData(times, groupData, limit, pageNum);
		
		Aggregation aggregation2 = Aggregation.newAggregation(SummaryTimeValue.class,
				Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").in(factorCodes).and("datetime").in(times)),
				Aggregation.project("factorCode", "datetime", "value"),
				Aggregation.sort(Sort.Direction.DESC, "datetime")
		);
		AggregationResults<SummaryData> result = mongoTemplate.aggregate(aggregation2, getCollectionName(deviceType, timeInterval), SummaryData.class);  
		ArrayList<SummaryData> data = new ArrayList<>(result.getMappedResults());
		groupData.setData(group(data, isRaw, codeMap));
		return groupData;
	}

	@Override
	public SummaryGroupPageData findHistoryPageData(String deviceCode, String deviceType, List<String> factorCodes, Integer timeInterval, Long startTime, Long endTime, Integer pageNum, Integer limit, Boolean isRaw) {
		if(deviceType == null){
			SummaryGroupPageData groupPageData = new SummaryGroupPageData();
			groupPageData.setCount(0L);
			groupPageData.setData(new ArrayList<>());
			return groupPageData;
		}
		Map<String, String> codeMap = deviceFactorService.getCodeAndRawCodeMap(deviceCode);
		// pageNum is 1-based. Example: pageNum 2 with limit 10 gives skip 10.
		int skip = (pageNum - 1) * limit;
		String collectionName = getCollectionName(deviceType, timeInterval);
		SummaryGroupPageData groupPageData = new SummaryGroupPageData();
		// Counts distinct timestamps in the range for the total; every group is returned and held
		// in memory just to take its size.
		Aggregation aggregation1 = Aggregation.newAggregation(FactorSummaryData.class,
				Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").in(factorCodes).and("datetime").gte(startTime).lt(endTime)),
				Aggregation.group("deviceCode", "datetime")
		);
		AggregationResults<FactorSummaryData> timeResult1 = mongoTemplate.aggregate(aggregation1, collectionName, FactorSummaryData.class);
		groupPageData.setCount((long) timeResult1.getMappedResults().size());
		
		// Unlike findHistoryData, this takes exactly limit timestamps with no extra one, since the
		// total count already tells the caller how many pages exist.
		Aggregation aggregation2 = Aggregation.newAggregation(FactorSummaryData.class,
				Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").in(factorCodes).and("datetime").gte(startTime).lt(endTime)),
				Aggregation.group("deviceCode", "datetime"),
				Aggregation.sort(Sort.Direction.DESC, "datetime"),
				Aggregation.skip(skip), 
				Aggregation.limit(limit)
		);
		AggregationResults<BasicDBObject> timeResult2 = mongoTemplate.aggregate(aggregation2, collectionName, BasicDBObject.class);
		List<BasicDBObject> timeList = timeResult2.getMappedResults();
		ArrayList<Long> times = Lists.newArrayList();
		timeList.forEach(n -> times.add(((Document) n.get("_id")).getLong("datetime")));
		List<GroupData> data = new ArrayList<>();
		// One aggregation per timestamp, so a page costs limit plus two queries in total.
		for(Long time : times){
			Aggregation aggregation3 = Aggregation.newAggregation(CodeValue.class,
					Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").in(factorCodes).and("datetime").is(time)),
					Aggregation.sort(Sort.Direction.DESC, "datetime"),
					Aggregation.project("factorCode", "value")
			);
			AggregationResults<CodeValue> result = mongoTemplate.aggregate(aggregation3, collectionName, CodeValue.class);  
			List<CodeValue> values = new ArrayList<>(result.getMappedResults());
			// Replaces each factor code with its raw code; a code missing from the map becomes
			// null.
			if(isRaw){
				for(CodeValue value : values){
					value.setFactorCode(codeMap.get(value.getFactorCode()));
				}
			}
			GroupData groupData = new GroupData(time, values);
			data.add(groupData);
		}
		groupPageData.setData(data);
		return groupPageData;
	}

	@Override
	public List<FactorSummaryData> findSummaryData(String deviceCode, String deviceType, String factorCode, Integer timeInterval, Long startTime, Long endTime) {
		if(deviceType == null){
			return new ArrayList<>();
		}
		// Returns full records, including max, min and count, oldest first.
		Aggregation aggregation = Aggregation.newAggregation(FactorSummaryData.class,
				Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").is(factorCode).and("datetime").gte(startTime).lt(endTime)),
				Aggregation.project("datetime", "value", "factorCode", "deviceCode", "deviceType", "max", "min", "count"),
				Aggregation.sort(Sort.Direction.ASC, "datetime")
		);
		AggregationResults<FactorSummaryData> result = mongoTemplate.aggregate(aggregation, getCollectionName(deviceType, timeInterval), FactorSummaryData.class);  
		return result.getMappedResults();
	}
	
	// Consecutive records sharing the same datetime form one group
	private List<List<SummaryData>> group(List<SummaryData> data, Boolean isRaw, Map<String, String> codeMap){
		List<List<SummaryData>> groupData = new ArrayList<>();
		long timestamp = 0;
		List<SummaryData> dataList = new ArrayList<>();
		for(SummaryData summaryData : data){
			if(isRaw){
				summaryData.setFactorCode(codeMap.get(summaryData.getFactorCode()));
			}
			// A datetime that differs from the previous record's starts a new inner list; since
			// the input is sorted by datetime, each timestamp gets one list. Example: datetimes
			// 300, 300, 200 give [[300, 300], [200]].
			if(timestamp != summaryData.getDatetime()){
				dataList = new ArrayList<>();
				timestamp = summaryData.getDatetime();
				// The new list is added before it is filled, and later records are appended
				// through the same reference.
				groupData.add(dataList);
			}
			dataList.add(summaryData);
		}
		return groupData;
	}
	
	/**
	 * Shared by save and every read, so writes and reads for a device type and interval resolve to
	 * the same collection.
	 */
	private String getCollectionName(String deviceType, Integer timeInterval){
		return NameUtil.getCollectionName(deviceType, timeInterval);
	}
	
}
