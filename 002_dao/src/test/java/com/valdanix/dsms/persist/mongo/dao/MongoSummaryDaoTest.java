/*
 * JUnit 4 tests of the repository's observable behaviour, each on a fresh in-memory MongoServer
 * with the example's DeviceFactorService. They cover overwrite of a repeated slot, ordering, null
 * on no data, a half-open range, marker and numbered paging, raw codes, and a null device type.
 * start builds the server and context before each test, and stop closes them in reverse order, so
 * no saved data carries over. saveTwoFactors gives the grouped tests one shared data set.
 */
package com.valdanix.dsms.persist.mongo.dao;

import static com.valdanix.dsms.persist.mongo.dao.MongoSummaryDaoExample.DEVICE;
import static com.valdanix.dsms.persist.mongo.dao.MongoSummaryDaoExample.INTERVAL;
import static com.valdanix.dsms.persist.mongo.dao.MongoSummaryDaoExample.TYPE;
import static com.valdanix.dsms.persist.mongo.dao.MongoSummaryDaoExample.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdanix.platform.dsms.dao.SummaryRepository;
import com.valdanix.platform.dsms.dto.FactorSummaryData;
import com.valdanix.platform.dsms.dto.SummaryData;
import com.valdanix.platform.dsms.dto.SummaryGroupData;
import com.valdanix.platform.dsms.dto.SummaryGroupPageData;
import com.valdanix.platform.dsms.dto.SummaryHistoryData;
import com.valdanix.platform.dsms.dto.SummaryTimeValue;
import com.valdanix.platform.dsms.util.NameUtil;
import com.valdanix.platform.dss.dto.CodeValue;
import com.valdanix.platform.dss.dto.GroupData;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

public class MongoSummaryDaoTest {

	/**
	 * The requested factors; co, also saved by saveTwoFactors, is left out.
	 */
	private static final List<String> FACTORS = Arrays.asList("temp", "hum");

	private MongoServer server;
	private AnnotationConfigApplicationContext context;
	private SummaryRepository dao;

	@Before
	public void start() {
		server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 0);
		context = MongoSummaryDaoExample.startContext(server);
		dao = context.getBean(SummaryRepository.class);
	}

	@After
	public void stop() {
		context.close();
		server.shutdownNow();
	}

	private void saveTemp(long... datetimes) {
		for (long datetime : datetimes) {
			// Value is datetime / 100.0, so 3000 gives 30.0, which the lookup test checks.
			dao.save(row("temp", datetime, datetime / 100.0), INTERVAL);
		}
	}

	// temp at 1000, 2000 and 3000, hum at 1000 and 2000, and an unrequested factor at 2000
	private void saveTwoFactors() {
		saveTemp(1000, 2000, 3000);
		dao.save(row("hum", 1000, 51), INTERVAL);
		dao.save(row("hum", 2000, 52), INTERVAL);
		// co shares slot 2000 with temp and hum, so the grouped reads must filter by factor, not
		// just by time.
		dao.save(row("co", 2000, 1), INTERVAL);
	}

	private static List<Long> times(List<SummaryTimeValue> values) {
		// Keeps the returned order, so list equality also checks ordering.
		return values.stream().map(SummaryTimeValue::getDatetime).collect(Collectors.toList());
	}

	private static Set<String> codes(List<SummaryData> group) {
		// A set, so group checks ignore factor order inside a timestamp.
		return group.stream().map(SummaryData::getFactorCode).collect(Collectors.toSet());
	}

	private static Set<String> valueCodes(GroupData group) {
		// Same idea for the numbered-page groups.
		return group.getValues().stream().map(CodeValue::getFactorCode).collect(Collectors.toSet());
	}

	@Test
	public void saveOverwritesTheSameSlotAndSummaryRowsComeOldestFirst() {
		saveTemp(1000, 2000);
		// Resaves slot 1000 with 7.0. Two rows come back, so the slot was replaced, with max 8.0
		// and min 6.0 from row.
		dao.save(row("temp", 1000, 7.0), INTERVAL);

		List<FactorSummaryData> rows = dao.findSummaryData(DEVICE, TYPE, "temp", INTERVAL, 0L, 5000L);

		assertEquals(2, rows.size());
		// Oldest first here: the overwritten 1000 leads and 2000 follows.
		FactorSummaryData overwritten = rows.get(0);
		assertEquals(Long.valueOf(1000), overwritten.getDatetime());
		assertEquals(7.0, overwritten.getValue(), 0);
		assertEquals(8.0, overwritten.getMax(), 0);
		assertEquals(6.0, overwritten.getMin(), 0);
		assertEquals(Integer.valueOf(60), overwritten.getCount());
		assertEquals(DEVICE, overwritten.getDeviceCode());
		assertEquals(TYPE, overwritten.getDeviceType());
		assertEquals(Long.valueOf(2000), rows.get(1).getDatetime());
	}

	@Test
	public void latestAndFirstDataOrNullWhenNothingMatches() {
		// Before any save, both lookups return null rather than throw.
		assertNull(dao.findLatestData(DEVICE, TYPE, "temp", INTERVAL));
		assertNull(dao.findFirstData(DEVICE, TYPE, "temp", INTERVAL));

		// Saved out of order so that latest and first cannot follow insertion order.
		saveTemp(2000, 3000, 1000);

		SummaryTimeValue latest = dao.findLatestData(DEVICE, TYPE, "temp", INTERVAL);
		assertEquals(Long.valueOf(3000), latest.getDatetime());
		assertEquals(30.0, latest.getValue(), 0);
		assertEquals(Long.valueOf(1000), dao.findFirstData(DEVICE, TYPE, "temp", INTERVAL).getDatetime());
	}

	@Test
	public void historyTakesStartTimeAndLeavesOutEndTime() {
		saveTemp(1000, 2000, 3000);

		// [1000, 3000): 1000 included, 3000 left out, newest first.
		assertEquals(Arrays.asList(2000L, 1000L), times(dao.findHistoryData(DEVICE, TYPE, "temp", INTERVAL, 1000L, 3000L)));
	}

	@Test
	public void historyPagesByMarkerUntilTheLastPage() {
		saveTemp(1000, 2000, 3000);

		// limit 2 over three slots: the first page is 3000 and 2000 with marker "2", here the
		// count of rows already returned.
		SummaryHistoryData first = dao.findHistoryData(DEVICE, TYPE, "temp", INTERVAL, 0L, 5000L, null, 2);
		assertEquals(Arrays.asList(3000L, 2000L), times(first.getData()));
		assertTrue(first.getHasNext());
		assertEquals("2", first.getMarker());

		SummaryHistoryData last = dao.findHistoryData(DEVICE, TYPE, "temp", INTERVAL, 0L, 5000L, first.getMarker(), 2);
		assertEquals(Arrays.asList(1000L), times(last.getData()));
		assertFalse(last.getHasNext());
		// A null marker on the last page ends a caller's marker loop.
		assertNull(last.getMarker());
	}

	@Test
	public void groupedHistoryPagesByTimestamp() {
		saveTwoFactors();

		// limit counts timestamps: page one holds 3000 with temp alone and 2000 with temp and hum,
		// three rows in two groups.
		SummaryGroupData first = dao.findHistoryData(DEVICE, TYPE, FACTORS, INTERVAL, 0L, 5000L, null, 2, false);
		assertEquals(2, first.getData().size());
		assertEquals(Long.valueOf(3000), first.getData().get(0).get(0).getDatetime());
		assertEquals(Set.of("temp"), codes(first.getData().get(0)));
		assertEquals(Long.valueOf(2000), first.getData().get(1).get(0).getDatetime());
		assertEquals(Set.of("temp", "hum"), codes(first.getData().get(1)));
		assertTrue(first.getHasNext());
		assertEquals("2", first.getMarker());

		SummaryGroupData last = dao.findHistoryData(DEVICE, TYPE, FACTORS, INTERVAL, 0L, 5000L, first.getMarker(), 2, false);
		assertEquals(1, last.getData().size());
		assertEquals(Long.valueOf(1000), last.getData().get(0).get(0).getDatetime());
		assertFalse(last.getHasNext());
		assertNull(last.getMarker());
	}

	@Test
	public void historyPageDataCountsTimestampsAndNumbersPages() {
		saveTwoFactors();

		SummaryGroupPageData first = dao.findHistoryPageData(DEVICE, TYPE, FACTORS, INTERVAL, 0L, 5000L, 1, 2, false);
		// count is 3 for the timestamps 1000, 2000 and 3000, not 5 for the temp and hum rows.
		assertEquals(Long.valueOf(3), first.getCount());
		// Newest first, like the marker pages.
		assertEquals(Arrays.asList(3000L, 2000L), first.getData().stream().map(GroupData::getDatetime).collect(Collectors.toList()));
		// The 2000 group carries both requested factors and not co.
		assertEquals(Set.of("temp", "hum"), valueCodes(first.getData().get(1)));

		// Page 2 with limit 2 skips two timestamps and keeps the oldest.
		SummaryGroupPageData second = dao.findHistoryPageData(DEVICE, TYPE, FACTORS, INTERVAL, 0L, 5000L, 2, 2, false);
		assertEquals(1, second.getData().size());
		assertEquals(Long.valueOf(1000), second.getData().get(0).getDatetime());
	}

	@Test
	public void isRawPutsRawCodesInBothGroupedCalls() {
		saveTwoFactors();

		// endTime 3000 drops the temp-only slot, so the first group is 2000, where both factors
		// exist and both raw codes show.
		SummaryGroupData grouped = dao.findHistoryData(DEVICE, TYPE, FACTORS, INTERVAL, 0L, 3000L, null, 2, true);
		assertEquals(Set.of("a01001", "a01002"), codes(grouped.getData().get(0)));

		SummaryGroupPageData paged = dao.findHistoryPageData(DEVICE, TYPE, FACTORS, INTERVAL, 0L, 3000L, 1, 2, true);
		assertEquals(Set.of("a01001", "a01002"), valueCodes(paged.getData().get(0)));
	}

	@Test
	public void nullDeviceTypeStoresNothingAndReadsNothing() {
		MongoTemplate mongoTemplate = context.getBean(MongoTemplate.class);
		FactorSummaryData untyped = row("temp", 1000, 10);
		untyped.setDeviceType(null);
		// A row with a null deviceType is expected to create no collection at all.
		dao.save(untyped, INTERVAL);
		assertTrue(mongoTemplate.getCollectionNames().isEmpty());

		// Rows in the collection that a null deviceType would name: the reads must still not reach them.
		FactorSummaryData named = row("temp", 1000, 10);
		named.setDeviceType("null");
		// String concatenation turns a null type into "null", so both name the same collection,
		// and the row saved next sits where a null-type read would look.
		assertEquals(NameUtil.getCollectionName(null, INTERVAL), NameUtil.getCollectionName("null", INTERVAL));
		dao.save(named, INTERVAL);

		// Each read with a null type must ignore that row: null lookups, empty lists, hasNext
		// false and count 0.
		assertNull(dao.findLatestData(DEVICE, null, "temp", INTERVAL));
		assertNull(dao.findFirstData(DEVICE, null, "temp", INTERVAL));
		assertTrue(dao.findHistoryData(DEVICE, null, "temp", INTERVAL, 0L, 5000L).isEmpty());
		SummaryHistoryData history = dao.findHistoryData(DEVICE, null, "temp", INTERVAL, 0L, 5000L, null, 2);
		assertTrue(history.getData().isEmpty());
		assertFalse(history.getHasNext());
		SummaryGroupData grouped = dao.findHistoryData(DEVICE, null, FACTORS, INTERVAL, 0L, 5000L, null, 2, false);
		assertTrue(grouped.getData().isEmpty());
		assertFalse(grouped.getHasNext());
		SummaryGroupPageData paged = dao.findHistoryPageData(DEVICE, null, FACTORS, INTERVAL, 0L, 5000L, 1, 2, false);
		assertEquals(Long.valueOf(0), paged.getCount());
		assertTrue(paged.getData().isEmpty());
		assertTrue(dao.findSummaryData(DEVICE, null, "temp", INTERVAL, 0L, 5000L).isEmpty());
	}
}
