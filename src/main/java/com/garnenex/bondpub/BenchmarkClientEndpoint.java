/*
 * Connects to a WebSocket server at the given URI and turns its inbound text frames of the form
 * directive|json into subscribe or unsubscribe requests. Those requests are appended to a queue
 * shared with a consumer thread, and that thread is woken through the queue's monitor. Outbound
 * benchmark data is sent the same way, as UpdateBenchmark|json. The session field is null until
 * the container calls onOpen after initialize connects, and it is null again after onClose.
 * Sending, closing, readiness checks and pings all lock on the session object so only one of them
 * uses it at a time.
 */
package com.garnenex.bondpub;

import com.garnenex.commons.dto.BenchmarkTO;
import com.garnenex.commons.dto.Gson_OffsetDateTimeTypeAdapter;
import com.garnenex.commons.model.BenchmarkSubscription;
import com.garnenex.commons.model.SubscriptionAction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import jakarta.websocket.ClientEndpoint;
import jakarta.websocket.CloseReason;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.ByteBuffer;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

@ClientEndpoint
public class BenchmarkClientEndpoint {
    private static final String className = BenchmarkClientEndpoint.class.getName();
    private static final Logger 					logger 							= Logger.getLogger(className);
    private final URI consumerUri;
    private final WebSocketContainer container;

	private static final String DIRECTIVE_SUBSCRIBE = "SubscribeBenchmark";
	private static final String DIRECTIVE_UPDATE = "UpdateBenchmark";
	private static final String DIRECTIVE_UNSUBSCRIBE = "UnsubscribeBenchmark";

	// Volatile; each method that uses it reads it once into a local before testing and locking.
	private volatile Session session = null;

	private Gson gson;
	public Gson getGson() {return gson;}

	private final Random random = new Random();

	private final ConcurrentLinkedQueue<BenchmarkSubscription> subscriptionQueue;

	public BenchmarkClientEndpoint(URI consumerUri, ConcurrentLinkedQueue<BenchmarkSubscription> subscriptionQueue) {
        this.consumerUri = consumerUri;
        container = ContainerProvider.getWebSocketContainer();
		// The container takes this value in milliseconds, so one hour is 3,600,000 ms; sessions
		// idle longer than that may be closed by the container.
		container.setDefaultMaxSessionIdleTimeout(TimeUnit.HOURS.toMillis(1));
		GsonBuilder gsonBuilder = new GsonBuilder();
		// OffsetDateTime values are converted by the registered adapter, both when incoming lists
		// are parsed and when outgoing objects are serialized.
		gsonBuilder.registerTypeAdapter(OffsetDateTime.class, new Gson_OffsetDateTimeTypeAdapter());
		gson = gsonBuilder.create();
		this.subscriptionQueue = subscriptionQueue;
    }

    @OnOpen
    public void onOpen(Session session) {
		// This is the only place the session is set, so isReady, sendMessage, close and ping have
		// no session until the handshake completes.
		this.session = session;
    	logger.log(Level.INFO, String.format("Socket opened (%s).", session.getRequestURI()));
    }

    @OnClose
    public void onClose(CloseReason reason, Session session) {
		// Clearing the field makes isReady report false and makes close and pingRemoteEndpoint
		// skip their work.
		this.session = null;
		logger.log(Level.INFO, String.format("Socket closed (%s); reason (%s).", session.getRequestURI(), reason));
    }

    @OnMessage
    public void onMessage(String message, Session session) {
    	logger.log(Level.INFO, String.format("Socket (%s); message (%s).", session.getRequestURI(), message));
    	if (message == null) return;
    	// The message is split at the first '|', so any later '|' stays inside the JSON part.
    	int delimiterIndex = message.indexOf('|');
    	int length = message.length();
    	// A message needs a non-empty directive and at least one character after the delimiter;
    	// for example, in SubscribeBenchmark|["A"] the delimiter sits at index 18 and jsonData is
    	// ["A"]. Text with no '|' (index -1), or with nothing after it, is ignored.
    	if (delimiterIndex > 0 && length > delimiterIndex + 1) {
    		String directive = message.substring(0, delimiterIndex);
    		String jsonData = message.substring(delimiterIndex + 1);
			Type stringListType;
			List<String> cusips;
    		if (directive.equals(DIRECTIVE_SUBSCRIBE)) {
				stringListType = new TypeToken<List<String>>(){}.getType();
				// Malformed JSON makes Gson throw JsonSyntaxException before anything is queued.
				// The JSON literal null yields a null list, which the processor drops.
				cusips = gson.fromJson(jsonData, stringListType);
				logger.log(Level.INFO, String.format("Queuing subscription for multiple securities...\n\tCUSIP(s): (%s)", cusips));
				BenchmarkSubscription benchmarkSubscription = new BenchmarkSubscription(SubscriptionAction.SUBSCRIBE, cusips);
				// The item is added before notifyAll, so a woken consumer finds it. notifyAll must
				// be called while holding the queue's monitor, the same one the processor waits
				// on.
				subscriptionQueue.add(benchmarkSubscription);
				synchronized (subscriptionQueue) {
					subscriptionQueue.notifyAll();
				}
			} else if (directive.equals(DIRECTIVE_UNSUBSCRIBE)) {
				stringListType = new TypeToken<List<String>>(){}.getType();
				cusips = gson.fromJson(jsonData, stringListType);
				logger.log(Level.INFO, String.format("Queuing un-subscription for multiple securities...\n\tCUSIP(s): (%s)",
						cusips));
				BenchmarkSubscription benchmarkSubscription = new BenchmarkSubscription(SubscriptionAction.UNSUBSCRIBE, cusips);
				subscriptionQueue.add(benchmarkSubscription);
				synchronized (subscriptionQueue) {
					subscriptionQueue.notifyAll();
				}
			}
    	}
    }

    @OnError
    public void onError(Session session, Throwable thr) {
		// Errors are only logged; the session field is left as it was.
		logger.log(Level.WARNING, "Socket error occurred. Message: " + thr.getMessage());
    }

    public void initialize() throws BenchmarkClientEndpointException {
		try {
			logger.log(Level.INFO, String.format("Connecting endpoint to server at (%s).",
					consumerUri.toString()));
			// Passing this instance makes the container deliver the annotated callbacks to this
			// object, so onOpen later stores the session here.
			container.connectToServer(this, consumerUri);
		} catch (DeploymentException | IOException e) {
			throw new BenchmarkClientEndpointException(String.format("Unable to connect to web socket server at (%s).",
					consumerUri.toString()), e);
		}
    }

    public void sendMessage(BenchmarkTO benchmarkTO) throws IOException {
		// Uses the same directive|payload framing that onMessage parses.
		sendMessage(DIRECTIVE_UPDATE + '|' + gson.toJson(benchmarkTO));
    }

	public void sendMessage(String message) throws IOException {
		// Locking on the session keeps concurrent callers from interleaving writes on the blocking
		// remote; with no session open it throws IOException.
		Session session = this.session;
		if (session == null) throw new IOException("A session is not established.");
		synchronized (session) {
			session.getBasicRemote().sendText(message);
		}
	}

	public void close() throws IOException {
		Session session = this.session;
		if (session != null) {
			synchronized (session) {
				// The open check runs under the same lock as sends, so a closed session is not
				// closed again. NORMAL_CLOSURE is WebSocket close code 1000.
				if (session.isOpen())
					session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "Normal initiated closure"));
			}
		}
	}

	public boolean isReady() {
		// The session is null before the first open and after a close.
		Session session = this.session;
		if (session == null) return false;
		synchronized (session) {
			if (session.isOpen()) return true;
			return false;
		}
	}

	public void pingRemoteEndpoint() throws IOException {
		Session session = this.session;
		if (session == null) {
			logger.log(Level.INFO, "A session is not established.");
			return;
		}

		synchronized (session) {
			if (session.isOpen()) {
				logger.log(Level.FINE, String.format("Sending ping to session 'id' (%s).", session.getId()));
				// The ping carries a fixed payload encoded with the platform default charset.
				session.getBasicRemote().sendPing(ByteBuffer.wrap("KeepAlive".getBytes()));
			} else {
				logger.log(Level.INFO, String.format("Unable to send ping because session 'id' (%s) is not open.",
						session.getId()));
			}
		}
	}

}
