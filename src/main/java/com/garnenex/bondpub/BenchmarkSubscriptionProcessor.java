/*
 * Runs a consumer loop over the subscription queue that the WebSocket endpoint fills, applying
 * each request to the market data client in arrival order. While the queue is empty the thread
 * waits on the queue's monitor. Otherwise it peeks at the head and removes it only once the client
 * call succeeds. If the client is not ready it sleeps a second and retries the same head. A client
 * exception triggers reinitialize and the head stays queued for another attempt. conclude clears
 * the loop flag and wakes the waiting thread so the loop can end.
 */
package com.garnenex.bondpub;

import com.garnenex.bloomberg.blpapi.BLPAPIClient;
import com.garnenex.bloomberg.blpapi.BLPAPIClientException;
import com.garnenex.commons.model.Benchmark;
import com.garnenex.commons.model.BenchmarkSubscription;
import com.garnenex.commons.model.SubscriptionAction;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BenchmarkSubscriptionProcessor implements Runnable {
	private static final String className = BenchmarkSubscriptionProcessor.class.getName();

	private static final Logger 					logger 							= Logger.getLogger(className);

	/**
	 * True from construction and cleared by conclude, so a conclude before run starts still
	 * stops it; volatile so the loop sees conclude's write. The while condition is checked once
	 * per pass.
	 */
	private volatile boolean run = true;

	private final ConcurrentLinkedQueue<BenchmarkSubscription> subscriptionQueue;

	private final ConcurrentLinkedQueue<Benchmark> quoteQueue;

	private BenchmarkClientEndpoint benchmarkClientEndpoint;
	private final BLPAPIClient blpapiClient;

	/**
	 * Built once from the client's field constant and passed on every subscribe call.
	 */
	private static final List<String> mktDataFields = Arrays.asList(BLPAPIClient.MKT_DATA_FIELDS);

	/**
	 * Constructor takes the subscription queue, the client endpoint, the quote queue and the BLPAPI client.
	 */
	public BenchmarkSubscriptionProcessor(ConcurrentLinkedQueue<BenchmarkSubscription> subscriptionQueue,
												 BenchmarkClientEndpoint benchmarkClientEndpoint,
												 ConcurrentLinkedQueue<Benchmark> quoteQueue,
												 BLPAPIClient blpapiClient) {
		this.subscriptionQueue = subscriptionQueue;
		this.benchmarkClientEndpoint = benchmarkClientEndpoint;
		this.quoteQueue = quoteQueue;
		this.blpapiClient = blpapiClient;
	}

	/**
	 * Main processing loop.
	 */
	@Override
	public void run() {

		try {
			logger.log(Level.INFO, String.format("Thread '%s' is running.", Thread.currentThread().getName()));

			// Reset to 1 before each sleep, so every wait for the client lasts one second.
			int waitSeconds = 1;
			// Starting at 0 makes the first not-ready wait log at INFO.
			long lastStatusTime = 0L;  // Report status every minute if waits for BLPAPI client.

			while (run) {
				/*
				 * Check if something to process from queue.
				 */

				if (subscriptionQueue.isEmpty()) {
					synchronized (subscriptionQueue) {
						try {
							logger.log(Level.FINE, "Waiting on read queue...");
							if (run && subscriptionQueue.isEmpty()) subscriptionQueue.wait();
							logger.log(Level.FINE, "Read queue wait notified.");
						} catch (InterruptedException e) {
							logger.log(Level.WARNING, "Problem while waiting on read queue.", e);
						}
					}
					continue;
				} else {
					// peek leaves the request at the head until it is handled, so deferred or
					// failed requests are retried before any later ones.
					BenchmarkSubscription benchmarkSubscription = subscriptionQueue.peek();
					if (benchmarkSubscription == null) {
						logger.log(Level.FINE, "No element in queue.");
						continue;
					}

					SubscriptionAction subscriptionAction = benchmarkSubscription.getSubscriptionAction();

					List<String> securities = benchmarkSubscription.getSubscriptionElements();
					// A null list, for example from the JSON literal null, cannot be applied, so
					// the request is discarded to unblock the queue.
					if (securities == null) {
						logger.log(Level.WARNING, String.format("No securities in list to '%s'.", subscriptionAction));
						subscriptionQueue.remove(benchmarkSubscription);
						continue;
					}

					switch (subscriptionAction) {
						case SUBSCRIBE:
							if (blpapiClient.isReady()) {
								try {
									logger.log(Level.INFO, "Subscribing to market data at BLP for one or more securities.");
									blpapiClient.subscribeMktData(securities, mktDataFields);
									// The request is removed only after subscribeMktData returns.
									// On an exception it stays at the head and is retried on the
									// next pass.
									subscriptionQueue.remove(benchmarkSubscription);
								} catch (BLPAPIClientException e) {
									logger.log(Level.SEVERE, "Unable to subscribe to market data at BLP; re-initializing...", e);
									// After reinitialize, the next pass retries the same request,
									// or sleeps if the client is not yet ready.
									blpapiClient.reinitialize();
								}
							} else {
								boolean shouldLog = false;
								long currentTime = System.currentTimeMillis();
								// Throttles the status log. A wait at t=0 logs at INFO because
								// lastStatusTime starts at 0; waits at 1 s, 2 s and so on log at
								// FINE. The first wait more than 60,000 ms after the last INFO
								// entry, say at 61 s, logs at INFO again.
								if (currentTime - lastStatusTime > TimeUnit.SECONDS.toMillis(60L)) {
									lastStatusTime = currentTime;
									shouldLog = true;
								} else {
									shouldLog = false;
								}
								waitSeconds = 1;
								logger.log(shouldLog ? Level.INFO : Level.FINE,
										String.format("Sleeping %d seconds waiting for '%s' to be ready.", waitSeconds,
												blpapiClient.getClass().getSimpleName()));
								try {
									Thread.sleep(TimeUnit.SECONDS.toMillis(waitSeconds));
								} catch (InterruptedException e) {
									logger.log(Level.WARNING, "Interrupted unexpectedly.", e);
								}
								logger.log(shouldLog ? Level.INFO : Level.FINE, "Resuming processing.");
							}
							break;

						case UNSUBSCRIBE:
							if (blpapiClient.isReady()) {
								try {
									logger.log(Level.INFO, "Un-subscribing from market data at BLP for one or more securities.");
									blpapiClient.unsubscribeMktData(securities);
									subscriptionQueue.remove(benchmarkSubscription);
								} catch (BLPAPIClientException e) {
									logger.log(Level.SEVERE, "Unable to un-subscribe to market data at BLP; re-initializing...", e);
									blpapiClient.reinitialize();
								}
							} else {
								boolean shouldLog = false;
								long currentTime = System.currentTimeMillis();
								if (currentTime - lastStatusTime > TimeUnit.SECONDS.toMillis(60L)) {
									lastStatusTime = currentTime;
									shouldLog = true;
								} else {
									shouldLog = false;
								}
								waitSeconds = 1;
								logger.log(shouldLog ? Level.INFO : Level.FINE,
										String.format("Sleeping %d seconds waiting for '%s' to be ready.", waitSeconds,
												blpapiClient.getClass().getSimpleName()));
								try {
									Thread.sleep(TimeUnit.SECONDS.toMillis(waitSeconds));
								} catch (InterruptedException e) {
									logger.log(Level.WARNING, "Interrupted unexpectedly.", e);
								}
								logger.log(shouldLog ? Level.INFO : Level.FINE, "Resuming processing.");
							}
							break;

						default:
							// Requests with an unrecognized action are removed so they cannot
							// block the queue.
							subscriptionQueue.remove(benchmarkSubscription);
							logger.log(Level.WARNING, String.format("Unexpected '%s' value (%s).", subscriptionAction.getClass().getSimpleName(),
									subscriptionAction));
							break;
					}
				}

				/*
				 * Allow other threads use of the CPU.
				 */
				Thread.yield();  // Give other threads a chance to do some work.
			}

		} catch(Exception e) {
			// Any exception escaping the loop ends the thread after this log entry; queued
			// requests stay where they are.
			logger.log(Level.SEVERE, String.format("Fatal exception in thread '%s'.", Thread.currentThread().getName()), e);
		} finally {
			logger.log(Level.INFO, String.format("Thread '%s' is completed.", Thread.currentThread().getName()));
		}
	}

	/**
	 * Conclude processing.
	 */
	public void conclude() {
		// The loop ends at its next check of run. If the thread is in the one-second sleep, it
		// finishes that sleep and one pass first.
		run = false;

		// Wake the processing thread if it is waiting on the queue.
		synchronized (subscriptionQueue) {
			// Wakes a thread blocked in wait so it reaches the while check and sees run is false.
			subscriptionQueue.notifyAll();
		}

	}

}
