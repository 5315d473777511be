/*
 * Drains the shared queue of Issues that the reference data handler fills and publishes each one
 * over the security description web socket. While the queue is empty the loop waits on the
 * queue's monitor. Otherwise it peeks the head Issue and removes it only after a successful send,
 * so a deferred or failed Issue stays at the head and is retried. A full description goes out as
 * Description|json; a bare Issue, holding only the ISIN of a security that could not be described,
 * goes out as DescriptionUnavailable|json. conclude, called from another thread, clears the run
 * flag and wakes the waiting thread so the loop can exit.
 */
package com.garnenex.bondpub;

import com.garnenex.commons.model.Issue;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Takes Issues from the response queue and sends them to the security description server. */
public class ResponseProcessor implements Runnable {
	private static final String className = ResponseProcessor.class.getName();
	private static final Logger logger = Logger.getLogger(className);

	/**
	 * This flag is volatile so the worker sees conclude's write from another thread. It starts
	 * true, so a conclude issued before run starts still stops the worker.
	 */
	private volatile boolean run = true;

	private final ConcurrentLinkedQueue<Issue> responseQueue;
	private final SecurityDescriptionClientEndpoint securityDescriptionClientEndpoint;

	public ResponseProcessor(
		ConcurrentLinkedQueue<Issue> responseQueue,
		SecurityDescriptionClientEndpoint securityDescriptionClientEndpoint
	) {
		this.responseQueue = responseQueue;
		this.securityDescriptionClientEndpoint = securityDescriptionClientEndpoint;
	}

	@Override
	public void run() {

		try {
			logger.log(Level.INFO, String.format("Thread '%s' is running.", Thread.currentThread().getName()));

			while (run) {
				if (responseQueue.isEmpty()) {
					synchronized (responseQueue) {
						try {
							logger.log(Level.FINE, "Waiting on read queue...");
							if (run && responseQueue.isEmpty()) responseQueue.wait();
							logger.log(Level.FINE, "Read queue wait notified.");
						} catch (InterruptedException e) {
							logger.log(Level.WARNING, "Problem while waiting on read queue.", e);
						}
					}
				} else {
					Issue issue = responseQueue.peek();

					if (issue == null)
						logger.log(Level.FINE, "No element in queue.");
					else if (securityDescriptionClientEndpoint.isReady()) {
						try {
							// Only the transformer sets the source, so an Issue without one is the
							// bare ISIN of a security that has no description.
							if (issue.getSource() == null) {
								logger.log(Level.INFO, String.format("Sending description unavailable for ISIN (%s).", issue.getIsin()));
								securityDescriptionClientEndpoint.sendMessage(SecurityDescriptionClientEndpoint.OBJECTIVE_UNAVAILABLE + "|"
										+ securityDescriptionClientEndpoint.getGson().toJson(issue));
							} else {
								logger.log(Level.INFO, String.format("Sending description for ISIN (%s).", issue.getIsin()));
								securityDescriptionClientEndpoint.sendMessage(issue);
							}

							responseQueue.remove(issue);
						} catch (IOException e) {
							logger.log(Level.SEVERE, String.format("Unable to send description for ISIN (%s).", issue.getIsin()), e);
						}
					} else {
						// While the endpoint is not ready, the Issue is kept and the loop polls
						// once a second instead of dropping it.
						final byte timeoutSeconds = 1;

						logger.log(Level.INFO, String.format("Sleeping %d seconds waiting for '%s' to be ready.", timeoutSeconds, securityDescriptionClientEndpoint.getClass().getSimpleName()));

						try {
							Thread.sleep(TimeUnit.SECONDS.toMillis(timeoutSeconds));
						} catch (InterruptedException interrupted) {
							logger.log(Level.WARNING, "Interrupted unexpectedly.", interrupted);
						}

						logger.log(Level.INFO, "Resuming processing.");
					}
				}

				Thread.yield();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, String.format("Fatal exception in thread '%s'.", Thread.currentThread().getName()), e);
		} finally {
			logger.log(Level.INFO, String.format("Thread '%s' is completed.", Thread.currentThread().getName()));
		}
	}

	public void conclude() {
		run = false;

		synchronized (responseQueue) {
			responseQueue.notifyAll();
		}
	}
}
