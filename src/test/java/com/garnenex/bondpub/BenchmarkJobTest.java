/*
 * Runs the benchmark path end to end: BLPAPIClient at localhost:8194 with only the subscription
 * and event queues and the benchmark map, a TestWebSocketServer as the benchmark server, and the
 * subscription and quote processors on daemon threads. A subscribe for one CUSIP must bring its
 * first quote as UpdateBenchmark, and an unsubscribe must stop further messages and drop the CUSIP
 * from the map.
 */
package com.garnenex.bondpub;

import com.garnenex.bloomberg.blpapi.BLPAPIClient;
import com.garnenex.commons.model.Benchmark;
import com.garnenex.commons.model.BenchmarkSubscription;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BenchmarkJobTest {

	@Test
	@Timeout(30)
	void publishesQuotesUntilUnsubscribed() throws Exception {
		ConcurrentLinkedQueue<BenchmarkSubscription> subscriptionQueue = new ConcurrentLinkedQueue<>();
		ConcurrentLinkedQueue<Benchmark> eventQueue = new ConcurrentLinkedQueue<>();
		ConcurrentHashMap<String, Benchmark> benchmarkMap = new ConcurrentHashMap<>();
		// The description request and response queues are null because only the benchmark side is
		// used.
		BLPAPIClient blpapiClient = SecurityDescriptionJobTest.startClient(
				new BLPAPIClient("localhost", 8194, null, null, subscriptionQueue, eventQueue, benchmarkMap));

		try (TestWebSocketServer server = new TestWebSocketServer()) {
			BenchmarkClientEndpoint endpoint = new BenchmarkClientEndpoint(server.uri(), subscriptionQueue);
			endpoint.initialize();
			BenchmarkSubscriptionProcessor subscriptionProcessor = new BenchmarkSubscriptionProcessor(subscriptionQueue, endpoint, eventQueue, blpapiClient);
			// Null tolerances make the processor publish every yield change, so each quote that
			// moves a yield reaches the server.
			BenchmarkQuoteProcessor quoteProcessor = new BenchmarkQuoteProcessor(eventQueue, benchmarkMap, endpoint, null, null);
			SecurityDescriptionJobTest.start(subscriptionProcessor);
			SecurityDescriptionJobTest.start(quoteProcessor);
			try {
				server.send("SubscribeBenchmark|[\"91282CJL6\"]");
				String message = server.next(10_000);
				assertNotNull(message);
				// The sample data file opens 91282CJL6 with this initial paint.
				assertTrue(message.startsWith("UpdateBenchmark|{\"cusip\":\"91282CJL6\",\"askPrice\":100.12,\"askYield\":4.291"), message);
				assertTrue(message.contains("\"bidYield\":4.305"), message);

				server.send("UnsubscribeBenchmark|[\"91282CJL6\"]");
				// The pause lets messages already on their way arrive; the loop then drains them
				// with a zero wait so only later messages count.
				Thread.sleep(1_000);
				while (server.next(0) != null) ;
				// The file's remaining quotes would arrive over the next two seconds.
				assertNull(server.next(2_500));
				// With the entry gone, a new subscribe would publish its first quote
				// unconditionally, since the processor publishes whenever nothing is stored for
				// the CUSIP.
				assertFalse(benchmarkMap.containsKey("91282CJL6"));
			} finally {
				// Processors stop before the client and endpoint; the threads are daemons, so one
				// that does not end cannot keep the JVM running.
				subscriptionProcessor.conclude();
				quoteProcessor.conclude();
				blpapiClient.conclude();
				endpoint.close();
			}
		}
	}
}
