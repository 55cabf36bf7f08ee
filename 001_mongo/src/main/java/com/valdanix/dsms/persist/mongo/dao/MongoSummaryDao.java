/*
 * Stores and reads per-factor summary records in MongoDB, choosing the collection for each call
 * from the device type and time interval. Writes go through an upsert keyed on device, factor and
 * timestamp. Reads are aggregation pipelines that match on device and factor, may bound a
 * half-open time range, and sort by datetime. The paged reads share initPageData, which turns a
 * page number carried as a string marker into skip and limit and decides whether a next page
 * exists.
 */
package com.valdanix.dsms.persist.mongo.dao;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.valdanix.dsms.persist.mongo.model.SummaryDataModel;
import com.valdanix.platform.dsms.dao.SummaryRepository;
import com.valdanix.platform.dsms.dto.FactorSummaryData;
import com.valdanix.platform.dsms.dto.PageData;
import com.valdanix.platform.dsms.dto.SummaryData;
import com.valdanix.platform.dsms.dto.SummaryGroupData;
import com.valdanix.platform.dsms.dto.SummaryHistoryData;
import com.valdanix.platform.dsms.dto.TimeValue;
import com.valdanix.platform.dsms.util.NameUtil;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Spring injects mongoTemplate, so this class only works as a Spring bean; an instance built
     * with new has no template to call.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public void save(FactorSummaryData factorSummaryData, Integer timeInterval) {

        // Wrapping the input in SummaryDataModel adds createTime, stamped with the wall-clock time
        // of this write, so saving the same key again refreshes it.
        SummaryDataModel fsd = new SummaryDataModel(factorSummaryData);
        fsd.setCreateTime(System.currentTimeMillis());

        // Device, factor and datetime identify a record: saving the same triple again overwrites
        // its fields instead of adding a second document, and if nothing matches, the upsert
        // inserts one with these keys plus the set fields.
        Query query = new Query(
                Criteria.where("deviceCode").is(factorSummaryData.getDeviceCode())
                        .and("factorCode").is(factorSummaryData.getFactorCode())
                        .and("datetime").is(factorSummaryData.getDatetime()));

        Update update = new Update();
        update.set("value", fsd.getValue());
        update.set("deviceType", fsd.getDeviceType());
        update.set("max", fsd.getMax());
        update.set("min", fsd.getMin());
        update.set("count", fsd.getCount());
        update.set("createTime", fsd.getCreateTime());
        // Writing _class by hand matches what MongoTemplate stores on a normal save, naming
        // SummaryDataModel as the type to map documents back to.
        update.set("_class", fsd.getClass().getName());

        mongoTemplate.upsert(query, update, getCollectionName(factorSummaryData.getDeviceType(), timeInterval));
    }

    /**
     * 返回最后数据
     */
    @Override
    public TimeValue findLatestData(String deviceCode, String deviceType, String factorCode, Integer timeInterval) {

        // A newest-first sort plus limit(1) leaves at most one document, which
        // getUniqueMappedResult returns; with no match for the device and factor it returns null.
        Aggregation aggregation = Aggregation.newAggregation(
                TimeValue.class,
                Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").is(factorCode)),
                Aggregation.project("datetime", "value"),
                Aggregation.sort(Sort.Direction.DESC, "datetime"),
                Aggregation.limit(1));

        AggregationResults<TimeValue> result = mongoTemplate.aggregate(aggregation,
                getCollectionName(deviceType, timeInterval), TimeValue.class);

        return result.getUniqueMappedResult();
    }

    /**
     * 返回第一条数据
     */
    @Override
    public TimeValue findFirstData(String deviceCode, String deviceType, String factorCode, Integer timeInterval) {

        // Same pipeline as findLatestData but sorted ascending, so it yields the oldest record or
        // null.
        Aggregation aggregation = Aggregation.newAggregation(
                TimeValue.class,
                Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").is(factorCode)),
                Aggregation.project("datetime", "value"),
                Aggregation.sort(Sort.Direction.ASC, "datetime"),
                Aggregation.limit(1));

        AggregationResults<TimeValue> result = mongoTemplate.aggregate(aggregation,
                getCollectionName(deviceType, timeInterval), TimeValue.class);

        return result.getUniqueMappedResult();
    }

    @Override
    public List<TimeValue> findHistoryData(String deviceCode, String deviceType, String factorCode, Integer timeInterval, Long startTime, Long endTime) {

        // The range is half-open, datetime >= startTime and < endTime, so adjacent windows sharing
        // a boundary never return the same record; results are newest first and unpaged.
        Aggregation aggregation = Aggregation.newAggregation(
                TimeValue.class,
                Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").is(factorCode)
                        .and("datetime").gte(startTime).lt(endTime)),
                Aggregation.project("datetime", "value"),
                Aggregation.sort(Sort.Direction.DESC, "datetime"));

        AggregationResults<TimeValue> result = mongoTemplate.aggregate(aggregation,
                getCollectionName(deviceType, timeInterval), TimeValue.class);

        return result.getMappedResults();
    }

    @Override
    public SummaryHistoryData findHistoryData(String deviceCode, String deviceType, String factorCode, Integer timeInterval,
        Long startTime, Long endTime, String marker, Integer limit) {

        // The marker is a 1-based page number as text; null means the first page, and a
        // non-numeric marker makes Integer.valueOf throw NumberFormatException.
        int pageNum = marker == null ? 1 : Integer.valueOf(marker);

        int skip = 0;
        if (marker != null) {
            skip = (pageNum - 1) * limit;
        }

        // One record beyond limit is fetched only to learn whether another page exists; for
        // example marker "3" and limit 10 give skip 20 and fetch up to 11 records.
        Aggregation aggregation = Aggregation.newAggregation(
                TimeValue.class,
                Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").is(factorCode)
                        .and("datetime").gte(startTime).lt(endTime)),
                Aggregation.project("datetime", "value"),
                Aggregation.sort(Sort.Direction.DESC, "datetime"),
                Aggregation.skip(skip),
                Aggregation.limit(limit + 1));

        AggregationResults<TimeValue> result = mongoTemplate.aggregate(aggregation,
                getCollectionName(deviceType, timeInterval), TimeValue.class);

        ArrayList<TimeValue> data = new ArrayList<TimeValue>(result.getMappedResults());
        SummaryHistoryData historyData = new SummaryHistoryData();
        // initPageData removes the probe record from data in place, so it must get the mutable
        // copy made above rather than the mapped result list.
        this.initPageData(data, historyData, limit, pageNum);

        historyData.setData(data);

        return historyData;
    }

    /**
     * Compares the fetched size with limit + 1: with limit 10 and 11 items, hasNext becomes true,
     * the marker becomes pageNum + 1 and the 11th item is removed; 10 or fewer items mean the last
     * page, with a null marker.
     */
    private void initPageData(List<?> data, PageData pageData, Integer limit, Integer pageNum) {

        if (data.size() == limit + 1) {

            pageData.setHasNext(true);
            pageData.setMarker(String.valueOf(pageNum + 1));

            data.remove(data.size() - 1);

        } else {

            pageData.setHasNext(false);
            pageData.setMarker(null);
        }
    }

    @Override
    public SummaryGroupData findHistoryData(String deviceCode, String deviceType, List<String> factorCodes,
        Integer timeInterval, Long startTime, Long endTime, String marker, Integer limit) {

        int pageNum = marker == null ? 1 : Integer.valueOf(marker);

        int skip = 0;
        if (marker != null) {
            skip = (pageNum - 1) * limit;
        }

        String collectionName = getCollectionName(deviceType, timeInterval);

        // Pages over distinct timestamps, not single records: grouping on deviceCode and datetime
        // collapses all requested factors at one instant into one row, so limit counts time
        // points.
        Aggregation aggregation1 = Aggregation.newAggregation(
                FactorSummaryData.class,
                Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").in(factorCodes)
                        .and("datetime").gte(startTime).lt(endTime)),
                Aggregation.group("deviceCode", "datetime"),
                Aggregation.sort(Sort.Direction.DESC, "datetime"),
                Aggregation.skip(skip),
                Aggregation.limit(limit + 1));

        AggregationResults<BasicDBObject> timeResult = mongoTemplate.aggregate(aggregation1, collectionName, BasicDBObject.class);
        List<BasicDBObject> timeList = timeResult.getMappedResults();
        ArrayList<Long> times = Lists.newArrayList();
        // Each group _id is a document holding the grouped deviceCode and datetime; only the
        // datetime is kept.
        timeList.forEach(n -> times.add(((Document) n.get("_id")).getLong("datetime")));

        SummaryGroupData groupData = new SummaryGroupData();
        // Removing the probe timestamp here, before the second query, keeps its values out of the
        // returned data.
        this.initPageData(times, groupData, limit, pageNum);

        // Fetches each requested factor's value at the kept timestamps; an empty times list
        // matches nothing and gives empty data.
        Aggregation aggregation2 = Aggregation.newAggregation(
                TimeValue.class,
                Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode").in(factorCodes)
                        .and("datetime").in(times)),
                Aggregation.project("factorCode", "datetime", "value"),
                Aggregation.sort(Sort.Direction.DESC, "datetime"));

        AggregationResults<SummaryData> result = mongoTemplate.aggregate(aggregation2,
                getCollectionName(deviceType, timeInterval), SummaryData.class);

        ArrayList<SummaryData> data = new ArrayList<SummaryData>(result.getMappedResults());
        // The descending datetime sort puts the records of one timestamp next to each other, which
        // group relies on.
        groupData.setData(group(data));

        return groupData;
    }

    @Override
    public List<FactorSummaryData> findSummaryData(String deviceCode, String deviceType, String factorCode,
        Integer timeInterval, Long startTime, Long endTime) {

        // Unlike the other reads, this projection keeps max, min, count, deviceCode and
        // deviceType, returning full summary rows newest first.
        Aggregation aggregation = Aggregation.newAggregation(
                FactorSummaryData.class,
                Aggregation.match(Criteria.where("deviceCode").is(deviceCode).and("factorCode")
                        .is(factorCode).and("datetime").gte(startTime).lt(endTime)),
                Aggregation.project("datetime", "value", "factorCode", "deviceCode", "deviceType", "max", "min", "count"),
                Aggregation.sort(Sort.Direction.DESC, "datetime"));

        AggregationResults<FactorSummaryData> result = mongoTemplate.aggregate(aggregation,
                getCollectionName(deviceType, timeInterval), FactorSummaryData.class);

        return result.getMappedResults();
    }

    /**
     * Starts a new inner list whenever datetime differs from the previous record's, so input must
     * already be sorted by datetime; for example datetimes 300, 300, 200 become [[300, 300],
     * [200]].
     */
    private List<List<SummaryData>> group(List<SummaryData> data) {

        List<List<SummaryData>> groupData = new ArrayList<List<SummaryData>>();

        long timestamp = 0;
        List<SummaryData> dataList = new ArrayList<SummaryData>();
        for (SummaryData summaryData : data) {

            if (timestamp != summaryData.getDatetime()) {
                dataList = new ArrayList<SummaryData>();
                timestamp = summaryData.getDatetime();
                groupData.add(dataList);
            }

            dataList.add(summaryData);
        }

        return groupData;
    }

    /**
     * Every method here resolves its collection through this helper from device type and interval,
     * so save and the reads look in the same place for a record.
     */
    private String getCollectionName(String deviceType, Integer timeInterval) {

        return NameUtil.getCollectionName(deviceType, timeInterval);
    }
}
