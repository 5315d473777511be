/*
 * Connects to a WebSocket server as a client and answers security description requests with
 * randomly generated mock issue data. It can also send credentials and exceptions to the server.
 * Text messages in both directions have the form objective|json, and Gson with date adapters
 * converts the payloads to and from objects. initialize must run first: the container then calls
 * onOpen, which stores the session that every send, ping, readiness check and close uses, and
 * onClose clears it. An incoming DescriptionRequest either produces one mock Issue per ISIN, sent
 * back at once, or, when a queue was supplied, is pushed onto that queue as a batch, and threads
 * waiting on the queue are woken.
 */
package com.garnenex.bondpub;

import com.garnenex.bondpub.model.DescriptionQueryException;
import com.garnenex.bondpub.websocket.AuthorizationCredentials;
import com.garnenex.commons.dto.Gson_LocalDateTypeAdapter;
import com.garnenex.commons.dto.Gson_OffsetDateTimeTypeAdapter;
import com.garnenex.commons.dto.SecurityDescriptionRequest;
import com.garnenex.commons.model.InterestFrequency;
import com.garnenex.commons.model.Issue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
import java.net.URI;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * {@code SecurityDescriptionClientEndpoint} is a client-side (WebSocket consumer) endpoint
 * that interacts with the security description updates WebSocket server.
 * </p>
 * <p>
 * This endpoint connects with the server (by consumer URI) and requests descriptions
 * for securities based on security identifier(s) that are (optionally) placed on a
 * queue. After the description is obtained, it is returned the server via a publish
 * operation.
 * </p>
 */
@ClientEndpoint
public class SecurityDescriptionClientEndpoint
    {
    /**
     * The logger is named after the fully qualified class name and is shared by all instances.
     */
    private static final String className = SecurityDescriptionClientEndpoint.class.getName();
    private static final Logger logger = Logger.getLogger(className);

    // instance properties
    private final URI consumerUri;

    /**
     * The container is obtained once per instance in the constructor. It opens the connection in
     * initialize, and its idle timeout applies to the session it creates.
     */
    private final WebSocketContainer container;
    /**
     * These objective prefixes go before the '|' in each text message. Each of the three object
     * overloads of sendMessage prepends one of them, and onMessage acts only on OBJECTIVE_REQUEST.
     */
    private static final String OBJECTIVE_AUTHENTICATE = "Authenticate";
    private static final String OBJECTIVE_REQUEST = "DescriptionRequest";
    private static final String OBJECTIVE_NOTIFY = "Description";
    public static final String OBJECTIVE_UNAVAILABLE = "DescriptionUnavailable";
    private static final String OBJECTIVE_EXCEPTION = "DescriptionException";

    /**
     * The session is null before connecting and after closure. It is volatile, and sendMessage,
     * close, isReady and pingRemoteEndpoint read it once into a local that they test for null
     * before locking on it.
     */
    private volatile Session session = null;
    /**
     * Gson is built once in the constructor and used for every message in both directions; getGson
     * returns this same instance.
     */
    private Gson gson;

    public Gson getGson() {
        return gson;
    }

    /**
     * Supplies the mock interest rates and maturity dates in requestDescription.
     */
    private final Random random = new Random();

    /**
     * Optional queue with ISIN(s) assigned.
     * <p>
     * If the queue is available, the consumer will collect ISIN list entries
     * and forward for a batch of securities as WebSocket text messages.
     */
    private final ConcurrentLinkedQueue<List<String>> requestQueue;

    /**
     * Constructor.
     *
     * @param consumerUri  the location to be used to connect to publish messages.
     * @param requestQueue an optional queue with ISIN(s) assigned.
     */
    public
    SecurityDescriptionClientEndpoint(
        URI                              consumerUri,
        ConcurrentLinkedQueue<List<String>> requestQueue) {

        this.consumerUri = consumerUri;
        container = ContainerProvider.getWebSocketContainer();
        // Sets a default idle timeout of one hour (3,600,000 ms) for sessions the container opens
        // later, which is why it runs before initialize connects. A session left idle longer than
        // that may be closed by the container.
        container.setDefaultMaxSessionIdleTimeout(TimeUnit.HOURS.toMillis(1));

        // Without these adapters Gson would reflect over the internal fields of the java.time
        // classes instead of using the string forms the adapters read and write.
        GsonBuilder gsonBuilder = new GsonBuilder()
            .registerTypeAdapter(OffsetDateTime.class, new Gson_OffsetDateTimeTypeAdapter())
            .registerTypeAdapter(LocalDate.class, new Gson_LocalDateTypeAdapter());
        gson = gsonBuilder.create();

        // The queue may be null. onMessage checks it on every request to decide between answering
        // at once and queueing the batch.
        this.requestQueue = requestQueue;
    }

    /**
     * Responds when connection to socket server is established.
     *
     * @param session the session connecting to the server.
     */
    @OnOpen
    public
    void onOpen(Session session) {
        // The session is stored so the send, ping, close and readiness methods can reach the
        // connection; until this runs they see null.
        this.session = session;
        logger.log(Level.INFO, String.format("Socket opened (%s).", session.getRequestURI()));
    }

    /**
     * Responds when the connection to the socket server is closed.
     *
     * @param reason  the reason for closure.
     * @param session the session closing.
     */
    @OnClose
    public
    void onClose(
        CloseReason reason,
        Session     session) {

        // Clearing the field makes isReady return false and makes pingRemoteEndpoint log instead
        // of sending.
        this.session = null;
        logger.log(Level.INFO, String.format("Socket closed (%s); reason (%s).", session.getRequestURI(), reason));
    }

    /**
     * Responds when a message is received.
     *
     * @param message the message from the server.
     * @param session the session receiving the message.
     */
    @OnMessage
    public
    void onMessage(
        String  message,
        Session session) {

        logger.log(Level.INFO, String.format("Socket (%s); message (%s).", session.getRequestURI(), message));
        // expected format is {objective}|{json payload}...
        if (message != null) {
            // The message is split at the first '|', so the payload may itself contain '|'. For
            // example, "DescriptionRequest|{...}" gives delPos 18, the objective
            // "DescriptionRequest" and the JSON after it.
            int delPos = message.indexOf('|');
            int length = message.length();
            // The check requires a non-empty objective (delPos > 0) and at least one character
            // after the separator. Inputs such as "|x", "A|" and text with no '|' (delPos -1) are
            // dropped silently, as is any objective other than DescriptionRequest.
            if ((delPos > 0) && (length > (delPos + 1))) {
                String objective = message.substring(0, delPos);
                String jsonData = message.substring(delPos + 1);
                if (objective.equals(OBJECTIVE_REQUEST)) {
                    SecurityDescriptionRequest securityDescriptionRequest =
                        gson.fromJson(jsonData, SecurityDescriptionRequest.class);
                    logger.log(Level.INFO, String.format("'%s' - (%s).", SecurityDescriptionRequest.class, securityDescriptionRequest));
                    // if the request queue is null, then get descriptions directly
                    if (requestQueue == null) {
                        // Each ISIN gets its own Issue, sent on this callback thread before the
                        // next ISIN is handled.
                        for (String isin : securityDescriptionRequest.getIsins()) {
                            requestDescription(isin);
                        }
                    }
                    // otherwise, queue up the request for processing
                    else {
                        // This is a fixed-size list view over the request's array. The whole batch
                        // becomes one queue entry rather than one entry per ISIN.
                        List<String> isins = Arrays.asList(securityDescriptionRequest.getIsins());
                        logger.log(Level.INFO, String.format("Queuing reference data request for (%d) securities.", isins.size()));
                        requestQueue.add(isins);
                        // wake any threads waiting on the queue
                        synchronized (requestQueue) {
                            requestQueue.notifyAll();
                        }
                    }
                }
            }
        }
    }

    /**
     * Responds when an error occur.
     *
     * @param session the session encountering the error condition.
     * @param thr     the error encountered.
     */
    @OnError
    public
    void onError(
        Session   session,
        Throwable thr) {
        // Only the message text is logged; the session field and the stack trace are not touched
        // or recorded.
        logger.log(Level.WARNING, "Socket error occurred. Message: " + thr.getMessage());
    }

    /**
     * Initializes the endpoint and connects to the remote end point (WebSocket server).
     *
     * @throws SecurityDescriptionClientEndpointException if a problem occur initializing and connecting to the server.
     */
    public
    void initialize()
        throws SecurityDescriptionClientEndpointException {

        try {
            logger.log(Level.INFO, String.format("Connecting endpoint to server at (%s).", consumerUri.toString()));
            // This instance is passed as the annotated endpoint, so the container delivers onOpen,
            // onMessage, onClose and onError to it.
            container.connectToServer(this, consumerUri);
        } catch (DeploymentException | IOException e) {
            // Both connection failure types are wrapped in one checked exception that keeps the
            // cause and names the URI.
            throw new SecurityDescriptionClientEndpointException(
                String.format("Unable to connect to web socket server at (%s).", consumerUri.toString()),
                e);
        }
    }

    /**
     * Sends an authentication message to the remote endpoint.
     *
     * @param authorizationCredentials the authorization credentials to attempt to authenticate with.
     * @throws IOException if a problem occurs sending the message.
     */
    public
    void sendMessage(AuthorizationCredentials authorizationCredentials)
        throws IOException {
        String json = gson.toJson(authorizationCredentials);
        // The result is "Authenticate|{json}"; like the other overloads, it goes through the
        // String overload below.
        sendMessage(String.format("%s|%s", OBJECTIVE_AUTHENTICATE, json));
    }

    /**
     * Sends a description to the remote endpoint.
     *
     * @param issue the 'issue' describing the security.
     * @throws IOException if a problem occurs sending the message.
     */
    public
    void sendMessage(Issue issue)
        throws IOException {
        String json = gson.toJson(issue);
        sendMessage(String.format("%s|%s", OBJECTIVE_NOTIFY, json));
    }

    /**
     * Sends a description exception to the remote endpoint.
     *
     * @param descriptionQueryException the description query exception to send to the endpoint.
     * @throws IOException if a problem occurs sending the message.
     */
    public
    void sendMessage(DescriptionQueryException descriptionQueryException)
        throws IOException {
        String json = gson.toJson(descriptionQueryException);
        sendMessage(String.format("%s|%s", OBJECTIVE_EXCEPTION, json));
    }

    /**
     * Sends a message to the remote endpoint.
     *
     * @param message the text message to send.
     * @throws IOException if a problem occurs sending the message.
     */
    public
    void sendMessage(String message)
        throws IOException {
        // Locking on the session serializes sends from the callback thread and from other callers,
        // since the basic remote may reject a send started while another is in progress.
        Session session = this.session;
        if (session == null)
            throw new IOException("A session is not established.");
        synchronized (session) {
            session.getBasicRemote().sendText(message);
        }
    }

    /**
     * Closes the connection to the remote endpoint with a 'normal' close reason.
     *
     * @throws IOException if a problem occur closing the socket.
     */
    public
    void close()
        throws IOException {
        // close does nothing when the session was never opened or is already closed. isOpen is
        // checked under the same lock that sendMessage uses, so a close cannot start in the middle
        // of a send.
        Session session = this.session;
        if (session != null) {
            synchronized (session) {
                if (session.isOpen()) {
                    session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "Normal initiated closure"));
                }
            }
        }
    }

    /**
     * Indicates whether the current session is ready to accept messages.
     *
     * @return {@code true} if the session is ready, {@code false} otherwise.
     */
    public
    boolean isReady() {
        // Ready means a session exists and the container still reports it open.
        Session session = this.session;
        if (session == null) {
            return false;
        } else {
            synchronized (session) {
                if (session.isOpen()) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }


    /**
     * Pings the remote endpoint server indicating the client connection is alive.
     *
     * @throws IOException if a problem occurs sending the message.
     */
    public
    void pingRemoteEndpoint()
        throws IOException {
        // With no session or a closed one, the ping is skipped and only logged, so callers see no
        // exception in those cases.
        Session session = this.session;
        if (session == null) {
            logger.log(Level.INFO, "A session is not established.");
        } else {
            synchronized (session) {
                if (session.isOpen()) {
                    logger.log(Level.FINE, String.format("Sending ping to session 'id' (%s).", session.getId()));
                    // Sends a control-frame ping with a short text payload, under the same lock as
                    // text sends.
                    session.getBasicRemote().sendPing(ByteBuffer.wrap("KeepAlive".getBytes()));
                } else {
                    logger.log(Level.INFO, String.format("Unable to send ping because session 'id' (%s) is not open.", session.getId()));

                }
            }
        }
    }

    /**
     * Mocks a description request based on the specified ISIN value. The data will be published to the specified endpoint.
     *
     * @param isin the security (ISIN) to get a (mock) description for.
     */
    private
    void requestDescription(String isin) {
        System.out.printf("Requesting mock security description for ISIN '%s'.\n", isin);
        // nextDouble returns a value in [0, 1), so the rate falls in [0, 7).
        double interestRate = 7.0 * random.nextDouble();
        Issue issue = new Issue();
        issue.setSource("MOCK");
        issue.setIsin(isin);
        issue.setIssuerDescription("Description for " + isin);
        // The rate is rounded to three decimals: 3.14159 becomes 3141.59, rounds to 3142 and
        // divides back to 3.142.
        issue.setInterestRate(Math.round(interestRate * 1000) / 1000.0);
        issue.setInterestFrequency(InterestFrequency.SEMIANNUAL);
        // The year is 0 to 19 years after the base year, the month is 1 to 12 and the day is 1 to
        // 15. Capping the day at 15 keeps every month valid, so LocalDate.of cannot throw here.
        LocalDate localDate = LocalDate.of(2025 + random.nextInt(20), 1 + random.nextInt(12), 1+random.nextInt(15));
        issue.setMaturityDate(localDate);

        // The Issue goes out as "Description|{json}" on the same session and calling thread.
        try {
            sendMessage(issue);
        } catch (IOException e) {
            logger.log(Level.WARNING, String.format("Unable to send mock security description for ISIN '%s'.", isin), e);

        }
    }
}
