/*
 * Runs the security description path end to end and holds the thread helpers that the other job
 * tests share. The first test wires the client to request and response queues, a
 * TestWebSocketServer, and the request and response processors. It sends one DescriptionRequest
 * with four ISINs and expects four answers: full descriptions for two, and DescriptionUnavailable
 * carrying only the ISIN for the two others. The second test gives the endpoint no request queue
 * and expects a MOCK-source description back.
 */
package com.garnenex.bondpub;

import com.garnenex.bloomberg.blpapi.BLPAPIClient;
import com.garnenex.commons.model.Issue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecurityDescriptionJobTest {

	@Test
	@Timeout(30)
	void describesKnownSecuritiesAndReportsUnknownOnes() throws Exception {
		ConcurrentLinkedQueue<List<String>> requestQueue = new ConcurrentLinkedQueue<>();
		ConcurrentLinkedQueue<Issue> responseQueue = new ConcurrentLinkedQueue<>();
		// The subscription queue, event queue and benchmark map are null because only the
		// description side is used.
		BLPAPIClient blpapiClient = startClient(new BLPAPIClient("localhost", 8194, requestQueue, responseQueue, null, null, null));

		try (TestWebSocketServer server = new TestWebSocketServer()) {
			SecurityDescriptionClientEndpoint endpoint = new SecurityDescriptionClientEndpoint(server.uri(), requestQueue);
			endpoint.initialize();
			RequestProcessor requestProcessor = new RequestProcessor(requestQueue, endpoint, responseQueue, blpapiClient);
			ResponseProcessor responseProcessor = new ResponseProcessor(responseQueue, endpoint);
			start(requestProcessor);
			start(responseProcessor);
			try {
				server.send("DescriptionRequest|{\"isins\":[\"US30231GAT94\",\"US91282CJL62\",\"XX0000000000\",\"XX0000000001\"]}");
				List<String> messages = new ArrayList<>();
				// Exactly one message per ISIN is read, each within 10 seconds. The order is not
				// assumed, so the checks below use anyMatch and contains.
				for (int i = 0; i < 4; ++i) {
					String message = server.next(10_000);
					assertNotNull(message, "description " + i);
					messages.add(message);
				}
				assertTrue(messages.stream().anyMatch(m -> m.startsWith("Description|")
						&& m.contains("\"isin\":\"US30231GAT94\"") && m.contains("\"market\":\"US_CORPORATE\"")), messages::toString);
				assertTrue(messages.stream().anyMatch(m -> m.startsWith("Description|")
						&& m.contains("\"isin\":\"US91282CJL62\"") && m.contains("\"market\":\"US_TREASURY\"")), messages::toString);
				// The test expects the JSON of a bare Issue to hold nothing but the isin.
				assertTrue(messages.contains("DescriptionUnavailable|{\"isin\":\"XX0000000000\"}"), messages::toString);
				// A security error without a subcategory, and securities from partial responses.
				assertTrue(messages.contains("DescriptionUnavailable|{\"isin\":\"XX0000000001\"}"), messages::toString);
			} finally {
				requestProcessor.conclude();
				responseProcessor.conclude();
				blpapiClient.conclude();
				endpoint.close();
			}
		}
	}

	@Test
	@Timeout(30)
	void answersWithMockDescriptionWithoutRequestQueue() throws Exception {
		try (TestWebSocketServer server = new TestWebSocketServer()) {
			// The request queue is null; the test expects the endpoint itself to answer with a
			// MOCK description.
			SecurityDescriptionClientEndpoint endpoint = new SecurityDescriptionClientEndpoint(server.uri(), null);
			// Before a session opens, a send fails with the IOException it declares.
			assertThrows(IOException.class, () -> endpoint.sendMessage("Description|{}"));
			endpoint.initialize();
			server.send("DescriptionRequest|{\"isins\":[\"US0000000001\"]}");
			String message = server.next(10_000);
			assertNotNull(message);
			assertTrue(message.startsWith("Description|"), message);
			assertTrue(message.contains("\"source\":\"MOCK\"") && message.contains("\"isin\":\"US0000000001\""), message);
			// Text without a request objective is ignored.
			server.send("Unknown|{}");
			// A null from next means nothing arrived within the second, so the unknown objective
			// got no reply.
			assertEquals(null, server.next(1_000));
			endpoint.close();
		}
	}

	/** Runs the client on its own thread, as Main does, until its sessions are ready. */
	static BLPAPIClient startClient(BLPAPIClient blpapiClient) throws InterruptedException {
		// Polls isReady every 50 ms; the calling test's Timeout ends the wait if the client never
		// becomes ready.
		start(blpapiClient);
		while (!blpapiClient.isReady())
			Thread.sleep(50);
		return blpapiClient;
	}

	static void start(Runnable runnable) {
		// Naming the thread after the class makes the processors' running and completed log lines
		// identify them.
		Thread thread = new Thread(runnable, runnable.getClass().getSimpleName());
		// Daemon threads cannot keep the JVM alive after the tests if a conclude is missed.
		thread.setDaemon(true);
		thread.start();
	}
}
