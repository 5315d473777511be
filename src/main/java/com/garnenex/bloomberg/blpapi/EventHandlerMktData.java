/*
 * Receives Bloomberg API session events and turns market data subscription messages into Benchmark
 * objects placed on a shared queue. processEvent dispatches on the event type. Subscription data
 * goes to processSubscriptionDataEvent. Session termination or startup failure makes the client
 * reinitialize. Status, timeout and other events are only logged. processSubscriptionDataEvent
 * reads a CUSIP from each message's correlation ID, builds a Benchmark for ask quotes, bid quotes
 * or the initial summary paint, offers it to the queue and wakes threads waiting on the queue's
 * monitor.
 */
package com.garnenex.bloomberg.blpapi;

import com.bloomberglp.blpapi.CorrelationID;
import com.bloomberglp.blpapi.Datetime;
import com.bloomberglp.blpapi.Event;
import com.bloomberglp.blpapi.EventHandler;
import com.bloomberglp.blpapi.Message;
import com.bloomberglp.blpapi.MessageIterator;
import com.bloomberglp.blpapi.Name;
import com.bloomberglp.blpapi.Names;
import com.bloomberglp.blpapi.Service;
import com.bloomberglp.blpapi.Session;
import com.garnenex.commons.model.Benchmark;

import java.time.Instant;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventHandlerMktData implements EventHandler {

	private static final String className = EventHandlerMktData.class.getName();
	private static final Logger logger = Logger.getLogger(className);

	/**
	 * The message type is compared against this by reference in processSubscriptionDataEvent,
	 * which relies on Name.getName returning the same instance for the same string.
	 */
	private static final Name MARKET_DATA_EVENTS = Name.getName("MarketDataEvents");
	private static final Name ELEMENT_MKTDATA_EVENT_TYPE = Name.getName("MKTDATA_EVENT_TYPE");
	private static final Name ELEMENT_MKTDATA_EVENT_SUBTYPE = Name.getName("MKTDATA_EVENT_SUBTYPE");
	private static final Name ELEMENT_ASK = Name.getName("ASK");
	private static final Name ELEMENT_ASK_UPDATE_STAMP_RT = Name.getName("ASK_UPDATE_STAMP_RT");
	private static final Name ELEMENT_ASK_YIELD = Name.getName("ASK_YIELD");
	private static final Name ELEMENT_BID = Name.getName("BID");
	private static final Name ELEMENT_BID_UPDATE_STAMP_RT = Name.getName("BID_UPDATE_STAMP_RT");
	private static final Name ELEMENT_BID_YIELD = Name.getName("BID_YIELD");
	/**
	 * May be null, in which case every Benchmark built is logged and dropped. The queue object
	 * also serves as the monitor that consumers wait on.
	 */
	private final ConcurrentLinkedQueue<Benchmark> eventQueue;
	/**
	 * Reinitialized when a session event reports termination or startup failure.
	 */
	private final BLPAPIClient blpapiClient;

	public EventHandlerMktData(final ConcurrentLinkedQueue<Benchmark> eventQueue,
							   final BLPAPIClient blpapiClient) {
		this.eventQueue = eventQueue;
		this.blpapiClient = blpapiClient;
	}

	/**
	 * Every branch ends in a break. Nothing is returned to the caller; problems surface only as
	 * log records.
	 */
	public void processEvent(Event event, Session session) {
		try {
			final Event.EventType eventType = event.eventType();
			switch (eventType.intValue()) {
				case Event.EventType.Constants.SUBSCRIPTION_DATA:
					if (logger.isLoggable(Level.FINE))
						logger.log(Level.FINE, String.format("Received '%s' (%s) from '%s' (%s)...\n\t'%s' data (%s)",
								eventType.getClass().getSimpleName(), eventType,
								session.getClass().getSimpleName(), session,
								event.getClass().getSimpleName(), event));
					// The helper returns true when at least one message in the event was
					// unexpected. Only then is the whole event logged again at WARNING.
					if (processSubscriptionDataEvent(event))
						logger.log(Level.WARNING, String.format("Issue detected processing '%s' (%s) from '%s' (%s)...\n\t'%s' data (%s)",
								eventType.getClass().getSimpleName(), eventType,
								session.getClass().getSimpleName(), session,
								event.getClass().getSimpleName(), event));

					break;

				// Only SESSION_TERMINATED and SESSION_STARTUP_FAILURE messages cause action; other
				// session messages are just logged at FINE.
				case Event.EventType.Constants.SESSION_STATUS: // Indicates session events, such as session startup, connection broken, or connection restored

				{
					logger.log(Level.INFO, String.format("Processing '%s' (%s) from '%s' (%s)...\n\t'%s' data (%s)",
							eventType.getClass().getSimpleName(), eventType,
							session.getClass().getSimpleName(), session,
							event.getClass().getSimpleName(), event));
					MessageIterator msgIter = event.messageIterator();
					while (msgIter.hasNext()) {
						final Message msg = msgIter.next();
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, String.format("'%s' event message:\n\t%s", eventType, msg.asElement().toString()));
						}
						Name messageType = msg.messageType();
						if ((messageType == Names.SESSION_TERMINATED) ||
								(messageType == Names.SESSION_STARTUP_FAILURE)) {
							logger.log(Level.INFO, String.format("Event '%s' (%s) received from '%s' (%s). Re-initializing '%s'...",
									messageType.getClass().getSimpleName(), messageType,
									session.getClass().getSimpleName(), session,
									blpapiClient.getClass().getSimpleName()));
							// Called once per matching message, so an event carrying both a
							// termination and a startup-failure message reinitializes twice. The
							// loop then continues with any remaining messages.
							blpapiClient.reinitialize();
						}
					}
					break;
				}

				// Both status types share one branch that logs each message's type and contents at
				// INFO and changes no state.
				case Event.EventType.Constants.SUBSCRIPTION_STATUS:
				case Event.EventType.Constants.SERVICE_STATUS: // Indicates changes in the state of a requested service
				{
					logger.log(Level.INFO, String.format("Processing '%s' (%s) from '%s' (%s)...\n\t'%s' data (%s)",
							eventType.getClass().getSimpleName(), eventType,
							session.getClass().getSimpleName(), session,
							event.getClass().getSimpleName(), event));
					MessageIterator msgIter = event.messageIterator();
					while (msgIter.hasNext()) {
						final Message msg = msgIter.next();
						logger.log(Level.INFO, String.format("'%s' event messageType (%s) - message...\n\t(%s)",
								eventType, msg.messageType(), msg.asElement().toString()));
					}
					break;
				}
				// Timeout events are logged without iterating their messages.
				case Event.EventType.Constants.TIMEOUT: // A timeout occurred
					logger.log(Level.INFO, String.format("Timeout event received from '%s' (%s).",
							session.getClass().getSimpleName(), session));
					break;
				// Any other event type has each of its messages logged at INFO so nothing arrives
				// unseen.
				default: {
					logger.log(Level.INFO, String.format("Received unhandled '%s' (%s) from '%s' (%s).",
							eventType.getClass().getSimpleName(), eventType,
							session.getClass().getSimpleName(), session));
					MessageIterator msgIter = event.messageIterator();
					while (msgIter.hasNext()) {
						final Message msg = msgIter.next();
						logger.log(Level.INFO, String.format("Unprocessed event message:\n\t%s", msg.asElement().toString()));
					}
					break;
				}
			}
		} catch (
				Exception e) {
			// Catches any exception from every branch, such as a failed correlation ID cast or a
			// failing reinitialize. The exception is logged and the rest of that event's messages
			// are skipped.
			logger.log(Level.WARNING,
					String.format("Failure to process '%s' (%s) from '%s' (%s).",
							event.getClass().getSimpleName(), event,
							session.getClass().getSimpleName(), session),
					e);
		}
	}

	/**
	 * Walks every message of one subscription data event and returns true if any was unexpected.
	 * TRADE, SUMMARY/INTRADAY and SUMMARY/NEWDAY messages are dropped without setting the flag.
	 */
	private boolean processSubscriptionDataEvent(final Event event) {

		boolean unprocessedFlag = false;

		MessageIterator msgIter = event.messageIterator();
		while (msgIter.hasNext()) {
			final Message msg = msgIter.next();
			final Service service = msg.service();
			final CorrelationID correlationID = msg.correlationID();
			// The correlation ID's object is cast to String and used as the CUSIP. Any other
			// object type throws here, abandoning the remaining messages of this event.
			final String cusip = (String) correlationID.object();
			final Name messageType = msg.messageType();
			final int numElements = msg.numElements();

			if (messageType == MARKET_DATA_EVENTS) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, String.format("Processing market data event message 'CUSIP' (%s) with (%d) elements:\n\t%s",
							cusip, numElements, msg.asElement().toString()));
				}
				final String mktdataEventType = msg.getElementAsString(ELEMENT_MKTDATA_EVENT_TYPE);
				final String mktdataEventSubtype = msg.getElementAsString(ELEMENT_MKTDATA_EVENT_SUBTYPE);
				// Each optional field is read only when present and not null, because hasElement
				// is called with excludeNullElements set to true. Absent fields become Java null
				// rather than throwing. For example, an ASK quote without ASK_YIELD gives askYield
				// null, which is passed on to setAskYield. All six fields are read regardless of
				// subtype.
				Double askPrice = msg.hasElement(ELEMENT_ASK, true) ? msg.getElementAsFloat64(ELEMENT_ASK) : null;
				Datetime askUpdateStampRt = msg.hasElement(ELEMENT_ASK_UPDATE_STAMP_RT, true) ? msg.getElementAsDatetime(ELEMENT_ASK_UPDATE_STAMP_RT) : null;
				Double askYield = msg.hasElement(ELEMENT_ASK_YIELD, true) ? msg.getElementAsFloat64(ELEMENT_ASK_YIELD) : null;
				Double bidPrice = msg.hasElement(ELEMENT_BID, true) ? msg.getElementAsFloat64(ELEMENT_BID) : null;
				Datetime bidUpdateStampRt = msg.hasElement(ELEMENT_BID_UPDATE_STAMP_RT, true) ? msg.getElementAsDatetime(ELEMENT_BID_UPDATE_STAMP_RT) : null;
				Double bidYield = msg.hasElement(ELEMENT_BID_YIELD, true) ? msg.getElementAsFloat64(ELEMENT_BID_YIELD) : null;

				final Benchmark benchmark;

				// Decision table: QUOTE/ASK fills the ask side only, QUOTE/BID the bid side only,
				// and SUMMARY/INITPAINT both sides. The listed discards are silent. Any other type
				// or subtype is dropped and flagged.
				if ("QUOTE".equals(mktdataEventType)) {
					if ("ASK".equals(mktdataEventSubtype)) {
						if (logger.isLoggable(Level.FINE))  {
							logger.log(Level.FINE, String.format("Market data events message desired elements for CUSIP (%s):\n\tASK: Yield (%s)\tPrice (%s)\t@ (%s)",
									cusip, askYield, askPrice, askUpdateStampRt));
						}
						// Only the ask fields are set on this Benchmark. A consumer wanting both
						// sides has to combine it with bid updates for the same CUSIP.
						benchmark = new Benchmark(cusip);
						benchmark.setAskYield(askYield);
						benchmark.setAskPrice(askPrice);
						// The Bloomberg Datetime is converted through its Calendar to an Instant;
						// a missing stamp stays null.
						Instant instant = (askUpdateStampRt == null) ? null : askUpdateStampRt.calendar().toInstant();
						benchmark.setAskUpdateDateTime(instant);
					} else if ("BID".equals(mktdataEventSubtype)) {
						if (logger.isLoggable(Level.FINE))
							logger.log(Level.FINE, String.format("Market data events message desired elements for CUSIP (%s):\n\tBID: Yield (%s)\tPrice (%s)\t@ (%s)",
								cusip, bidYield, bidPrice, bidUpdateStampRt));
						benchmark = new Benchmark(cusip);
						benchmark.setBidYield(bidYield);
						benchmark.setBidPrice(bidPrice);
						// Same conversion as the ask side, applied to the bid stamp.
						Instant instant = (bidUpdateStampRt == null) ? null : bidUpdateStampRt.calendar().toInstant();
						benchmark.setBidUpdateDateTime(instant);
					} else {
						logger.log(Level.WARNING, String.format("Discarding unexpected '%s' (%s) event Type (%s) Subtype (%s)",
								service.name(), cusip, mktdataEventType, mktdataEventSubtype));
						benchmark = null;
						unprocessedFlag = true;
					}
				} else if ("TRADE".equals(mktdataEventType)) {
					if (logger.isLoggable(Level.FINE))
						logger.log(Level.FINE, String.format("Discarding extraneous '%s' (%s) event Type (%s) Subtype (%s)",
							service.name(), cusip, mktdataEventType, mktdataEventSubtype));
					benchmark = null;
				} else if ("SUMMARY".equals(mktdataEventType)) {
					if ("INITPAINT".equals(mktdataEventSubtype)) {
						// Logged at INFO, unlike the per-quote paths at FINE, so the initial
						// snapshot of each security is always visible at default levels.
						logger.log(Level.INFO, String.format("Market data events message desired elements for CUSIP (%s):\n\tASK: Yield (%s)\tPrice (%s)\t@ (%s)\n\tBID: Yield (%s)\tPrice (%s)\t@ (%s)",
								cusip, askYield, askPrice, askUpdateStampRt, bidYield, bidPrice, bidUpdateStampRt));
						benchmark = new Benchmark(cusip);
						benchmark.setAskYield(askYield);
						benchmark.setAskPrice(askPrice);
						// The instant variable is reused for the bid stamp below, so each side
						// gets its own converted value.
						Instant instant = (askUpdateStampRt == null) ? null : askUpdateStampRt.calendar().toInstant();
						benchmark.setAskUpdateDateTime(instant);
						benchmark.setBidYield(bidYield);
						benchmark.setBidPrice(bidPrice);
						instant = (bidUpdateStampRt == null) ? null : bidUpdateStampRt.calendar().toInstant();
						benchmark.setBidUpdateDateTime(instant);
					} else if ("INTRADAY".equals(mktdataEventSubtype) || "NEWDAY".equals(mktdataEventSubtype)) {
						if (logger.isLoggable(Level.FINE))
							logger.log(Level.FINE, String.format("Discarding extraneous '%s' (%s) event Type (%s) Subtype (%s)",
								service.name(), cusip, mktdataEventType, mktdataEventSubtype));
						benchmark = null;
					} else {
						logger.log(Level.WARNING, String.format("Discarding unexpected '%s' (%s) event Type (%s) Subtype (%s)",
								service.name(), cusip, mktdataEventType, mktdataEventSubtype));
						benchmark = null;
						unprocessedFlag = true;
					}
				} else {
					logger.log(Level.WARNING, String.format("Discarding unexpected '%s' (%s) event Type (%s) Subtype (%s)",
							service.name(), cusip, mktdataEventType, mktdataEventSubtype));
					benchmark = null;
					unprocessedFlag = true;
				}

				if (benchmark != null) {
					// With no queue, the continue moves on to the next message. The unprocessed
					// flag is untouched, so a dropped Benchmark does not trigger the WARNING in
					// processEvent.
					if (eventQueue == null) {
						logger.log(Level.INFO, String.format("Discarding '%s' object due to no queue provided.\n\t(%s)",
								benchmark.getClass().getSimpleName(), benchmark));
						continue;
					}
					if (logger.isLoggable(Level.FINE))
						logger.log(Level.FINE, String.format("Queueing '%s' object for processing...\n\t(%s)",
								benchmark.getClass().getSimpleName(), benchmark));
					// offer on an unbounded ConcurrentLinkedQueue always succeeds, so its result
					// needs no check.
					eventQueue.offer(benchmark);

					// Notify any threads awaiting this object; notifyAll requires holding the queue's monitor.
					synchronized (eventQueue) {
						// Notification comes after the offer, so a woken consumer finds the new
						// element. Consumers must wait on this same queue object to be woken.
						eventQueue.notifyAll();
					}
				}
			} else {
				// A message other than MarketDataEvents inside subscription data is logged with
				// its full contents and flagged, and processing continues with the next message.
				logger.log(Level.WARNING, String.format("Discarding unexpected event message (cusip=%s, type=%s) with (%d) elements:\n\t%s",
						cusip, messageType, numElements, msg.asElement().toString()));
				unprocessedFlag = true;
			}
		}
		// True if any message in the event was unexpected; processing does not stop at the first
		// such message.
		return unprocessedFlag;
	}
}
