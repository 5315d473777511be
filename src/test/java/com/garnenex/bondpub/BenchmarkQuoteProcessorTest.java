/*
 * Drives BenchmarkQuoteProcessor with an endpoint that is always ready and records each message
 * instead of sending it. A queue of quotes for one CUSIP is drained, and the published messages
 * show which merged Benchmarks the tolerance rules let through.
 */
package com.garnenex.bondpub;

import com.garnenex.commons.model.Benchmark;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BenchmarkQuoteProcessorTest {

	/** Records what would be published instead of sending it. */
	static class RecordingEndpoint extends BenchmarkClientEndpoint {
		/**
		 * A thread-safe list, since the processor thread adds while the test thread reads.
		 */
		final List<String> sent = new CopyOnWriteArrayList<>();

		RecordingEndpoint() {
			super(URI.create("ws://localhost/"), new ConcurrentLinkedQueue<>());
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void sendMessage(String message) {
			sent.add(message);
		}
	}

	private static Benchmark quote(Double askYield, Double bidYield) {
		Benchmark benchmark = new Benchmark("91282CJL6");
		benchmark.setAskYield(askYield);
		benchmark.setBidYield(bidYield);
		return benchmark;
	}

	/**
	 * The queue is full before the thread starts, so the processor never waits on the monitor. The
	 * test polls up to 100 times 50 ms for an empty queue; because the processor removes a quote
	 * only after handling it, an empty queue means every quote was handled. The CUSIP prefix is
	 * stripped so the assertions compare only the yield fields.
	 */
	private static List<String> publish(Double askTolerance, Double bidTolerance, Benchmark... quotes) throws Exception {
		ConcurrentLinkedQueue<Benchmark> queue = new ConcurrentLinkedQueue<>(List.of(quotes));
		RecordingEndpoint endpoint = new RecordingEndpoint();
		BenchmarkQuoteProcessor processor = new BenchmarkQuoteProcessor(queue, new ConcurrentHashMap<>(), endpoint, askTolerance, bidTolerance);
		SecurityDescriptionJobTest.start(processor);
		for (int i = 0; i < 100 && !queue.isEmpty(); ++i)
			Thread.sleep(50);
		processor.conclude();
		return endpoint.sent.stream().map(message -> message.replaceFirst("UpdateBenchmark\\|\\{\"cusip\":\"91282CJL6\",", "")).toList();
	}

	@Test
	@Timeout(30)
	void publishesOnlyYieldMovesBeyondTolerance() throws Exception {
		// With ask 0.01 and bid 0.02: 4.005 moves ask by 0.005 and 4.115 moves bid by 0.015, both
		// within tolerance and not stored. 4.02 moves ask by 0.02 from the stored 4.0, so it is
		// published with bid 4.1 carried over. 4.13 moves bid by 0.03 from 4.1, the last published
		// bid.
		List<String> sent = publish(0.01, 0.02,
				quote(4.0, 4.1),     // first for the CUSIP: published
				quote(4.005, null),  // ask within tolerance
				quote(null, 4.115),  // bid within its own, wider tolerance
				quote(4.02, null),   // ask beyond: merged with the published bid
				quote(null, 4.13));  // bid beyond, measured from the last published bid
		assertEquals(List.of(
				"\"askYield\":4.0,\"bidYield\":4.1}",
				"\"askYield\":4.02,\"bidYield\":4.1}",
				"\"askYield\":4.02,\"bidYield\":4.13}"), sent);
	}

	@Test
	@Timeout(30)
	void publishesAnyYieldChangeWithoutTolerance() throws Exception {
		// With both tolerances null, any yield difference publishes: the second quote merges to
		// the same 4.0 and 4.1, while 4.1001 differs.
		List<String> sent = publish(null, null,
				quote(4.0, 4.1),
				quote(4.0, null),     // unchanged
				quote(null, 4.1001));
		assertEquals(List.of(
				"\"askYield\":4.0,\"bidYield\":4.1}",
				"\"askYield\":4.0,\"bidYield\":4.1001}"), sent);
	}
}
