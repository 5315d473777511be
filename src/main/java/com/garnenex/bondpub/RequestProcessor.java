/*
 * Drains a shared queue of ISIN batches on its own thread and sends each batch through the
 * BLPAPIClient as a reference data request for a fixed field list. While the queue is empty the
 * loop waits on the queue's monitor. Otherwise it peeks the head batch and removes it only after a
 * successful send, so a failed or deferred batch stays at the head and is retried. conclude,
 * called from another thread, clears the run flag and wakes the waiting thread so the loop can
 * exit.
 */
package com.garnenex.bondpub;

import com.garnenex.bloomberg.blpapi.BLPAPIClient;
import com.garnenex.commons.model.Issue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Takes ISIN lists from the request queue and sends them as reference data requests. */
public class RequestProcessor implements Runnable {
	private static final String className = RequestProcessor.class.getName();
	private static final Logger logger = Logger.getLogger(className);
	
	/**
	 * This flag is volatile so the worker sees conclude's write from another thread. It starts
	 * true, so a conclude issued before run starts still stops the worker.
	 */
	private volatile boolean run = true;
	
	private final ConcurrentLinkedQueue<List<String>> requestQueue;
	private final ConcurrentLinkedQueue<Issue> responseQueue;
	private SecurityDescriptionClientEndpoint securityDescriptionClientEndpoint;
	private final BLPAPIClient blpapiClient;
	private static final List<String> refDataFields = Arrays.asList(BLPAPIClient.REF_DATA_FIELDS);
	
	public RequestProcessor(
		ConcurrentLinkedQueue<List<String>> requestQueue,
		SecurityDescriptionClientEndpoint securityDescriptionClientEndpoint,
		ConcurrentLinkedQueue<Issue> responseQueue,
		BLPAPIClient blpapiClient
	) {
		this.requestQueue = requestQueue;
		this.securityDescriptionClientEndpoint = securityDescriptionClientEndpoint;
		this.responseQueue = responseQueue;
		this.blpapiClient = blpapiClient;
	}
	
	@Override
	public void run() {
		
		try {
			logger.log(Level.INFO, String.format("Thread '%s' is running.", Thread.currentThread().getName()));
			
			while (run) {
				if (requestQueue.isEmpty()) {
					synchronized (requestQueue) {
						try {
							logger.log(Level.FINE, "Waiting on read queue...");
							// Rechecked under the lock, so a batch or conclude that came after the
							// check above is not missed; otherwise blocks until something calls
							// notify or notifyAll on requestQueue, as conclude does. An interrupt is
							// only logged and the loop rechecks, so interrupting alone does not stop
							// the thread.
							if (run && requestQueue.isEmpty()) requestQueue.wait();
							logger.log(Level.FINE, "Read queue wait notified.");
						} catch (InterruptedException e) {
							logger.log(Level.WARNING, "Problem while waiting on read queue.", e);
						}
					}
				} else {
					// peek leaves the batch queued; it is taken out only after the send below
					// succeeds.
					List<String> isins = requestQueue.peek();
					
					if (isins == null)
						logger.log(Level.FINE, "No element in queue.");
					else {
						logger.log(Level.INFO, String.format("Received '%s' request message:\n\tISIN(s) (%s)",
								isins.getClass().getSimpleName(), isins));
						
						if (blpapiClient.isReady()) {
							try {
								logger.log(Level.INFO, String.format("Sending reference data request to '%s' for (%d) securities.", "BLP", isins.size()));
								
								blpapiClient.sendRefDataRequest(BLPAPIClient.SECURITY_SOURCE_ISIN, isins, refDataFields);
								
								// Because removal comes after the send, an IOException leaves the
								// batch at the head, and the next pass resends the same ISINs
								// after reinitialize.
								requestQueue.remove(isins);
							} catch (IOException e) {
								logger.log(Level.SEVERE, String.format("Unable to send reference data request to '%s'; re-initializing...", "BLP"), e);
								blpapiClient.reinitialize();
							}
						} else {
							// While the client is not ready, the batch is kept and the loop polls
							// once a second instead of dropping it.
							final byte timeoutSeconds = 1; 
							
							logger.log(Level.INFO, String.format("Sleeping %d seconds waiting for '%s' to be ready.", timeoutSeconds, blpapiClient.getClass().getSimpleName()));
							
							try {
								Thread.sleep(TimeUnit.SECONDS.toMillis(timeoutSeconds));
							} catch (InterruptedException interrupted) {
								logger.log(Level.WARNING, "Interrupted unexpectedly.", interrupted);
							}
							
							logger.log(Level.INFO, "Resuming processing.");
						}
					}
				}
				
				Thread.yield();
			}
		} catch (Exception e) {
			// Any other exception ends the loop and the thread for good, leaving the remaining
			// batches in the queue.
			logger.log(Level.SEVERE, String.format("Fatal exception in thread '%s'.", Thread.currentThread().getName()), e);
		} finally {
			logger.log(Level.INFO, String.format("Thread '%s' is completed.", Thread.currentThread().getName()));
		}
	}
	
	public void conclude() {
		// run is cleared before notifyAll so the woken thread sees false when it rechecks the loop
		// condition. The notify sits inside synchronized because notifyAll requires holding the
		// monitor.
		run = false;

		synchronized (requestQueue) {
			requestQueue.notifyAll();
		}
	}
}
