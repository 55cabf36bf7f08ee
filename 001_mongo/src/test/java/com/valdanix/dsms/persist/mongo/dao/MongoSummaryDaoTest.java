/*
 * JUnit 4 tests of the repository's observable behaviour, each on a fresh in-memory MongoServer.
 * They cover overwrite of a repeated slot, newest-first order, null on no data, a half-open time
 * range, and marker paging for one factor and for several. start builds the server and context
 * before each test, and stop tears them down in reverse order, so no saved data carries over.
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
import com.valdanix.platform.dsms.dto.SummaryHistoryData;
import com.valdanix.platform.dsms.dto.TimeValue;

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

public class MongoSummaryDaoTest {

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
            // Value is datetime / 100.0, so each slot's value reveals its time: 3000 gives 30.0.
            dao.save(row("temp", datetime, datetime / 100.0), INTERVAL);
        }
    }

    /**
     * Keeps the returned order, so equality with a list also checks ordering.
     */
    private static List<Long> times(List<TimeValue> values) {
        return values.stream().map(TimeValue::getDatetime).collect(Collectors.toList());
    }

    /**
     * A set, so group checks ignore order inside a timestamp.
     */
    private static Set<String> codes(List<SummaryData> group) {
        return group.stream().map(SummaryData::getFactorCode).collect(Collectors.toSet());
    }

    @Test
    public void saveOverwritesTheSameSlotAndSummaryRowsComeNewestFirst() {
        saveTemp(1000, 2000);
        // Resaves slot 1000 with value 7.0. The assertions expect a replacement, not a third row,
        // with max 8.0 and min 6.0 from row.
        dao.save(row("temp", 1000, 7.0), INTERVAL);

        List<FactorSummaryData> rows = dao.findSummaryData(DEVICE, TYPE, "temp", INTERVAL, 0L, 5000L);

        assertEquals(2, rows.size());
        // Newest first: 2000 precedes the overwritten 1000.
        assertEquals(Long.valueOf(2000), rows.get(0).getDatetime());
        FactorSummaryData overwritten = rows.get(1);
        assertEquals(Long.valueOf(1000), overwritten.getDatetime());
        assertEquals(7.0, overwritten.getValue(), 0);
        assertEquals(8.0, overwritten.getMax(), 0);
        assertEquals(6.0, overwritten.getMin(), 0);
        assertEquals(Integer.valueOf(60), overwritten.getCount());
        assertEquals(DEVICE, overwritten.getDeviceCode());
        assertEquals(TYPE, overwritten.getDeviceType());
    }

    @Test
    public void latestAndFirstDataOrNullWhenNothingMatches() {
        // With nothing saved, both lookups must return null rather than throw.
        assertNull(dao.findLatestData(DEVICE, TYPE, "temp", INTERVAL));
        assertNull(dao.findFirstData(DEVICE, TYPE, "temp", INTERVAL));

        // Saved out of order so that latest and first cannot simply follow insertion order.
        saveTemp(2000, 3000, 1000);

        TimeValue latest = dao.findLatestData(DEVICE, TYPE, "temp", INTERVAL);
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

        // limit 2 over three slots; the marker "2" here matches the two rows already returned.
        SummaryHistoryData first = dao.findHistoryData(DEVICE, TYPE, "temp", INTERVAL, 0L, 5000L, null, 2);
        assertEquals(Arrays.asList(3000L, 2000L), times(first.getData()));
        assertTrue(first.getHasNext());
        assertEquals("2", first.getMarker());

        // Feeding the marker back returns the remaining slot; the last page has hasNext false and
        // a null marker.
        SummaryHistoryData last = dao.findHistoryData(DEVICE, TYPE, "temp", INTERVAL, 0L, 5000L, first.getMarker(), 2);
        assertEquals(Arrays.asList(1000L), times(last.getData()));
        assertFalse(last.getHasNext());
        assertNull(last.getMarker());
    }

    @Test
    public void groupedHistoryPagesByTimestamp() {
        saveTemp(1000, 2000, 3000);
        // hum exists only at 1000 and 2000, and co at 2000 is saved but not requested, so it must
        // not appear.
        dao.save(row("hum", 1000, 51), INTERVAL);
        dao.save(row("hum", 2000, 52), INTERVAL);
        dao.save(row("co", 2000, 1), INTERVAL);
        List<String> factors = Arrays.asList("temp", "hum");

        // limit counts timestamps, not rows: page one holds 3000 with temp alone and 2000 with
        // temp and hum.
        SummaryGroupData first = dao.findHistoryData(DEVICE, TYPE, factors, INTERVAL, 0L, 5000L, null, 2);
        assertEquals(2, first.getData().size());
        assertEquals(Long.valueOf(3000), first.getData().get(0).get(0).getDatetime());
        assertEquals(Set.of("temp"), codes(first.getData().get(0)));
        assertEquals(Long.valueOf(2000), first.getData().get(1).get(0).getDatetime());
        assertEquals(Set.of("temp", "hum"), codes(first.getData().get(1)));
        assertTrue(first.getHasNext());
        assertEquals("2", first.getMarker());

        SummaryGroupData last = dao.findHistoryData(DEVICE, TYPE, factors, INTERVAL, 0L, 5000L, first.getMarker(), 2);
        assertEquals(1, last.getData().size());
        assertEquals(Long.valueOf(1000), last.getData().get(0).get(0).getDatetime());
        // The last group has both factors, since hum was saved at 1000.
        assertEquals(Set.of("temp", "hum"), codes(last.getData().get(0)));
        assertFalse(last.getHasNext());
        assertNull(last.getMarker());
    }
}
