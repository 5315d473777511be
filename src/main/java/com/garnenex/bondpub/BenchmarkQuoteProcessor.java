/*
 * Runs a consumer loop over the quote queue that the market data handler fills and publishes
 * benchmark updates over the benchmark web socket. While the queue is empty the thread waits on
 * the queue's monitor. Otherwise it peeks at the head and removes it only once it is handled; while
 * the endpoint is not ready it sleeps a second and retries the same head. Each queued Benchmark
 * carries only what its market data message held, so it is merged into a copy of the last
 * published Benchmark for its CUSIP. The merged Benchmark is published, and stored in the
 * benchmark map, when none was published yet or when a yield moved by more than its tolerance; a
 * null tolerance publishes any change. conclude clears the loop flag and wakes the waiting thread.
 */
package com.garnenex.bondpub;

import com.garnenex.commons.dto.BenchmarkDTO;
import com.garnenex.commons.dto.DTOException;
import com.garnenex.commons.model.Benchmark;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BenchmarkQuoteProcessor implements Runnable {
	private static final String className = BenchmarkQuoteProcessor.class.getName();

	private static final Logger 					logger 							= Logger.getLogger(className);

	/**
	 * True from construction and cleared by conclude, so a conclude before run starts still
	 * stops it. The while condition is checked once per pass.
	 */
	private volatile boolean run = true;

	private final ConcurrentLinkedQueue<Benchmark> quoteQueue;

	/**
	 * The last Benchmark published per CUSIP.
	 */
	private final ConcurrentHashMap<String, Benchmark> benchmarkMap;

	private final BenchmarkClientEndpoint benchmarkClientEndpoint;

	private final Double askYieldDeltaTolerance;
	private final Double bidYieldDeltaTolerance;

	public BenchmarkQuoteProcessor(ConcurrentLinkedQueue<Benchmark> quoteQueue,
										  ConcurrentHashMap<String, Benchmark> benchmarkMap,
										  BenchmarkClientEndpoint benchmarkClientEndpoint,
										  Double askYieldDeltaTolerance,
										  Double bidYieldDeltaTolerance) {
		this.quoteQueue = quoteQueue;
		this.benchmarkMap = benchmarkMap;
		this.benchmarkClientEndpoint = benchmarkClientEndpoint;
		this.askYieldDeltaTolerance = askYieldDeltaTolerance;
		this.bidYieldDeltaTolerance = bidYieldDeltaTolerance;
	}

	/**
	 * Main processing loop.
	 */
	@Override
	public void run() {

		try {
			logger.log(Level.INFO, String.format("Thread '%s' is running.", Thread.currentThread().getName()));

			// Starting at 0 makes the first not-ready wait log at INFO.
			long lastStatusTime = 0L;  // Report status every minute if waits for the endpoint.

			while (run) {
				if (quoteQueue.isEmpty()) {
					synchronized (quoteQueue) {
						try {
							logger.log(Level.FINE, "Waiting on read queue...");
							if (run && quoteQueue.isEmpty()) quoteQueue.wait();
							logger.log(Level.FINE, "Read queue wait notified.");
						} catch (InterruptedException e) {
							logger.log(Level.WARNING, "Problem while waiting on read queue.", e);
						}
					}
					continue;
				}

				Benchmark quote = quoteQueue.peek();
				if (quote == null) {
					logger.log(Level.FINE, "No element in queue.");
					continue;
				}

				if (benchmarkClientEndpoint.isReady()) {
					Benchmark published = benchmarkMap.get(quote.getCusip());
					Benchmark benchmark = merge(published, quote);
					if (isToBePublished(published, benchmark)) {
						try {
							logger.log(Level.FINE, String.format("Publishing benchmark (%s).", benchmark));
							benchmarkClientEndpoint.sendMessage(BenchmarkDTO.translate(benchmark));
							benchmarkMap.put(benchmark.getCusip(), benchmark);
							quoteQueue.remove(quote);
						} catch (DTOException e) {
							logger.log(Level.SEVERE, String.format("Unable to translate benchmark (%s); discarding.", benchmark), e);
							quoteQueue.remove(quote);
						} catch (IOException e) {
							logger.log(Level.SEVERE, String.format("Unable to publish benchmark (%s).", benchmark), e);
						}
					} else {
						logger.log(Level.FINE, String.format("Benchmark (%s) within tolerance; not published.", benchmark));
						quoteQueue.remove(quote);
					}
				} else {
					boolean shouldLog;
					long currentTime = System.currentTimeMillis();
					if (currentTime - lastStatusTime > TimeUnit.SECONDS.toMillis(60L)) {
						lastStatusTime = currentTime;
						shouldLog = true;
					} else {
						shouldLog = false;
					}
					int waitSeconds = 1;
					logger.log(shouldLog ? Level.INFO : Level.FINE,
							String.format("Sleeping %d seconds waiting for '%s' to be ready.", waitSeconds,
									benchmarkClientEndpoint.getClass().getSimpleName()));
					try {
						Thread.sleep(TimeUnit.SECONDS.toMillis(waitSeconds));
					} catch (InterruptedException e) {
						logger.log(Level.WARNING, "Interrupted unexpectedly.", e);
					}
					logger.log(shouldLog ? Level.INFO : Level.FINE, "Resuming processing.");
				}

				Thread.yield();  // Give other threads a chance to do some work.
			}

		} catch(Exception e) {
			logger.log(Level.SEVERE, String.format("Fatal exception in thread '%s'.", Thread.currentThread().getName()), e);
		} finally {
			logger.log(Level.INFO, String.format("Thread '%s' is completed.", Thread.currentThread().getName()));
		}
	}

	/**
	 * Copies the published Benchmark, if any, and lays over it every field the quote carries.
	 */
	private static Benchmark merge(Benchmark published, Benchmark quote) {
		Benchmark benchmark = new Benchmark(quote.getCusip());
		if (published != null) {
			benchmark.setAskPrice(published.getAskPrice());
			benchmark.setAskYield(published.getAskYield());
			benchmark.setAskUpdateDateTime(published.getAskUpdateDateTime());
			benchmark.setBidPrice(published.getBidPrice());
			benchmark.setBidYield(published.getBidYield());
			benchmark.setBidUpdateDateTime(published.getBidUpdateDateTime());
		}
		if (quote.getAskPrice() != null) benchmark.setAskPrice(quote.getAskPrice());
		if (quote.getAskYield() != null) benchmark.setAskYield(quote.getAskYield());
		if (quote.getAskUpdateDateTime() != null) benchmark.setAskUpdateDateTime(quote.getAskUpdateDateTime());
		if (quote.getBidPrice() != null) benchmark.setBidPrice(quote.getBidPrice());
		if (quote.getBidYield() != null) benchmark.setBidYield(quote.getBidYield());
		if (quote.getBidUpdateDateTime() != null) benchmark.setBidUpdateDateTime(quote.getBidUpdateDateTime());
		return benchmark;
	}

	private boolean isToBePublished(Benchmark published, Benchmark benchmark) {
		if (published == null)
			return true;
		if (askYieldDeltaTolerance == null && bidYieldDeltaTolerance == null)
			return !benchmark.areYieldsEqual(published);
		return isBeyondTolerance(published.getAskYield(), benchmark.getAskYield(), askYieldDeltaTolerance)
				|| isBeyondTolerance(published.getBidYield(), benchmark.getBidYield(), bidYieldDeltaTolerance);
	}

	/**
	 * A yield that appears counts as moved; with no tolerance any change counts.
	 */
	private static boolean isBeyondTolerance(Double publishedYield, Double yield, Double tolerance) {
		if (publishedYield == null || yield == null)
			return publishedYield != yield;
		if (tolerance == null)
			return publishedYield.compareTo(yield) != 0;
		return Math.abs(yield - publishedYield) > tolerance;
	}

	/**
	 * Conclude processing.
	 */
	public void conclude() {
		run = false;

		synchronized (quoteQueue) {
			quoteQueue.notifyAll();
		}
	}

}
