/*
 * Keeps two BLPAPI sessions alive from a worker thread: one for the market-data service and one
 * for the reference-data service. run loops while the run flag is set and calls initialize
 * whenever the initialize flag is raised. initialize stops any existing sessions, starts new ones
 * with the stored options and the constructor's event handlers, opens their services, and
 * re-subscribes every key in benchmarkMap. Other threads steer it through reinitialize, which
 * raises that flag, and conclude, which clears run and waits on runMonitor until run's cleanup has
 * stopped both sessions. sendRefDataRequest, subscribeMktData and unsubscribeMktData use the
 * sessions that initialize built, so they need a successful initialize first.
 */
package com.garnenex.bloomberg.blpapi;

import com.bloomberglp.blpapi.CorrelationID;
import com.bloomberglp.blpapi.Datetime;
import com.bloomberglp.blpapi.DuplicateCorrelationIDException;
import com.bloomberglp.blpapi.Element;
import com.bloomberglp.blpapi.Logging;
import com.bloomberglp.blpapi.Name;
import com.bloomberglp.blpapi.NotFoundException;
import com.bloomberglp.blpapi.Request;
import com.bloomberglp.blpapi.Service;
import com.bloomberglp.blpapi.Session;
import com.bloomberglp.blpapi.SessionOptions;
import com.bloomberglp.blpapi.Subscription;
import com.bloomberglp.blpapi.SubscriptionIterator;
import com.bloomberglp.blpapi.SubscriptionList;
import com.garnenex.commons.model.Benchmark;
import com.garnenex.commons.model.BenchmarkSubscription;
import com.garnenex.commons.model.Issue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements Runnable so main can hand the instance to a Thread. Instance fields hold per-client
 * session state. The static d_ fields and application hold command-line state shared by main,
 * parseCommandLine and the shutdown hook.
 */
public class BLPAPIClient implements Runnable {

	/**
	 * applicationName reuses the simple class name, and together with applicationVersion it only
	 * feeds the startup banner that main logs and prints.
	 */
	private static final String applicationName = BLPAPIClient.class.getSimpleName();
	private static final String applicationVersion = "1.2.6";
	
	private static final String className = BLPAPIClient.class.getName();
	/**
	 * The logger is keyed by the fully qualified class name, and the shutdown hook flushes this
	 * logger's handlers so the last messages are written before the JVM exits.
	 */
	private static final Logger logger = Logger.getLogger(className);
	
	/**
	 * d_host and d_port stay null unless -ip or -p is given; a null value makes the constructors
	 * skip the setter, so SessionOptions keeps its own default.
	 */
	private static String d_host = null;	// IP address
	private static Integer d_port = null;	// TCP port number
	/**
	 * The command-line constructor writes these statics; every instance shares them.
	 */
	private static List<String> d_securities = null;
	private static List<String> d_fields = null;

	/**
	 * Set by main only after parsing succeeds; the shutdown hook calls conclude on it only when it
	 * is non-null, so an early return such as -h leaves nothing to stop.
	 */
	private static BLPAPIClient application;

	/**
	 * runMonitor guards writes to run and is the monitor conclude waits on; running is true from
	 * the start of run until its cleanup finishes, just before notifyAll.
	 */
	private final Object runMonitor = new Object();
	private volatile boolean run = false;
	private volatile boolean running = false;

	/**
	 * The market-data options are null in the command-line constructor; that constructor also
	 * leaves the market-data handler null, so initialize never reads these options there.
	 */
	private final SessionOptions sessionOptionsMktData;
	private final SessionOptions sessionOptionsRefData;

	// Session for "//blp/mktdata" service
	private Session sessionMktData = null;
	// Session for "//blp/refdata" service
	private Session sessionRefData = null;
	
	/**
	 * Each handler is null when its output queue is null, and a null handler is how initialize
	 * decides not to start or open that session.
	 */
	private final EventHandlerMktData eventHandlerMktData;
	private final EventHandlerRefData eventHandlerRefData;
	
	/**
	 * These identifiers are passed to Session.openService and Session.getService; the market-data
	 * one is also set as the default subscription service.
	 */
	private static final String serviceIdentifierMktData = "//blp/mktdata";
	private static final String serviceIdentifierRefData = "//blp/refdata";
	
	/**
	 * CUSIP is set as the default topic prefix of the market-data session. SECURITY_SOURCE_ISIN
	 * yields "/isin/", a value a caller can pass as securitySource to sendRefDataRequest, which
	 * prepends it to each security.
	 */
	private static final String TOPIC_PREFIX_CUSIP = "cusip";
	private static final String TOPIC_PREFIX_ISIN = "isin";
	public static final String SECURITY_SOURCE_ISIN = "/" + TOPIC_PREFIX_ISIN + "/";
	
	/**
	 * Element names of the ReferenceDataRequest that sendRefDataRequest fills.
	 */
	private static final Name SECURITIES = Name.getName("securities");
	private static final Name FIELDS = Name.getName("fields");
	
	/**
	 * Fields initialize uses when it re-subscribes the benchmarkMap keys after a session restart.
	 */
	public static final String[] MKT_DATA_FIELDS = new String[] {
			"ASK_YIELD"
			, "BID_YIELD"
	};

	/**
	 * Public field mnemonics a caller can pass as the fields argument of sendRefDataRequest; that
	 * method appends them in the order given here.
	 */
	public static final String[] REF_DATA_FIELDS = new String[] {
			"ID_ISIN"
			, "ID_CUSIP"
			, "NAME"
			, "ISSUER_BULK"
			, "STATE_CODE"
			, "MARKET_SECTOR_DES" 

			, "SECURITY_TYP"
			, "SECURITY_TYP2" 
			, "ZERO_CPN"
			, "MTN_FLAG"
			, "CONVERTIBLE" 
			, "IS_CD" 

			, "MATURITY"
			, "SALE_DT"
			, "ISSUE_DT"
			, "FIRST_CPN_DT"
			, "INT_ACC_DT"
			, "FIRST_SETTLE_DT" 
			, "FXOPT_DELIVERY_DATE"

			, "CPN"
			, "CPN_FREQ"
			, "DAY_CNT"
			, "DAY_CNT_DES"

			, "STEPUP_CPN_SCHEDULE"
			, "SINKABLE"
			, "PUTABLE" 
			, "NXT_PUT_DT" 
			, "NXT_PUT_PX" 

			, "MUNI_ISSUE_TYP" 
			, "MUNI_TAX_CODE" 
			, "MUNI_BANK_QUAL" 
			, "MUNI_ADV_RFND_TYP"
			, "MUNI_ADV_RFND_PX"
			, "MUNI_ADV_RFND_DT"
			, "CREDIT_ENHANCEMENTS" 
			, "MUNI_ISSUER_DES_2ND_LINE" 

			, "CALLABLE"
			, "DEFAULTED"
			, "DEFAULT_DATE"
			, "DISTRESSED_SECURITY"
			, "COMPLETELY_CALLED"
			, "MM_LOC_EXPIRE"

			, "144A_FLAG"
			, "MAKE_WHOLE_CALL" 
			, "RTG_MOODY" 
			, "RTG_MDY_LT_UNDL" 
			, "RTG_SP"
			, "RTG_SP_UNDERLYING" 
			, "RTG_FITCH"
			, "RTG_FITCH_UNDL" 

			, "NXT_CALL_DT"
			, "NXT_CALL_PX" 
			, "NXT_PAR_CALL_DT" 
			, "CALL_SCHEDULE"

			, "MTG_FACTOR"
			, "MTG_ACC_RT"
			, "MTG_ACC_RT_START_DT"
			, "MTG_ACC_RT_END_DT"
			, "MTG_WAL"
			, "MTG_WAC_CALC"
		};

	/** Subscription "CorrelationID" may just be the security identifier. 
	 *  See {@link BLPAPIClient#subscribeMktData(List, List)}
	 */
	private final ConcurrentLinkedQueue<List<String>> requestQueue;
	/**
	 * Given to EventHandlerRefData, which is the only consumer of this queue in the shown code.
	 */
	private final ConcurrentLinkedQueue<Issue> responseQueue;
	/**
	 * Stored for the caller's use; the constructor requires it to be paired with eventQueue.
	 */
	private final ConcurrentLinkedQueue<BenchmarkSubscription> subscriptionQueue;
	/**
	 * Given to EventHandlerMktData together with this client.
	 */
	private final ConcurrentLinkedQueue<Benchmark> eventQueue;
	/**
	 * Keys are security identifiers. initialize re-subscribes every key, and unsubscribeMktData
	 * removes the keys it unsubscribes.
	 */
	private final ConcurrentHashMap<String, Benchmark> benchmarkMap;
	
	/**
	 * The initialize flag is raised by run on start and by reinitialize. run clears it just before
	 * calling initialize() and raises it again if that call fails, so a request made during the
	 * call is kept. initializing makes a nested call return early. ready is true only after every
	 * step of initialize has completed.
	 */
	private volatile boolean initialize;
	private boolean initializing;
	private boolean ready = false;
	
	/** Constructor for command line invocation.
	 * 
	 * @param pHost
	 * @param pPort
	 * @param pSecurities
	 * @param pFields
	 */
	public BLPAPIClient(
			String pHost
			, Integer pPort
			, List<String> pSecurities
			, List<String> pFields
			) {
		// Command-line path: the securities and fields land in the shared statics, not in instance
		// fields.
		d_securities = pSecurities;
		d_fields = pFields;
		
		sessionOptionsMktData = null;
		
		// Only host and port are set on the reference-data options; a null argument keeps the
		// library default.
		sessionOptionsRefData = new SessionOptions();
		if (pHost != null)
			sessionOptionsRefData.setServerHost(pHost);
		if (pPort != null)
			sessionOptionsRefData.setServerPort(pPort);

		// No queues are supplied on this path, so the queue-driven features of the other
		// constructor do not apply here.
		requestQueue = null;
		responseQueue = null;
		subscriptionQueue = null;
		eventQueue = null;
		benchmarkMap = null;

		// With no market-data handler, initialize neither starts nor opens a market-data session
		// for this client, and never touches sessionOptionsMktData.
		eventHandlerMktData = null;
		eventHandlerRefData = new EventHandlerRefData(responseQueue, this);
	}
	
	/** Constructor when invoked by other Java application.
	 * 
	 * @param pHost TCP/IP host address or <b>null</b> for default.
	 * @param pPort TCP port number or <b>null</b> for default.
	 * @param requestQueue Concurrent queue to hold securities for reference data request.
	 * @param responseQueue Concurrent queue to hold securities from reference data response.
	 * @param subscriptionQueue Concurrent queue to hold securities for market data subscription.
	 * @param eventQueue Concurrent queue to hold securities from market data event.
	 * @param benchmarkMap Map to hold current {@link Benchmark}'s.
	 */
	public BLPAPIClient(
			String pHost
			, Integer pPort
			, ConcurrentLinkedQueue<List<String>> requestQueue
			, ConcurrentLinkedQueue<Issue> responseQueue
			, ConcurrentLinkedQueue<BenchmarkSubscription> subscriptionQueue
			, ConcurrentLinkedQueue<Benchmark> eventQueue
			, ConcurrentHashMap<String, Benchmark> benchmarkMap
			) {
		// Each queue pair must be both null or both non-null. For example, passing a requestQueue
		// with a null responseQueue throws at the second check.
		if (requestQueue == null && responseQueue != null)
			throw new IllegalArgumentException("Argument for 'requestQueue' parameter is null");
		if (responseQueue == null && requestQueue != null)
			throw new IllegalArgumentException("Argument for 'responseQueue' parameter is null");

		// The same pairing rule applies to subscriptionQueue and eventQueue, so together these
		// checks allow only all-null or all-non-null pairs.
		if (subscriptionQueue == null && eventQueue != null)
			throw new IllegalArgumentException("Argument for 'subscriptionQueue' parameter is null");
		if (eventQueue == null && subscriptionQueue != null)
			throw new IllegalArgumentException("Argument for 'eventQueue' parameter is null");
		
		// benchmarkMap is required whenever the market-data pair is present. This guarantees that
		// initialize can read benchmarkMap whenever eventHandlerMktData, and hence sessionMktData,
		// exists.
		if (benchmarkMap == null && subscriptionQueue != null && eventQueue != null)
			throw new IllegalArgumentException("Argument for 'benchmarkMap' parameter is null");
		
		sessionOptionsMktData = new SessionOptions();
		if (pHost != null)
			sessionOptionsMktData.setServerHost(pHost);
		if (pPort != null)
			sessionOptionsMktData.setServerPort(pPort);
		// With a default service and the CUSIP topic prefix, a Subscription built from a bare
		// security string, as subscribeMktData does, is resolved against the market-data service.
		sessionOptionsMktData.setDefaultSubscriptionService(serviceIdentifierMktData);
		sessionOptionsMktData.setDefaultTopicPrefix(TOPIC_PREFIX_CUSIP);

		// Reference-data options get no defaults, because sendRefDataRequest names the service and
		// prefixes each security itself.
		sessionOptionsRefData = new SessionOptions();
		if (pHost != null)
			sessionOptionsRefData.setServerHost(pHost);
		if (pPort != null)
			sessionOptionsRefData.setServerPort(pPort);

		this.requestQueue = requestQueue;
		this.responseQueue = responseQueue;
		this.subscriptionQueue = subscriptionQueue;
		this.eventQueue = eventQueue;
		this.benchmarkMap = benchmarkMap;

		// A handler is created only when its output queue exists. Each handler also receives this
		// client.
		eventHandlerMktData = eventQueue == null ? null : new EventHandlerMktData(eventQueue, this);
		eventHandlerRefData = responseQueue == null ? null : new EventHandlerRefData(responseQueue, this);
	}
	
	/**
	 * Reads a plain field written by other threads. It is false while initialize is in progress,
	 * after a failed initialize, and after run's cleanup.
	 */
	public boolean isReady() {
		return this.ready;
	}
	
	public static void main(String[] args) {
		try {
			// The hook is registered before anything else, so a JVM exit at any later point still
			// runs conclude once application is set.
			shutdown.setName("Shutdown " + className);
	        Runtime.getRuntime().addShutdownHook(shutdown);

			logger.entering(className, "main", args);
			String msg = String.format("%s version %s; thread '%s' started."
					, applicationName
					, applicationVersion
					, Thread.currentThread().getName()
					);
			logger.log(Level.INFO, msg);
			System.out.println(msg);
			
			// A false result, which only -h produces, returns before the client exists, so the
			// hook finds application null.
			if (!parseCommandLine(args))
				return;

			// Builds the client from the statics that parseCommandLine filled.
			application = new BLPAPIClient(d_host, d_port, d_securities, d_fields);
			// This first initialize runs on the main thread. If it throws, the catch below logs it
			// and the worker never starts. If it succeeds, run raises the flag again, so the
			// sessions are stopped and rebuilt once more on the worker thread.
			application.initialize();
            
            Thread thread = new Thread(application, application.getClass().getSimpleName());
    		logger.log(Level.INFO, String.format("Thread '%s' starting.", thread.getName()));
    		thread.start();
    		// Polls in one-second steps until the worker reports alive. main then returns, and the
    		// JVM stays up because the worker inherits main's non-daemon status.
    		while (!thread.isAlive()) {
    			final int seconds = 1;
        		logger.log(Level.INFO, String.format("Waiting %d seconds for thread '%s' to start...", seconds, thread.getName()));
    			Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
    		}
    		logger.log(Level.INFO, String.format("Started thread '%s'.", thread.getName()));
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Fatal exception.", e);
			return;
		} finally {
			logger.log(Level.INFO, String.format("Thread '%s' ending.", Thread.currentThread().getName()));
			logger.exiting(className, "main");
		}
	}
	
	/**
	 * Flags match case-insensitively. -ip and -p take the following argument as their value, and
	 * are ignored as the last argument; -v may repeat, and "-v -v" gives a verbosity of 2. -h
	 * prints usage and returns false. Any other argument is ignored.
	 */
	private static boolean parseCommandLine(String[] args) {
        int verbosity = 0;
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equalsIgnoreCase("-ip") && i + 1 < args.length) {
                d_host = args[i + 1];
            }
            else if (args[i].equalsIgnoreCase("-p") && i + 1 < args.length) {
                d_port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equalsIgnoreCase("-v")) {
                ++verbosity;
            } else if (args[i].equalsIgnoreCase("-h")) {
                printUsage();
                return false;
            }
        }
        // Register callback for logging with verbosity calclated from
        // number of "-v" command line options.
        if (verbosity > 0) {
            // The callback is registered only when at least one -v was seen, so with no -v the
            // library's logging is left as it was.
            registerCallback(verbosity);
        }
        return true;
	}

	/**
	 * The defaults shown here are only text; the actual defaults come from SessionOptions when
	 * d_host or d_port is null.
	 */
	private static void printUsage() {
        System.out.println("Usage:");
        System.out.println("\tRetrieve reference data ");
        System.out.println("\t\t[-ip\t<ipAddress = localhost>");
        System.out.println("\t\t[-p \t<tcpPort = 8194>");
        System.out.println("\t\t[-v \tVerbose"); 
	}
	
	/**
	 * Runs when the JVM shuts down. conclude blocks until run has stopped both sessions. The flush
	 * happens in finally so buffered log output is written even if conclude throws.
	 */
	private static final Thread shutdown = new Thread() {
		public void run() { 
			logger.log(Level.WARNING, String.format("Running thread name (%s).", getName()));
			try {
				if (application != null)
					application.conclude();
			} finally {
				logger.log(Level.INFO, String.format("Ending thread name (%s).", getName()));
		    	Handler[] handlers = logger.getHandlers();
		        for (Handler h : handlers)
		        	h.flush();
			}
		}
    };

	/** (Re)Initialize.
	 * @throws BLPAPIClientException
	 */
	public void initialize() throws BLPAPIClientException {
		// A call made while another is in progress returns without error and leaves ready
		// unchanged.
		if (initializing) {
			logger.log(Level.INFO, "Initialization is already in progress.");
			return;
		}
		initializing = true;
		// ready is cleared before anything is torn down, so isReady reports false for the whole
		// rebuild and stays false if any step throws.
		ready = false;
		try {
			
			// Existing sessions are stopped before new ones are created. The field is nulled in
			// finally even when stop is interrupted, so a half-stopped session is never reused.
			if (sessionMktData != null) {
				try {
					logger.log(Level.INFO, String.format("BLPAPI session for '%s' with server address (%s:%d) stopping..."
							, serviceIdentifierMktData
							, sessionOptionsMktData.getServerHost()
							, sessionOptionsMktData.getServerPort()
							));
					sessionMktData.stop();
					logger.log(Level.INFO, String.format("BLPAPI session for '%s' with server address (%s:%d) stopped."
							, serviceIdentifierMktData
							, sessionOptionsMktData.getServerHost()
							, sessionOptionsMktData.getServerPort()
							));
				} catch (InterruptedException e) {
					logger.log(Level.SEVERE, String.format("Unable to stop BLPAPI session for '%s' with server address (%s:%d)."
							, serviceIdentifierMktData, sessionOptionsMktData.getServerHost(), sessionOptionsMktData.getServerPort()), e);
				} finally {
					sessionMktData = null;
				}
			}
			if (sessionRefData != null) {
				try {
					logger.log(Level.INFO, String.format("BLPAPI session for '%s' with server address (%s:%d) stopping..."
							, serviceIdentifierRefData
							, sessionOptionsRefData.getServerHost()
							, sessionOptionsRefData.getServerPort()
							));
					sessionRefData.stop();
					logger.log(Level.INFO, String.format("BLPAPI session for '%s' with server address (%s:%d) stopped."
							, serviceIdentifierRefData
							, sessionOptionsRefData.getServerHost()
							, sessionOptionsRefData.getServerPort()
							));
				} catch (InterruptedException e) {
					logger.log(Level.SEVERE, String.format("Unable to stop BLPAPI session for '%s' with server address (%s:%d)."
							, serviceIdentifierRefData, sessionOptionsRefData.getServerHost(), sessionOptionsRefData.getServerPort()), e);
				} finally {
					sessionRefData = null;
				}
			}

			// The market-data session is started before the reference-data one. A failed start
			// throws BLPAPIClientException and skips the remaining steps; a session already
			// started stays in its field until the next initialize or run's cleanup stops it.
			if (eventHandlerMktData != null) {
				try {
					logger.log(Level.INFO, String.format("BLPAPI session for '%s' with server address (%s:%d) starting..."
							, serviceIdentifierMktData, sessionOptionsMktData.getServerHost(), sessionOptionsMktData.getServerPort()));
					sessionMktData = new Session(sessionOptionsMktData, eventHandlerMktData);
					if (!sessionMktData.start())
						throw new BLPAPIClientException(String.format("Failed to start BLPAPI session for '%s' with server address (%s:%d)."
								, serviceIdentifierMktData, sessionOptionsMktData.getServerHost(), sessionOptionsMktData.getServerPort()));
					logger.log(Level.INFO, String.format("BLPAPI session for '%s' with server address (%s:%d) started."
							, serviceIdentifierMktData, sessionOptionsMktData.getServerHost(), sessionOptionsMktData.getServerPort()));
				} catch (IOException | InterruptedException e) {
					throw new BLPAPIClientException(String.format("Unable to start BLPAPI session for '%s' with server address (%s:%d)"
							, serviceIdentifierMktData, sessionOptionsMktData.getServerHost(), sessionOptionsMktData.getServerPort()), e);
				}
			}
			if (eventHandlerRefData != null) {
				try {
					logger.log(Level.INFO, String.format("BLPAPI session for '%s' with server address (%s:%d) starting..."
							, serviceIdentifierRefData, sessionOptionsRefData.getServerHost(), sessionOptionsRefData.getServerPort()));
					sessionRefData = new Session(sessionOptionsRefData, eventHandlerRefData);
					if (!sessionRefData.start())
						throw new BLPAPIClientException(String.format("Failed to start BLPAPI session for '%s' with server address (%s:%d)."
								, serviceIdentifierRefData, sessionOptionsRefData.getServerHost(), sessionOptionsRefData.getServerPort()));
					logger.log(Level.INFO, String.format("BLPAPI session for '%s' with server address (%s:%d) started."
							, serviceIdentifierRefData, sessionOptionsRefData.getServerHost(), sessionOptionsRefData.getServerPort()));
				} catch (IOException | InterruptedException e) {
					throw new BLPAPIClientException(String.format("Unable to start BLPAPI session for '%s' with server address (%s:%d)"
							, serviceIdentifierRefData, sessionOptionsRefData.getServerHost(), sessionOptionsRefData.getServerPort()), e);
				}
			}

			// Services are opened only for sessions that started, reference data first. A false
			// return or an IO or interrupt failure aborts initialize with ready still false.
			if (sessionRefData != null) {
				try {
					logger.log(Level.INFO, String.format("BLPAPI session for service identifier (%s) opening...", serviceIdentifierRefData));
					if (!sessionRefData.openService(serviceIdentifierRefData)) 
						throw new BLPAPIClientException(String.format("Failed to open BLPAPI session for service identifier (%s)."
								, serviceIdentifierRefData));
					logger.log(Level.INFO, String.format("BLPAPI session for service identifier (%s) opened.", serviceIdentifierRefData));
				} catch (IOException | InterruptedException e) {
					throw new BLPAPIClientException(String.format("Unable to open BLPAPI session service identifier (%s)."
							, serviceIdentifierRefData), e);
				}
			}
			if (sessionMktData != null) {
				try {
					logger.log(Level.INFO, String.format("BLPAPI session service identifier (%s) opening..."
							, serviceIdentifierMktData));
					if (!sessionMktData.openService(serviceIdentifierMktData))
						throw new BLPAPIClientException(String.format("Failed to open BLPAPI session service identifier (%s)."
								, serviceIdentifierMktData));
					logger.log(Level.INFO, String.format("BLPAPI session service identifier (%s) opened."
							, serviceIdentifierMktData));
				} catch (IOException | InterruptedException e) {
					throw new BLPAPIClientException(String.format("Unable to open BLPAPI session service identifier (%s)."
							, serviceIdentifierMktData), e);
				}

				// Every benchmarkMap key is re-subscribed on the new session; the constructor
				// guarantees the map exists here. For example, keys A and B become
				// subscribeMktData([A, B], [ASK_YIELD, BID_YIELD]). An empty map skips the call.
				Enumeration<String> benchmarkMapKeys = benchmarkMap.keys();
				List<String> securities = new LinkedList<String>();
				while (benchmarkMapKeys.hasMoreElements()) {
					String key = benchmarkMapKeys.nextElement();
					securities.add(key);
				}
				if (!securities.isEmpty()) {
					List<String> mktDataFields = Arrays.asList(MKT_DATA_FIELDS);
					subscribeMktData(securities, mktDataFields);
				}
			}
			// Reached only after every start, open and re-subscribe step has succeeded.
			ready = true;
		} finally {
			// Cleared in finally so a failed attempt does not block the next one.
			initializing = false;
		}
	}

	/** Cause the main thread to stop running, re-initialize Bloomberg session 
	 *  with Bloomberg server and then re-start processing loop.
	 *  May be invoked by another thread, such as a thread reading {@link BLPAPIClient#eventQueue}.
	 */
	public void reinitialize() {
		// Only raises the flag. The worker's idle loop checks it about once a second and runs
		// initialize on its own thread. The three-second sleep that follows delays this caller,
		// not the worker.
		initialize = true;
	
		final byte timeout = 3;	// sleep timeout in seconds
		logger.log(Level.INFO, String.format("Sleeping %d seconds before resuming.", timeout));
		try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(timeout));
		} catch (InterruptedException e) {
			logger.log(Level.WARNING, "Interrupted unexpectedly.", e);
		}
	}
	
	@Override
	public void run() {
		
		// run is written under the monitor that conclude holds when it clears it.
		synchronized (runMonitor) {
			run = true;
		}
		running = true;
		
		try {
			logger.log(Level.INFO, String.format("Thread '%s' is running.", Thread.currentThread().getName()));

			// Raised unconditionally so the first pass of the loop builds the sessions.
			initialize = true;
			
			// Logging of repeated failures is throttled. The counter goes 1 (WARNING), then 2 to
			// 59 (INFO); at 60 it resets to 1 and logs WARNING again. So failures 1, 60, 119 and
			// so on log at WARNING.
			boolean logBlpApiInitializeExceptionAsInfo = false;
			int logBlpapiInitializeExceptionCount = 0;
			final int logBlpapiInitializeExceptionCountReset = 60;
		
			while (run) {
				
				try {
					// Idle wait between rebuilds. Because lastStatusTime starts at 0, the first
					// pass logs at INFO, and later passes log at INFO at most once per 60 seconds
					// and otherwise at FINE. The flags are checked once per second.
					long lastStatusTime = 0; 
					while (run & !initialize) {
						boolean reportStatus;
						final long currentTime = System.currentTimeMillis();
						if (currentTime - lastStatusTime > TimeUnit.SECONDS.toMillis(60)) {
							lastStatusTime = currentTime;
							reportStatus = true;
						} else
							reportStatus = false;
	
						final byte timeout = 1;	// sleep timeout in seconds
						logger.log(reportStatus ? Level.INFO : Level.FINE, String.format("Sleeping %d seconds before checking semaphore(s).", timeout));
						try {
							Thread.sleep(TimeUnit.SECONDS.toMillis(timeout));
						} catch (InterruptedException e) {
							logger.log(Level.WARNING, "Interrupted unexpectedly.", e);
						}
					}
					
					// The flag is cleared before initialize runs, so a reinitialize during the call
					// raises it again; a failure raises it too, and the next outer pass retries
					// after the 60-second wait and the 7-second pause.
					if (initialize) {
						logger.log(Level.INFO, "Semaphore 'initialize' raised.");
						try {
							initialize = false;
							initialize();
						} catch (BLPAPIClientException e) {
							initialize = true;
							if (++logBlpapiInitializeExceptionCount >= logBlpapiInitializeExceptionCountReset) {
								logBlpapiInitializeExceptionCount = 1;
								logBlpApiInitializeExceptionAsInfo = false;
							}
							final Level level;
							if (!logBlpApiInitializeExceptionAsInfo) {
								logBlpApiInitializeExceptionAsInfo = true;		// log first exception as WARNING
								level = Level.WARNING;
							} else
								level = Level.INFO;		// log subsequent exceptions as INFO
							// A byte can hold 60; the value is widened to long by toMillis.
							final byte timeout = 60;	// 1 minute
							logger.log(level, String.format("Failure to initialize '%s'; sleeping %d seconds before retry."
									, this.getClass().getSimpleName(), timeout), e);
							try {
								Thread.sleep(TimeUnit.SECONDS.toMillis(timeout));
							} catch (InterruptedException e2) {
								logger.log(Level.WARNING, "Unexpected interruption during sleep delay.", e2);
							}
						}
					}
					
				} finally {
					// After every outer pass, including a successful rebuild, the thread pauses 7
					// seconds before resuming unless run has been cleared.
					if (run) {
						final byte timeout = 7;	// sleep timeout in seconds
						logger.log(Level.INFO, String.format("Sleeping %d seconds before resuming.", timeout));
						try {
							Thread.sleep(TimeUnit.SECONDS.toMillis(timeout));
						} catch (InterruptedException e) {
							logger.log(Level.WARNING, "Interrupted unexpectedly.", e);
						}
					}
				}

			} // while (run)
		} catch (Exception e) {
			logger.log(Level.SEVERE, String.format("Fatal exception in thread '%s'.", Thread.currentThread().getName()), e);
			return;
		} finally {
			logger.log(Level.INFO, "Cleaning up...");
			// Cleanup stops both sessions the same way initialize does, nulling each field even if
			// stop is interrupted.
			ready = false;
			if (sessionMktData != null) {
				try {
					logger.log(Level.INFO, String.format("BLPAPI session for '%s' with server address (%s:%d) stopping..."
							, serviceIdentifierMktData
							, sessionOptionsMktData.getServerHost()
							, sessionOptionsMktData.getServerPort()
							));
					sessionMktData.stop();
					logger.log(Level.INFO, String.format("BLPAPI session for '%s' with server address (%s:%d) stopped."
							, serviceIdentifierMktData
							, sessionOptionsMktData.getServerHost()
							, sessionOptionsMktData.getServerPort()
							));
				} catch (InterruptedException e) {
					logger.log(Level.SEVERE, String.format("Unable to stop BLPAPI session for '%s' with server address (%s:%d)."
							, serviceIdentifierMktData, sessionOptionsMktData.getServerHost(), sessionOptionsMktData.getServerPort()), e);
				} finally {
					sessionMktData = null;
				}
			}
			if (sessionRefData != null) {
				try {
					logger.log(Level.INFO, String.format("BLPAPI session for '%s' with server address (%s:%d) stopping..."
							, serviceIdentifierRefData
							, sessionOptionsRefData.getServerHost()
							, sessionOptionsRefData.getServerPort()
							));
					sessionRefData.stop();
					logger.log(Level.INFO, String.format("BLPAPI session for '%s' with server address (%s:%d) stopped."
							, serviceIdentifierRefData
							, sessionOptionsRefData.getServerHost()
							, sessionOptionsRefData.getServerPort()
							));
				} catch (InterruptedException e) {
					logger.log(Level.SEVERE, String.format("Unable to stop BLPAPI session for '%s' with server address (%s:%d)."
							, serviceIdentifierRefData, sessionOptionsRefData.getServerHost(), sessionOptionsRefData.getServerPort()), e);
				} finally {
					sessionRefData = null;
				}
			}
			logger.log(Level.INFO, "Cleanup complete.");
			
			// running must be false before notifyAll, because conclude's wait loop re-checks it
			// after waking.
			running = false;
			synchronized (runMonitor) {
				runMonitor.notifyAll();
			}
			
			logger.log(Level.INFO, String.format("Thread '%s' is completed.", Thread.currentThread().getName()));
		}
	}

	/** Stop the main thread. 
	 *  May be invoked by another thread, such as a shutdown thread.
	 */
	public void conclude() {

		// Clears run, then waits until run's cleanup has finished. wait releases runMonitor, so
		// run's finally can enter the same monitor to notify. If run never started, running is
		// false and this returns at once.
		synchronized (runMonitor) {
			run = false;

			while (running) {
				try {
					runMonitor.wait();
				} catch (InterruptedException e) {
					logger.log(Level.WARNING, "Interrupted unexpectedly.", e);
				}
			}
		}
	}

	/** Send Bloomberg request for security reference data.
	 * 
	 * @param securitySource
	 * @param securities
	 * @param fields
	 * @throws IOException
	 */
	public void sendRefDataRequest(String securitySource, List<String> securities, List<String> fields ) throws IOException
    {
        // Needs the reference-data session built by a successful initialize. Each security is
        // prefixed with securitySource; for example, "/isin/" plus XYZ becomes "/isin/XYZ".
        Service refDataService = sessionRefData.getService(serviceIdentifierRefData);
        Request request = refDataService.createRequest("ReferenceDataRequest");

        Element securitiesElement = request.getElement(SECURITIES);
        for (String security : securities) {
        	securitiesElement.appendValue(securitySource + security);
        }

        Element fieldsElement = request.getElement(FIELDS);
        for (String field : fields) {
        	fieldsElement.appendValue(field);
        }

        logger.log(Level.INFO, String.format("Sending Request: %s", request));
        // The request goes out with a null correlation ID. Any response events reach the handler
        // given to this session, eventHandlerRefData.
        sessionRefData.sendRequest(request, null);
    }
	
	/** Send request to subscribe to real-time security data interest rate data.
	 * 
	 * @param securities
	 * @param fields
	 * @throws BLPAPIClientException
	 */
	public void subscribeMktData(List<String> securities, List<String> fields) throws BLPAPIClientException {
		// First pass, for logging only: it lists the correlation IDs of current subscriptions
		// whose status is not 3, comma-separated; IDs the session cannot find are skipped.
		try {
			StringBuilder stringBuilder = new StringBuilder();
			SubscriptionIterator subscriptionIterator =  sessionMktData.subscriptionIterator();
			while (subscriptionIterator.hasNext()) {
				Subscription subscription = subscriptionIterator.next();
				CorrelationID correlationID = subscription.correlationID();
				try {
					int currentStatus = sessionMktData.subscriptionStatus(correlationID);
					// Status 3 marks a subscription that is no longer active
					if (currentStatus != 3) {
						if (!stringBuilder.isEmpty())
							stringBuilder.append(", ");
						stringBuilder.append(String.format("(%s)", correlationID.toString()));
					}
				} catch (NotFoundException e) {
	    			// do nothing
	    		}
			}
			logger.log(Level.INFO, String.format("BLPAPI session service identifier (%s) current subscription(s) CorrelationID(s)...\n%s"
					, serviceIdentifierMktData, stringBuilder));

			logger.log(Level.INFO, String.format("BLPAPI session service identifier (%s) subscribing..."
					, serviceIdentifierMktData));
			// Second pass: only securities the session does not know, or whose status is 3, are
			// added. For example, if A is active, B has status 3 and C is unknown, then B and C
			// are subscribed and the log shows 2.
			SubscriptionList subscriptions = new SubscriptionList(securities.size());
			for (String security : securities) {
				// The correlation ID is the security string itself, so one security maps to one
				// subscription; a clash surfaces as DuplicateCorrelationIDException, which is
				// wrapped below.
				CorrelationID correlationID = new CorrelationID(security);
				boolean subscribe = false;
				try {
					int subscriptionStatus = sessionMktData.subscriptionStatus(correlationID);
					if (subscriptionStatus == 3)
						subscribe = true;
				} catch (NotFoundException e) {
					// Assume this is a new security and include in subscription.
					subscribe = true;
				}
				if (subscribe) {
					// Assign the security identifier as the "CorrelationID"
					Subscription subscription = new Subscription(security, fields, correlationID);
					subscriptions.add(subscription);
				}
			}
			// An empty list skips the subscribe call, and the log then reports 0.
			if (!subscriptions.isEmpty())
				sessionMktData.subscribe(subscriptions);
			logger.log(Level.INFO, String.format("BLPAPI session service identifier (%s) subscribed (%d)."
					, serviceIdentifierMktData, subscriptions.size()));

		} catch (IllegalStateException | DuplicateCorrelationIDException | IOException e) {
			throw new BLPAPIClientException(String.format("Failure to subscribe to BLPAPI session service identifier (%s)."
					, serviceIdentifierMktData), e);				
		}
	}
	
	/** Send request to un-subscribe to real-time security data interest rate data.
	 * 
	 * @param securities
	 * @throws BLPAPIClientException
	 */
	public void unsubscribeMktData(List<String> securities) throws BLPAPIClientException {
		try {
			logger.log(Level.INFO, String.format("BLPAPI session service identifier (%s) un-subscribing..."
					, serviceIdentifierMktData));
			// Each subscription reuses the security string as its correlation ID, matching the one
			// subscribeMktData assigned.
			SubscriptionList subscriptions = new SubscriptionList(securities.size());
			for (String security : securities) {
				// Assign the security identifier as the "CorrelationID"
				final CorrelationID correlationID = new CorrelationID(security);
				Subscription subscription = new Subscription(security, correlationID);
				subscriptions.add(subscription);
			}
			sessionMktData.unsubscribe(subscriptions);
			logger.log(Level.INFO, String.format("BLPAPI session service identifier (%s) un-subscribed."
					, serviceIdentifierMktData));
		} catch (IOException e) {
			throw new BLPAPIClientException(String.format("Failure to un-subscribe from BLPAPI session service identifier (%s)."
					, serviceIdentifierMktData), e);				
		}
		
		// Keys are removed only after unsubscribe succeeds. On an IOException the method throws
		// before this loop, so the keys stay and the next initialize re-subscribes them.
		for (String security : securities)
			benchmarkMap.remove(security);
	}
	
	/**
     * Register for BBComm logging callbacks with the specified maximum
     * <code>verbosity</code> levels.
     */
    private static void registerCallback(int verbosity)
    {
        // Prints each library log message to standard output with its time, logger name, level and
        // thread ID.
        Logging.Callback loggingCb = new Logging.Callback() {

            @Override
            public void onMessage(long threadId, Level level, Datetime dateTime, String loggerName, String message)
            {
                System.out.println(dateTime + "  " + loggerName +
                                   " [" + level.toString() +"] " + "Thread ID = "
                                   + threadId + " " + message); 
            }
        };

        // Map the verbosity passed as an arg to the BBComm logging output level.

        Level logLevel = Level.OFF;
        // The number of -v flags maps to a level: 1 gives INFO, 2 gives FINE, 3 gives FINER, and 4
        // or more give FINEST. parseCommandLine only calls this with a count above zero, so OFF is
        // not reached from there.
        if (verbosity > 0) {
            switch (verbosity)
            {
                case 1:
                    logLevel = Level.INFO;
                    break;
                case 2:
                    logLevel = Level.FINE;
                    break;
                case 3:
                    logLevel = Level.FINER;
                    break;
                default:
                    logLevel = Level.FINEST;
                    break;
            }
        }

        Logging.registerCallback(loggingCb, logLevel);
    }


}
