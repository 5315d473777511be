/*
 * Stand-in for the market-data vendor's Java API (see the README). Instead of connecting to a
 * server, a session answers from the JSON data file named by the system property
 * blpapi.stub.dataFile (see StubData). Every event reaches the handler on the session's own
 * dispatch thread, never on the caller's, and none after stop(). A reference data request is
 * answered with a PARTIAL_RESPONSE event for each security but the last, which comes in the final
 * RESPONSE event; a subscription gets a SUBSCRIPTION_STATUS event, then its topic's events from
 * the file as SUBSCRIPTION_DATA, until it is unsubscribed.
 */
package com.bloomberglp.blpapi;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class Session {
    static final String DATA_FILE_PROPERTY = "blpapi.stub.dataFile";

    private static final String loggerName = Session.class.getName();
    private static final int STATUS_SUBSCRIBED = 2;
    /** A subscription that was cancelled, or that failed; it may be subscribed again. */
    private static final int STATUS_CANCELLED = 3;

    private final SessionOptions sessionOptions;
    private final EventHandler eventHandler;
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Map<CorrelationID, SubscriptionState> subscriptions = new LinkedHashMap<>();

    private StubData data;
    private ScheduledExecutorService dispatcher;
    private volatile boolean stopped;

    private static final class SubscriptionState {
        private final Subscription subscription;
        private volatile int status;
        private final List<Future<?>> replay = new ArrayList<>();

        private SubscriptionState(Subscription subscription, int status) {
            this.subscription = subscription;
            this.status = status;
        }
    }

    /**
     * A null handler is kept as given and fails at the first dispatch. The vendor's library
     * instead runs such a session synchronously, with events read through nextEvent().
     */
    public Session(SessionOptions sessionOptions, EventHandler eventHandler) {
        this.sessionOptions = sessionOptions;
        this.eventHandler = eventHandler;
    }

    /** Returns false when the data file is not named, missing or unreadable. */
    public boolean start() throws IOException, InterruptedException {
        String fileName = System.getProperty(DATA_FILE_PROPERTY);
        if (fileName == null) {
            Logging.log(Level.WARNING, loggerName, String.format("System property '%s' is not set.", DATA_FILE_PROPERTY));
            return false;
        }
        try {
            data = StubData.read(fileName);
        } catch (IOException | RuntimeException e) {
            Logging.log(Level.WARNING, loggerName, String.format("Unable to read data file (%s): %s", fileName, e));
            return false;
        }
        dispatcher = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "blpapi-stub-" + this);
            thread.setDaemon(true);
            return thread;
        });
        Logging.log(Level.INFO, loggerName, String.format("Session (%s) started from data file (%s).", this, fileName));
        dispatch(Event.EventType.SESSION_STATUS, null, null, Element.sequence("SessionStarted"), 0);
        return true;
    }

    /** Ends dispatch: returns once no event can reach the handler any more. */
    public void stop() throws InterruptedException {
        stopped = true;
        if (dispatcher != null) {
            dispatcher.shutdownNow();
            dispatcher.awaitTermination(10, TimeUnit.SECONDS);
        }
        Logging.log(Level.INFO, loggerName, String.format("Session (%s) stopped.", this));
    }

    public synchronized boolean openService(String serviceIdentifier) throws IOException, InterruptedException {
        requireStarted();
        // Only these two identifiers open here, and any other gets ServiceOpenFailure, although
        // the vendor's servers offer further services.
        boolean known = Service.REFERENCE_DATA.equals(serviceIdentifier) || Service.MARKET_DATA.equals(serviceIdentifier);
        if (known) services.put(serviceIdentifier, new Service(serviceIdentifier));
        Element status = Element.sequence(known ? "ServiceOpened" : "ServiceOpenFailure")
                .add(Element.value("serviceName", Schema.Datatype.STRING, serviceIdentifier));
        dispatch(Event.EventType.SERVICE_STATUS, null, null, status, 0);
        return known;
    }

    public synchronized Service getService(String serviceIdentifier) {
        Service service = services.get(serviceIdentifier);
        if (service == null) throw new NotFoundException(String.format("Service '%s' is not open.", serviceIdentifier));
        return service;
    }

    /** A null correlation ID gets a generated one, which the response carries. */
    public CorrelationID sendRequest(Request request, CorrelationID correlationID) throws IOException {
        requireStarted();
        CorrelationID requestID = correlationID == null ? new CorrelationID() : correlationID;
        List<Object> fields = request.getElement(Name.getName("fields")).values();
        List<Object> securities = request.getElement(Name.getName("securities")).values();
        Logging.log(Level.FINE, loggerName, String.format("Answering request (%s):\n%s", requestID, request));
        // With no securities this loop dispatches nothing, so the request never gets a final
        // RESPONSE event. With the vendor's service, every request ends with one.
        for (int i = 0; i < securities.size(); ++i) {
            Element securityData = new Element("securityData", Schema.Datatype.SEQUENCE, true);
            securityData.addValue(data.securityData((String) securities.get(i), fields));
            Event.EventType eventType = i + 1 < securities.size() ? Event.EventType.PARTIAL_RESPONSE : Event.EventType.RESPONSE;
            dispatch(eventType, requestID, request.service(), Element.sequence("ReferenceDataResponse").add(securityData), 0);
        }
        return requestID;
    }

    public synchronized void subscribe(SubscriptionList subscriptionList) throws IOException {
        requireStarted();
        for (Subscription subscription : subscriptionList) {
            SubscriptionState state = subscriptions.get(subscription.correlationID());
            if (state != null && state.status != STATUS_CANCELLED)
                throw new DuplicateCorrelationIDException(String.format("(%s) is already subscribed.", subscription.correlationID()));
        }
        for (Subscription subscription : subscriptionList) {
            String topic = topic(subscription.security());
            int pathIndex = topic.indexOf('/', topic.indexOf('/', 2) + 1);
            JsonArray events = pathIndex < 0 ? null : data.marketData(topic.substring(pathIndex));
            SubscriptionState state = new SubscriptionState(subscription, events == null ? STATUS_CANCELLED : STATUS_SUBSCRIBED);
            subscriptions.put(subscription.correlationID(), state);
            Element status = Element.sequence(events == null ? "SubscriptionFailure" : "SubscriptionStarted")
                    .add(Element.value("topic", Schema.Datatype.STRING, topic));
            dispatch(Event.EventType.SUBSCRIPTION_STATUS, subscription.correlationID(), null, status, 0);
            if (events == null) continue;

            Service service = new Service(topic.substring(0, pathIndex));
            for (int i = 0; i < events.size(); ++i) {
                Element message = data.marketDataEvents(events.get(i).getAsJsonObject());
                state.replay.add(dispatcher.schedule(() -> {
                    if (state.status == STATUS_SUBSCRIBED)
                        deliver(new Event(Event.EventType.SUBSCRIPTION_DATA, List.of(new Message(subscription.correlationID(), service, message))));
                }, (i + 1) * data.replayIntervalMillis(), TimeUnit.MILLISECONDS));
            }
        }
    }

    public synchronized void unsubscribe(SubscriptionList subscriptionList) throws IOException {
        requireStarted();
        for (Subscription subscription : subscriptionList) {
            SubscriptionState state = subscriptions.get(subscription.correlationID());
            if (state == null || state.status == STATUS_CANCELLED) continue;
            state.status = STATUS_CANCELLED;
            state.replay.forEach(future -> future.cancel(false));
            dispatch(Event.EventType.SUBSCRIPTION_STATUS, subscription.correlationID(), null, Element.sequence("SubscriptionTerminated"), 0);
        }
    }

    /** Throws NotFoundException for a correlation ID never subscribed on this session. */
    public synchronized int subscriptionStatus(CorrelationID correlationID) {
        SubscriptionState state = subscriptions.get(correlationID);
        if (state == null) throw new NotFoundException(String.format("No subscription (%s).", correlationID));
        return state.status;
    }

    public synchronized SubscriptionIterator subscriptionIterator() {
        List<Subscription> snapshot = new ArrayList<>();
        subscriptions.values().forEach(state -> snapshot.add(state.subscription));
        return new SubscriptionIterator(snapshot.iterator());
    }

    /** A bare security gets the default service and topic prefix: "X" becomes "//svc/prefix/X". */
    private String topic(String security) {
        if (security.startsWith("//")) return security;
        String prefix = sessionOptions.getDefaultTopicPrefix() == null ? "" : sessionOptions.getDefaultTopicPrefix().replace("/", "");
        return sessionOptions.getDefaultSubscriptionService() + (security.startsWith("/") ? security : "/" + prefix + "/" + security);
    }

    private void requireStarted() {
        if (dispatcher == null || stopped) throw new IllegalStateException(String.format("Session (%s) is not started.", this));
    }

    private void dispatch(Event.EventType eventType, CorrelationID correlationID, Service service, Element element, long delayMillis) {
        Event event = new Event(eventType, List.of(new Message(correlationID, service, element)));
        dispatcher.schedule(() -> deliver(event), delayMillis, TimeUnit.MILLISECONDS);
    }

    private void deliver(Event event) {
        if (stopped) return;
        Logging.log(Level.FINE, loggerName, String.format("Dispatching (%s).", event));
        eventHandler.processEvent(event, this);
    }

    @Override
    public String toString() {
        return sessionOptions.getServerHost() + ":" + sessionOptions.getServerPort() + "#" + Integer.toHexString(hashCode());
    }
}
