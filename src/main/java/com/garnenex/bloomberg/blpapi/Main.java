/*
 * Runs the client process: reads two environment variables and a properties file named by the
 * system property garnenex.propertiesFileName, then drives a supervision loop. The loop keeps a
 * BLPAPIClient thread and up to four processor threads alive, and keeps up to two web socket
 * endpoints open. Each endpoint path is switched on only when its URI property is present.
 * Switching it on creates the concurrent queues (and, for benchmarks, a map) that are then passed
 * to the client, the endpoint and its processors. The outer loop initializes the endpoints and
 * sends credentials, and the inner loop checks readiness, pings, restarts dead threads and logs
 * queue sizes. The static flags run and running, the runMonitor lock and conclude() coordinate
 * shutdown, which can start from stop(), the JVM shutdown hook or the loop ending.
 */
package com.garnenex.bloomberg.blpapi;

import com.garnenex.bondpub.BenchmarkClientEndpoint;
import com.garnenex.bondpub.BenchmarkClientEndpointException;
import com.garnenex.bondpub.BenchmarkQuoteProcessor;
import com.garnenex.bondpub.BenchmarkSubscriptionProcessor;
import com.garnenex.bondpub.RequestProcessor;
import com.garnenex.bondpub.ResponseProcessor;
import com.garnenex.bondpub.SecurityDescriptionClientEndpoint;
import com.garnenex.bondpub.SecurityDescriptionClientEndpointException;
import com.garnenex.bondpub.websocket.AuthorizationCredentials;
import com.garnenex.commons.model.Benchmark;
import com.garnenex.commons.model.BenchmarkSubscription;
import com.garnenex.commons.model.DetailLevel;
import com.garnenex.commons.model.Issue;

import io.sentry.Sentry;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {

    static final String applicationName = "BLPAPI Client";
    static final String applicationVersion = "1.2.6";
    private static final String className = Main.class.getName();
    private static final Logger logger = Logger.getLogger(className);

    /**
     * Read from the COMPUTERNAME environment variable; may stay null, in which case it is still
     * passed into the authorization credentials.
     */
    private static String computerName;
    private static String userName;
    private static String blpHost;
    private static int blpPort;
    /**
     * Null when the property is absent, which switches off the whole security description path: no
     * endpoint, no request or response queues, and no request or response processors.
     */
    private static String consumerUriString = null;
    /**
     * Null when the property is absent, which switches off the benchmark path: no endpoint, no
     * subscription or event queues, no benchmark map and no benchmark processors.
     */
    private static String benchmarkUriString = null;
    /**
     * Optional; stays null when the property is missing and is handed to BenchmarkQuoteProcessor
     * as given.
     */
    private static Double benchmarkAskYieldDeltaTolerance = null;
    private static Double benchmarkBidYieldDeltaTolerance = null;

    /**
     * Created once per run() call, and torn down and set back to null by conclude().
     */
    private static BLPAPIClient blpapiClient = null;
    private static Thread bloombergApiClientThread = null;

    /**
     * Each processor is built lazily in the inner loop and reused for the rest of the run; only
     * its thread is replaced when it dies.
     */
    private static RequestProcessor requestProcessor = null;
    private static Thread requestProcessorThread = null;

    private static ResponseProcessor responseProcessor = null;
    private static Thread responseProcessorThread = null;

    private static BenchmarkSubscriptionProcessor benchmarkSubscriptionProcessor = null;
    private static Thread benchmarkSubscriptionProcessorThread = null;

    private static BenchmarkQuoteProcessor benchmarkQuoteProcessor = null;
    private static Thread benchmarkQuoteProcessorThread = null;

    /**
     * Guards writes to run and is the object the inner loop waits on, so the notifyAll in
     * conclude() cuts the seven-second wait short.
     */
    private static final Object runMonitor = new Object();
    /**
     * Set by run() before the loop starts and cleared by conclude(); both the outer and inner
     * loops stop once it is false.
     */
    private static volatile boolean run = false;
    /**
     * True from just before the supervision loop until run()'s finally block; conclude() polls it
     * to wait for the loop to finish.
     */
    private static volatile boolean running = false;
    /**
     * Set by the inner loop when the client or an endpoint is not ready or a ping fails, so
     * control drops back to the outer loop to re-initialize.
     */
    private static boolean reinitialize;

    public static void main(String[] args) {
        String msg;

        try {
            // The hook is registered first so that conclude() still runs at JVM exit even if the
            // rest of startup throws.
            shutdown.setName("Shutdown " + className);
            Runtime.getRuntime().addShutdownHook(shutdown);

            Sentry.init(options -> {
                // With external configuration enabled, Sentry may also read its settings from
                // outside the code, such as environment variables or a properties file.
                options.setEnableExternalConfiguration(true);
                options.setRelease(String.format("%s@%s", applicationName, applicationVersion));
            });

            logger.entering(className, "main", args);

            msg = String.format("%s version %s; thread '%s' started.", applicationName, applicationVersion, Thread.currentThread().getName());
            logger.log(Level.INFO, msg);
            System.out.println(msg);

            String name;

            name = "COMPUTERNAME";
            computerName = System.getenv(name);
            if (computerName == null) {
                logger.log(Level.WARNING, "Environment variable '" + name + "' is not set.\n\tThis may affect ability to run multiple instances.");
            }

            name = "USERNAME";
            userName = System.getenv(name);
            if (userName == null) {
                logger.log(Level.WARNING, "Environment variable '" + name + "' is not set.\n\tThis may affect ability to identify multiple instances.");
            }

            // A missing system property ends startup at once through the catch below, before any
            // file is opened.
            String propertyKey = "garnenex.propertiesFileName";
            String propertiesFileName = System.getProperty(propertyKey);
            if (propertiesFileName == null) {
                throw new Exception("System property '" + propertyKey + "' is not present.\n\tPlease set it to the application properties file name.");
            }

            FileInputStream fileInputStream = new FileInputStream(propertiesFileName);
            Properties properties = new Properties();
            try (fileInputStream) {
                properties.load(fileInputStream);
            }
            // Properties are read once here; changing the file later has no effect on a running
            // process.

            propertyKey = "blpHost";
            String propertyValue = properties.getProperty(propertyKey);
            // May be null if the key is absent; it is passed unchanged to the BLPAPIClient
            // constructor.
            blpHost = propertyValue;

            propertyKey = "blpPort";
            propertyValue = properties.getProperty(propertyKey);
            // Integer.parseInt throws NumberFormatException if the key is missing or not a number,
            // which the catch below logs as a fatal exception.
            blpPort = Integer.parseInt(propertyValue);

            propertyKey = "consumerUriString";
            propertyValue = properties.getProperty(propertyKey);
            consumerUriString = propertyValue;

            propertyKey = "benchmarkUriString";
            propertyValue = properties.getProperty(propertyKey);
            benchmarkUriString = propertyValue;

            propertyKey = "benchmarkAskYieldDeltaTolerance";
            propertyValue = properties.getProperty(propertyKey);
            // The optional tolerances are parsed only when present; a malformed value throws
            // NumberFormatException and ends startup.
            if (propertyValue != null) {
                benchmarkAskYieldDeltaTolerance = Double.parseDouble(propertyValue);
                logger.log(Level.INFO, String.format("Property '%s' set to (%s)", propertyKey, benchmarkAskYieldDeltaTolerance));
            }

            propertyKey = "benchmarkBidYieldDeltaTolerance";
            propertyValue = properties.getProperty(propertyKey);
            if (propertyValue != null) {
                benchmarkBidYieldDeltaTolerance = Double.parseDouble(propertyValue);
                logger.log(Level.INFO, String.format("Property '%s' set to (%s)", propertyKey, benchmarkBidYieldDeltaTolerance));
            }

            logger.log(Level.INFO, "Processing initiated.");

            // Blocks until the supervision loop ends, either because run was cleared or because an
            // exception escaped the loop.
            run();

            logger.log(Level.INFO, "Processing completed.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fatal exception.", e);
        } finally {
            msg = "Thread '" + Thread.currentThread().getName() + "' ending.";
            logger.log(Level.INFO, msg);
            System.out.println(msg);

            logger.exiting(className, "main");
        }
    }

    /**
     * Clears run and wakes the loop through conclude(), then blocks until the loop has finished
     * and all worker threads have died.
     */
    public static void stop() {
        logger.entering(className, "stop");
        logger.log(Level.INFO, "Stop procedure(s) initiated.");

        conclude();

        logger.log(Level.INFO, "Stop procedure(s) completed.");
        logger.exiting(className, "stop");
    }

    /**
     * Builds the shared queues and endpoints, then loops until run is cleared. The outer loop
     * (re)starts the client thread, waits for the client to be ready, initializes endpoints and
     * sends credentials. The inner loop supervises every seven seconds until something needs
     * re-initializing. Each outer pass, including any pass left by continue, goes through the
     * finally block, which adds a seven-second pause while run is still set.
     */
    private static void run() throws Exception {
        URI consumerUri;
        ConcurrentLinkedQueue<List<String>> requestQueue;
        ConcurrentLinkedQueue<Issue> responseQueue;
        // Queues exist only when their path is enabled; later code relies on the endpoint being
        // non-null to know that its queues are non-null too.
        if (consumerUriString == null) {
            consumerUri = null;
            requestQueue = null;
            responseQueue = null;
        } else {
            try {
                consumerUri = new URI(consumerUriString);
            } catch (URISyntaxException e) {
                // A malformed URI in the properties stops the whole run before any thread is
                // started.
                throw new Exception("Invalid URI (" + consumerUriString + ")", e);
            }

            requestQueue = new ConcurrentLinkedQueue<>();
            responseQueue = new ConcurrentLinkedQueue<>();
        }

        URI benchmarkUri;
        ConcurrentLinkedQueue<BenchmarkSubscription> subscriptionQueue;
        ConcurrentLinkedQueue<Benchmark> eventQueue;
        ConcurrentHashMap<String, Benchmark> benchmarkMap;
        if (benchmarkUriString == null) {
            benchmarkUri = null;
            subscriptionQueue = null;
            eventQueue = null;
            benchmarkMap = null;
        } else {
            try {
                benchmarkUri = new URI(benchmarkUriString);
            } catch (URISyntaxException e) {
                throw new Exception("Invalid URI (" + benchmarkUriString + ")", e);
            }

            subscriptionQueue = new ConcurrentLinkedQueue<>();
            eventQueue = new ConcurrentLinkedQueue<>();
            benchmarkMap = new ConcurrentHashMap<>();
        }

        // Receives null queues and map for any disabled path; the same queue instances go to the
        // endpoints and processors below, which is how the threads exchange data.
        blpapiClient = new BLPAPIClient(blpHost, blpPort, requestQueue, responseQueue, subscriptionQueue, eventQueue, benchmarkMap);

        // run is set under the monitor that conclude() uses, so a concurrent conclude() sees a
        // consistent flag before it calls notifyAll.
        synchronized (runMonitor) {
            run = true;
        }

        // Set before the try so that the finally block, which clears it, always pairs with this
        // assignment.
        running = true;

        try {
            SecurityDescriptionClientEndpoint securityDescriptionClientEndpoint;
            if (consumerUri == null) {
                securityDescriptionClientEndpoint = null;
            } else {
                // Each endpoint is constructed once and reused across every close and initialize
                // cycle, so processors built with it keep working after a reconnect.
                securityDescriptionClientEndpoint = new SecurityDescriptionClientEndpoint(consumerUri, requestQueue);
            }

            BenchmarkClientEndpoint benchmarkClientEndpoint;
            if (benchmarkUri == null) {
                benchmarkClientEndpoint = null;
            } else {
                benchmarkClientEndpoint = new BenchmarkClientEndpoint(benchmarkUri, subscriptionQueue);
            }

            // Failure-logging throttle for each endpoint: the first initialize failure logs SEVERE
            // and later ones log INFO until the counter reaches 60. The counter then resets to 1
            // and that failure logs SEVERE again. Example: failures 1, 60 and 119 log SEVERE, all
            // others INFO. The counters are kept across successful passes for the whole run.
            boolean logDescriptionWebsocketInitializeExceptionAsSevere = true;
            int logDescriptionWebsocketInitializeExceptionCount = 0;
            boolean logBenchmarkWebsocketInitializeExceptionAsSevere = true;
            int logBenchmarkWebsocketInitializeExceptionCount = 0;
            int logWebsocketInitializeExceptionCountReset = 60;

            while (run) {
                try {

                    // The same blpapiClient instance is restarted on a new thread whenever its
                    // previous thread has died.
                    if ((bloombergApiClientThread == null) || (!bloombergApiClientThread.isAlive())) {
                        if (bloombergApiClientThread != null) {
                            logger.log(Level.WARNING, String.format("Thread '%s' is dead; restarting...", bloombergApiClientThread.getName()));
                        }

                        bloombergApiClientThread = startThread(blpapiClient, 0);
                    }

                    // While the client is not ready, both endpoints are closed each pass, and the
                    // continue passes through the finally block's seven-second pause before the
                    // readiness check runs again.
                    if (!blpapiClient.isReady()) {
                        logger.log(Level.INFO, String.format("'%s' not ready.", blpapiClient.getClass()
                            .getSimpleName()));

                        if (securityDescriptionClientEndpoint != null) {
                            logger.log(Level.FINE, String.format("Closing '%s'...", securityDescriptionClientEndpoint.getClass()
                                .getSimpleName()));

                            securityDescriptionClientEndpoint.close();
                        }

                        if (benchmarkClientEndpoint != null) {
                            logger.log(Level.FINE, String.format("Closing '%s'...", benchmarkClientEndpoint.getClass()
                                .getSimpleName()));

                            benchmarkClientEndpoint.close();
                        }

                        continue;
                    }

                    if (securityDescriptionClientEndpoint != null) {
                        try {
                            securityDescriptionClientEndpoint.initialize();
                        } catch (SecurityDescriptionClientEndpointException e) {
                            // Pre-increment means the first failure makes the count 1; reaching 60
                            // resets it to 1 and re-arms the SEVERE level.
                            if (++logDescriptionWebsocketInitializeExceptionCount >= logWebsocketInitializeExceptionCountReset) {
                                logDescriptionWebsocketInitializeExceptionCount = 1;
                                logDescriptionWebsocketInitializeExceptionAsSevere = true;
                            }

                            Level level;
                            if (logDescriptionWebsocketInitializeExceptionAsSevere) {
                                logDescriptionWebsocketInitializeExceptionAsSevere = false;

                                level = Level.SEVERE;
                            } else {
                                level = Level.INFO;
                            }

                            // Together with the finally block's seven-second pause, a failed
                            // initialize waits about 67 seconds before the next attempt.
                            byte timeout = 60;
                            logger.log(level, String.format("Failure to initialize '%s'; sleeping %d seconds before retry.", securityDescriptionClientEndpoint.getClass()
                                .getSimpleName(), timeout), e);

                            try {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(timeout));
                            } catch (InterruptedException e1) {
                                logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e1);
                            }

                            continue;
                        }

                        // Credentials carry "BLP", a FULL detail level and the computer and user
                        // names from the environment, either of which may be null.
                        DetailLevel[] detailLevels = {DetailLevel.FULL};

                        AuthorizationCredentials authorizationCredentials = new AuthorizationCredentials("BLP", detailLevels, computerName);
                        authorizationCredentials.setUserName(userName);

                        try {
                            securityDescriptionClientEndpoint.sendMessage(authorizationCredentials);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "Failure to send authorization credentials; re-initializing...", e);

                            securityDescriptionClientEndpoint.close();

                            byte timeout = 60;
                            logger.log(Level.INFO, String.format("Sleeping %d seconds before re-initializing.", timeout));

                            try {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(timeout));
                            } catch (InterruptedException e1) {
                                logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e1);
                            }

                            continue;
                        }

                        logger.log(Level.INFO, String.format("Sent authorization credentials (%s).", authorizationCredentials));
                    }

                    if (benchmarkClientEndpoint != null) {
                        try {
                            // Initialized on every outer pass, unlike the credentials send, which
                            // happens only on the security description path.
                            benchmarkClientEndpoint.initialize();
                        } catch (BenchmarkClientEndpointException e) {
                            if (++logBenchmarkWebsocketInitializeExceptionCount >= logWebsocketInitializeExceptionCountReset) {
                                logBenchmarkWebsocketInitializeExceptionCount = 1;
                                logBenchmarkWebsocketInitializeExceptionAsSevere = true;
                            }

                            Level level;
                            if (logBenchmarkWebsocketInitializeExceptionAsSevere) {
                                logBenchmarkWebsocketInitializeExceptionAsSevere = false;

                                level = Level.SEVERE;
                            } else {
                                level = Level.INFO;
                            }

                            byte timeout = 60;
                            logger.log(level, String.format("Failure to initialize '%s'; sleeping %d seconds before retry.", benchmarkClientEndpoint.getClass()
                                .getSimpleName(), timeout), e);

                            try {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(timeout));
                            } catch (InterruptedException e1) {
                                logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e1);
                            }

                            continue;
                        }
                    }

                    // Cleared before each inner loop so that a request from the previous cycle
                    // does not end the new cycle at once.
                    reinitialize = false;

                    // Starting at 0 makes the first inner pass report queue sizes, since the
                    // current time minus 0 is far more than 60000 ms.
                    long lastStatusTime = 0;
                    // Each failed check sets reinitialize and continues, which leaves this loop;
                    // the outer try then runs its finally pause and the outer loop re-initializes
                    // everything.
                    while (run && !reinitialize) {
                        if (!blpapiClient.isReady()) {
                            logger.log(Level.INFO, String.format("'%s' not ready.", blpapiClient.getClass()
                                .getSimpleName()));

                            reinitialize = true;
                            continue;
                        }

                        if (securityDescriptionClientEndpoint != null) {
                            if (!securityDescriptionClientEndpoint.isReady()) {
                                logger.log(Level.WARNING, String.format("Web socket '%s' not ready; re-initializing...", securityDescriptionClientEndpoint.getClass()
                                    .getSimpleName()));

                                reinitialize = true;
                                continue;
                            }

                            try {
                                // The ping is the liveness probe; an IOException closes the
                                // endpoint and waits 60 seconds before forcing re-initialization.
                                securityDescriptionClientEndpoint.pingRemoteEndpoint();
                            } catch (IOException e) {
                                logger.log(Level.WARNING, "Failure to ping remote endpoint; re-initializing...", e);

                                securityDescriptionClientEndpoint.close();

                                byte timeout = 60;
                                logger.log(Level.INFO, String.format("Sleeping %d seconds before retry.", timeout));

                                try {
                                    Thread.sleep(TimeUnit.SECONDS.toMillis(timeout));
                                } catch (InterruptedException e1) {
                                    logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e1);
                                }

                                reinitialize = true;
                                continue;
                            }
                        }

                        if (benchmarkClientEndpoint != null) {
                            if (!benchmarkClientEndpoint.isReady()) {
                                logger.log(Level.WARNING, String.format("Web socket '%s' not ready; re-initializing...", benchmarkClientEndpoint.getClass()
                                    .getSimpleName()));

                                reinitialize = true;
                                continue;
                            }

                            try {
                                benchmarkClientEndpoint.pingRemoteEndpoint();
                            } catch (IOException e) {
                                logger.log(Level.WARNING, "Failure to ping remote endpoint; re-initializing...", e);

                                benchmarkClientEndpoint.close();

                                byte timeout = 60;
                                logger.log(Level.INFO, String.format("Sleeping %d seconds before retry.", timeout));

                                try {
                                    Thread.sleep(TimeUnit.SECONDS.toMillis(timeout));
                                } catch (InterruptedException e1) {
                                    logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e1);
                                }

                                reinitialize = true;
                                continue;
                            }
                        }

                        if (securityDescriptionClientEndpoint != null) {
                            // Processors are built once and survive re-initialization; on each
                            // pass only their threads are checked and restarted if dead.
                            if (responseProcessor == null) {
                                responseProcessor = new ResponseProcessor(responseQueue, securityDescriptionClientEndpoint);
                            }

                            if ((responseProcessorThread == null) || (!responseProcessorThread.isAlive())) {
                                if (responseProcessorThread != null) {
                                    logger.log(Level.WARNING, String.format("Thread '%s' is dead; restarting...", responseProcessorThread.getName()));
                                }

                                responseProcessorThread = startThread(responseProcessor, 0);
                            }

                            if (requestProcessor == null) {
                                // Shares requestQueue with the endpoint and responseQueue with the
                                // response processor, and also receives the client.
                                requestProcessor = new RequestProcessor(requestQueue, securityDescriptionClientEndpoint, responseQueue, blpapiClient);
                            }

                            if ((requestProcessorThread == null) || (!requestProcessorThread.isAlive())) {
                                if (requestProcessorThread != null) {
                                    logger.log(Level.WARNING, String.format("Thread '%s' is dead; restarting...", requestProcessorThread.getName()));
                                }

                                requestProcessorThread = startThread(requestProcessor, 0);
                            }
                        }

                        if (benchmarkClientEndpoint != null) {
                            if (benchmarkSubscriptionProcessor == null) {
                                // Shares subscriptionQueue with the endpoint and eventQueue with
                                // the quote processor, and also receives the client.
                                benchmarkSubscriptionProcessor = new BenchmarkSubscriptionProcessor(subscriptionQueue, benchmarkClientEndpoint, eventQueue, blpapiClient);
                            }

                            if ((benchmarkSubscriptionProcessorThread == null) || (!benchmarkSubscriptionProcessorThread.isAlive())) {
                                if (benchmarkSubscriptionProcessorThread != null) {
                                    logger.log(Level.WARNING, String.format("Thread '%s' is dead; restarting...", benchmarkSubscriptionProcessorThread.getName()));
                                }

                                benchmarkSubscriptionProcessorThread = startThread(benchmarkSubscriptionProcessor, 0);
                            }

                            if (benchmarkQuoteProcessor == null) {
                                // Receives the optional yield tolerances, which may be null when
                                // the properties did not set them.
                                benchmarkQuoteProcessor = new BenchmarkQuoteProcessor(eventQueue, benchmarkMap, benchmarkClientEndpoint, benchmarkAskYieldDeltaTolerance, benchmarkBidYieldDeltaTolerance);
                            }

                            if ((benchmarkQuoteProcessorThread == null) || (!benchmarkQuoteProcessorThread.isAlive())) {
                                if (benchmarkQuoteProcessorThread != null) {
                                    logger.log(Level.WARNING, String.format("Thread '%s' is dead; restarting...", benchmarkQuoteProcessorThread.getName()));
                                }

                                benchmarkQuoteProcessorThread = startThread(benchmarkQuoteProcessor, 0);
                            }
                        }

                        boolean reportStatus = false;
                        long currentTime = System.currentTimeMillis();
                        // Queue sizes are reported at most once every 60 seconds, and the inner
                        // loop wakes about every seven seconds.
                        if ((currentTime - lastStatusTime) > TimeUnit.SECONDS.toMillis(60)) { // one minute (60 seconds) interval
                            lastStatusTime = currentTime;

                            int queueSize;

                            // Non-empty queues have their sizes logged. An empty queue sets
                            // reportStatus instead, which raises the waiting message below to
                            // INFO. Example: request queue 3 and response queue 0 logs the request
                            // count, and the waiting line is logged at INFO. When both paths are
                            // disabled, reportStatus stays false.
                            if (securityDescriptionClientEndpoint != null) {
                                queueSize = requestQueue.size();
                                if (queueSize > 0) {
                                    logger.log(Level.INFO, String.format("Request queue contains (%d) elements.", queueSize));
                                } else {
                                    reportStatus = true;
                                }

                                queueSize = responseQueue.size();
                                if (queueSize > 0) {
                                    logger.log(Level.INFO, String.format("Response queue contains (%d) elements.", queueSize));
                                } else {
                                    reportStatus = true;
                                }
                            }

                            if (benchmarkClientEndpoint != null) {
                                queueSize = subscriptionQueue.size();
                                if (queueSize > 0) {
                                    logger.log(Level.INFO, String.format("BenchmarkSubscription queue contains (%d) elements.", queueSize));
                                } else {
                                    reportStatus = true;
                                }

                                queueSize = eventQueue.size();
                                if (queueSize > 0) {
                                    logger.log(Level.INFO, String.format("Event queue contains (%d) elements.", queueSize));
                                } else {
                                    reportStatus = true;
                                }
                            }
                        }

                        // Waiting on runMonitor rather than sleeping lets conclude() end this
                        // seven-second wait early through notifyAll.
                        int seconds = 7;

                        logger.log(reportStatus ? Level.INFO : Level.FINE, String.format("Waiting every %d second(s) to check child threads.", seconds));

                        synchronized (runMonitor) {
                            try {
                                runMonitor.wait(TimeUnit.SECONDS.toMillis(seconds));
                            } catch (InterruptedException e) {
                                logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e);
                            }
                        }
                    }
                } finally {
                    // The pause is skipped once run is cleared, so shutdown does not wait an extra
                    // seven seconds here.
                    if (run) {
                        byte timeout = 7;
                        logger.log(Level.INFO, String.format("Sleeping %d seconds before resuming.", timeout));

                        try {
                            Thread.sleep(TimeUnit.SECONDS.toMillis(timeout));
                        } catch (InterruptedException e1) {
                            logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e1);
                        }
                    }
                }
            }

        } finally {
            // Cleared before calling conclude() so that a conclude() polling in another thread can
            // go on; this call then finds running false and stops the worker threads itself, or
            // skips any that were already cleared.
            running = false;
            conclude();
        }
    }

    /**
     * Synchronized because it can be reached at once from stop(), the shutdown hook and run()'s
     * finally block; later calls find the fields already null and only log. Stops threads in a
     * fixed order: benchmark subscription processor, request processor, client, response
     * processor, then benchmark quote processor.
     */
    private static synchronized void conclude() {
        String msg;

        msg = "Cleaning up...";
        logger.log(Level.INFO, msg);

        // When the loop is active, clearing run ends it at its next check; the wait wake-up helps
        // only the inner loop's wait, so a pass in a 60-second sleep is polled here until it ends.
        if (running) {
            synchronized (runMonitor) {
                run = false;

                runMonitor.notifyAll();
            }

            // running is cleared in run()'s finally block, so this polling ends only after the
            // loop has fully exited.
            while (running) {
                byte timeoutSeconds = 1;
                logger.log(Level.INFO, String.format("Sleeping %d seconds for processing to complete.", timeoutSeconds));

                try {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(timeoutSeconds));
                } catch (InterruptedException e) {
                    logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e);
                }
            }
        }

        // Each teardown block follows the same pattern: ask the runnable to conclude only if its
        // thread is alive, poll every second until the thread dies, then null both references in
        // finally blocks so a later call skips this block.
        if (benchmarkSubscriptionProcessor != null) {
            try {
                if (benchmarkSubscriptionProcessorThread != null) {
                    try {
                        if (benchmarkSubscriptionProcessorThread.isAlive()) {
                            logger.log(Level.INFO, String.format("Concluding thread '%s'.", benchmarkSubscriptionProcessorThread.getName()));

                            benchmarkSubscriptionProcessor.conclude();
                        }
                        while (benchmarkSubscriptionProcessorThread.isAlive()) {
                            int seconds = 1;
                            logger.log(Level.INFO, String.format("Waiting %d seconds for thread '%s' to die...", seconds, benchmarkSubscriptionProcessorThread.getName()));

                            try {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
                            } catch (InterruptedException e) {
                                logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e);
                            }
                        }
                        logger.log(Level.INFO, String.format("Thread '%s' has died.", benchmarkSubscriptionProcessorThread.getName()));
                    } finally {
                        benchmarkSubscriptionProcessorThread = null;
                    }
                }
            } finally {
                benchmarkSubscriptionProcessor = null;
            }
        }

        // Same teardown pattern for the request processor thread.
        if (requestProcessor != null) {
            try {
                if (requestProcessorThread != null) {
                    try {
                        if (requestProcessorThread.isAlive()) {
                            logger.log(Level.INFO, String.format("Concluding thread '%s'.", requestProcessorThread.getName()));

                            requestProcessor.conclude();
                        }
                        while (requestProcessorThread.isAlive()) {
                            int seconds = 1;
                            logger.log(Level.INFO, String.format("Waiting %d seconds for thread '%s' to die...", seconds, requestProcessorThread.getName()));

                            try {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
                            } catch (InterruptedException e) {
                                logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e);
                            }
                        }
                        logger.log(Level.INFO, String.format("Thread '%s' has died.", requestProcessorThread.getName()));
                    } finally {
                        requestProcessorThread = null;
                    }
                }
            } finally {
                requestProcessor = null;
            }
        }

        // Same teardown pattern for the client; this runs after the request processor and before
        // the response processor.
        if (blpapiClient != null) {
            try {
                if (bloombergApiClientThread != null) {
                    try {
                        if (bloombergApiClientThread.isAlive()) {
                            logger.log(Level.INFO, String.format("Concluding thread '%s'.", bloombergApiClientThread.getName()));

                            blpapiClient.conclude();
                        }
                        while (bloombergApiClientThread.isAlive()) {
                            int seconds = 1;
                            logger.log(Level.INFO, String.format("Waiting %d seconds for thread '%s' to die...", seconds, bloombergApiClientThread.getName()));

                            try {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
                            } catch (InterruptedException e) {
                                logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e);
                            }
                        }
                        logger.log(Level.INFO, String.format("Thread '%s' has died.", bloombergApiClientThread.getName()));
                    } finally {
                        bloombergApiClientThread = null;
                    }
                }
            } finally {
                blpapiClient = null;
            }
        }

        // Same teardown pattern for the response processor thread.
        if (responseProcessor != null) {
            try {
                if (responseProcessorThread != null) {
                    try {
                        if (responseProcessorThread.isAlive()) {
                            logger.log(Level.INFO, String.format("Concluding thread '%s'.", responseProcessorThread.getName()));

                            responseProcessor.conclude();
                        }
                        while (responseProcessorThread.isAlive()) {
                            int seconds = 1;
                            logger.log(Level.INFO, String.format("Waiting %d seconds for thread '%s' to die...", seconds, responseProcessorThread.getName()));

                            try {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
                            } catch (InterruptedException e) {
                                logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e);
                            }
                        }
                        logger.log(Level.INFO, String.format("Thread '%s' has died.", responseProcessorThread.getName()));
                    } finally {
                        responseProcessorThread = null;
                    }
                }
            } finally {
                responseProcessor = null;
            }
        }

        // Same teardown pattern for the benchmark quote processor, which is stopped last.
        if (benchmarkQuoteProcessor != null) {
            try {
                if (benchmarkQuoteProcessorThread != null) {
                    try {
                        if (benchmarkQuoteProcessorThread.isAlive()) {
                            logger.log(Level.INFO, String.format("Concluding thread '%s'.", benchmarkQuoteProcessorThread.getName()));

                            benchmarkQuoteProcessor.conclude();
                        }
                        while (benchmarkQuoteProcessorThread.isAlive()) {
                            int seconds = 1;
                            logger.log(Level.INFO, String.format("Waiting %d seconds for thread '%s' to die...", seconds, benchmarkQuoteProcessorThread.getName()));

                            try {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
                            } catch (InterruptedException e) {
                                logger.log(Level.INFO, "Unexpected interruption during sleep delay.", e);
                            }
                        }
                        logger.log(Level.INFO, String.format("Thread '%s' has died.", benchmarkQuoteProcessorThread.getName()));
                    } finally {
                        benchmarkQuoteProcessorThread = null;
                    }
                }
            } finally {
                benchmarkQuoteProcessor = null;
            }
        }

        msg = "Cleanup complete.";
        logger.log(Level.INFO, msg);
    }

    /**
     * Registered as the JVM shutdown hook in main; this static field is initialized when the class
     * loads, so it exists before main runs.
     */
    private static Thread shutdown = new Thread() {
        @Override
        public void run() {
            String msg = String.format("Running thread name (%s).", this.getName());
            logger.log(Level.WARNING, msg);
            System.out.println(msg);

            try {
                // If the loop is still active, this blocks until run() has exited and every worker
                // thread has died.
                conclude();
            } finally {
                msg = String.format("Ending thread name (%s).", this.getName());
                logger.log(Level.INFO, msg);
                System.out.println(msg);

                // Only the handlers attached directly to this class's logger are flushed; handlers
                // on parent loggers are not touched here.
                Handler[] handlers = logger.getHandlers();
                for (Handler h:handlers) {
                    h.flush();
                }
            }
        }
    };

    /**
     * Names the thread after the runnable's simple class name, so restarted threads keep the same
     * name in logs. Every call in this class passes 0, so each thread inherits the caller's
     * priority.
     */
    private static final Thread startThread(Runnable runnable, int priority) {
        Thread thread;

        thread = new Thread(runnable, runnable.getClass()
            .getSimpleName());
        // a priority below the minimum keeps the inherited priority
        if (priority >= Thread.MIN_PRIORITY) {
            thread.setPriority(priority);
        }

        logger.log(Level.INFO, String.format("Starting thread '%s'.", thread.getName()));

        thread.start();
        // Polls once a second until isAlive reports true, so callers only get back a thread that
        // has begun running.
        while (!thread.isAlive()) {
            int seconds = 1;
            logger.log(Level.INFO, String.format("Waiting %d seconds for thread '%s' to start...", seconds, thread.getName()));

            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
            } catch (InterruptedException e) {
                logger.log(Level.WARNING, "Unexpected interruption during sleep delay.", e);
            }
        }

        logger.log(Level.INFO, String.format("Started thread '%s'.", thread.getName()));

        return thread;
    }

}
