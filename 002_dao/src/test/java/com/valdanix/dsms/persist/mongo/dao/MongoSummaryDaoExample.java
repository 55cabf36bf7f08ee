/*
 * Starts an in-memory MongoServer on a loopback port and wires a Spring context around it with a
 * fixed DeviceFactorService. It saves three slots for two factors and prints the result of every
 * repository read. startContext, row and the constants are shared with MongoSummaryDaoTest. Each
 * grouped read runs twice, once with factor codes and once with raw codes. Marker loops run until
 * a null marker, and numbered pages run for pages 1 and 2.
 */
package com.valdanix.dsms.persist.mongo.dao;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.valdanix.platform.dsms.dao.SummaryRepository;
import com.valdanix.platform.dsms.dto.FactorSummaryData;
import com.valdanix.platform.dsms.dto.SummaryData;
import com.valdanix.platform.dsms.dto.SummaryGroupData;
import com.valdanix.platform.dsms.dto.SummaryGroupPageData;
import com.valdanix.platform.dsms.dto.SummaryHistoryData;
import com.valdanix.platform.dsms.dto.SummaryTimeValue;
import com.valdanix.platform.dsms.service.DeviceFactorService;
import com.valdanix.platform.dss.dto.GroupData;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Runs every call of MongoSummaryDao, wired by Spring as the platform wires it, against
 * mongo-java-server: an in-process stand-in for MongoDB on a free loopback port. The
 * DeviceFactorService bean stands for the platform's own, which maps factor codes to raw codes.
 */
public class MongoSummaryDaoExample {

	static final String DEVICE = "dev-1";
	static final String TYPE = "meter";
	static final int INTERVAL = 60;
	/**
	 * Raw codes for the two factors that main saves; Map.of makes the map unmodifiable, and co has
	 * no entry.
	 */
	static final Map<String, String> RAW_CODES = Map.of("temp", "a01001", "hum", "a01002");

	/**
	 * A Spring context holding a MongoTemplate on the given server, a DeviceFactorService and
	 * MongoSummaryDao as beans.
	 */
	static AnnotationConfigApplicationContext startContext(MongoServer server) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The supplier runs at refresh, so the server must be bound before startContext is called.
		context.registerBean(MongoClient.class, () -> MongoClients.create(server.getConnectionString()));
		// Database "dsms"; the supplier takes the client bean from the same context.
		context.registerBean(MongoTemplate.class, () -> new MongoTemplate(context.getBean(MongoClient.class), "dsms"));
		// The lambda implements the interface's single method and ignores deviceCode, so every
		// device gets RAW_CODES; the isRaw reads are expected to map temp to a01001 through it.
		context.registerBean(DeviceFactorService.class, () -> deviceCode -> RAW_CODES);
		// Spring instantiates it and resolves its dependencies from the beans above.
		context.registerBean(MongoSummaryDao.class);
		// Creates the singletons; getBean before refresh throws IllegalStateException.
		context.refresh();
		return context;
	}

	/**
	 * Value 21 gives max 22, min 20 and count 60, so a test can tell that each aggregate
	 * round-tripped.
	 */
	static FactorSummaryData row(String factorCode, long datetime, double value) {
		FactorSummaryData data = new FactorSummaryData();
		data.setDeviceCode(DEVICE);
		data.setDeviceType(TYPE);
		data.setFactorCode(factorCode);
		data.setDatetime(datetime);
		data.setValue(value);
		data.setMax(value + 1);
		data.setMin(value - 1);
		data.setCount(60);
		return data;
	}

	static String text(SummaryTimeValue timeValue) {
		// Prints "null" for a lookup that found nothing.
		return timeValue == null ? "null" : timeValue.getDatetime() + "=" + timeValue.getValue();
	}

	public static void main(String[] args) {
		MongoServer server = new MongoServer(new MemoryBackend());
		// Port 0 asks the OS for a free port, which getConnectionString then reports.
		server.bind("127.0.0.1", 0);
		try (AnnotationConfigApplicationContext context = startContext(server)) {
			SummaryRepository dao = context.getBean(SummaryRepository.class);
			// Slots 1000, 2000 and 3000 ms; temp 21 to 23, hum 51 to 53.
			for (long t = 1; t <= 3; t++) {
				dao.save(row("temp", t * 1000, 20 + t), INTERVAL);
				dao.save(row("hum", t * 1000, 50 + t), INTERVAL);
			}

			System.out.println("findLatestData temp: " + text(dao.findLatestData(DEVICE, TYPE, "temp", INTERVAL)));
			System.out.println("findFirstData temp: " + text(dao.findFirstData(DEVICE, TYPE, "temp", INTERVAL)));
			System.out.print("findHistoryData temp [1000, 3000):");
			dao.findHistoryData(DEVICE, TYPE, "temp", INTERVAL, 1000L, 3000L).forEach(v -> System.out.print(" " + text(v)));
			System.out.println();

			// null asks for the first page; each returned marker is fed back until a null one ends
			// the loop.
			String marker = null;
			do {
				SummaryHistoryData page = dao.findHistoryData(DEVICE, TYPE, "temp", INTERVAL, 0L, 5000L, marker, 2);
				System.out.print("findHistoryData temp, marker " + marker + ":");
				page.getData().forEach(v -> System.out.print(" " + text(v)));
				System.out.println(" | hasNext " + page.getHasNext() + ", next marker " + page.getMarker());
				marker = page.getMarker();
			} while (marker != null);

			List<String> factors = Arrays.asList("temp", "hum");
			// false returns factor codes such as temp; true returns raw codes such as a01001.
			for (Boolean isRaw : Arrays.asList(false, true)) {
				// Reset so that each isRaw pass starts from the first page.
				marker = null;
				do {
					SummaryGroupData page = dao.findHistoryData(DEVICE, TYPE, factors, INTERVAL, 0L, 5000L, marker, 2, isRaw);
					System.out.print("findHistoryData temp+hum, isRaw " + isRaw + ", marker " + marker + ":");
					for (List<SummaryData> group : page.getData()) {
						// get(0) gives the group's shared timestamp, so each group must be
						// non-empty.
						System.out.print(" [" + group.get(0).getDatetime());
						group.forEach(d -> System.out.print(" " + d.getFactorCode() + "=" + d.getValue()));
						System.out.print("]");
					}
					System.out.println(" | hasNext " + page.getHasNext() + ", next marker " + page.getMarker());
					marker = page.getMarker();
				} while (marker != null);

				// Numbered pages need no marker: with count 3 and limit 2, pages 1 and 2 cover
				// every timestamp.
				for (int pageNum = 1; pageNum <= 2; pageNum++) {
					SummaryGroupPageData page = dao.findHistoryPageData(DEVICE, TYPE, factors, INTERVAL, 0L, 5000L, pageNum, 2, isRaw);
					System.out.print("findHistoryPageData temp+hum, isRaw " + isRaw + ", page " + pageNum + " of count " + page.getCount() + ":");
					for (GroupData group : page.getData()) {
						System.out.print(" [" + group.getDatetime());
						group.getValues().forEach(v -> System.out.print(" " + v.getFactorCode() + "=" + v.getValue()));
						System.out.print("]");
					}
					System.out.println();
				}
			}

			System.out.println("findSummaryData temp [0, 5000):");
			for (FactorSummaryData d : dao.findSummaryData(DEVICE, TYPE, "temp", INTERVAL, 0L, 5000L)) {
				System.out.println("  " + d.getDeviceCode() + " " + d.getDeviceType() + " " + d.getFactorCode() + " "
						+ d.getDatetime() + " value " + d.getValue() + " max " + d.getMax() + " min " + d.getMin()
						+ " count " + d.getCount());
			}
		} finally {
			// Runs after try-with-resources has closed the context, even if a call threw.
			server.shutdownNow();
		}
	}
}
