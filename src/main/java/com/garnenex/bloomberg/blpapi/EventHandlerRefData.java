/*
 * Handles Bloomberg API session events: it logs status events, reinitializes the client when the
 * session ends or fails to start, and turns reference data responses into queued Issue objects.
 * processEvent dispatches on the numeric event type. For response events, processResponseEvent
 * appends one field map per security to the static securities list, and processField recursively
 * converts each typed element into a Java value in that map. On a final response the collected maps
 * are transformed into Issues, offered to the queue, and waiting threads are notified. The list is
 * static, so every instance of this handler shares it; it collects the maps of partial response
 * events and is emptied after each final response event.
 */
package com.garnenex.bloomberg.blpapi;

import com.bloomberglp.blpapi.CorrelationID;
import com.bloomberglp.blpapi.Element;
import com.bloomberglp.blpapi.Event;
import com.bloomberglp.blpapi.EventHandler;
import com.bloomberglp.blpapi.Message;
import com.bloomberglp.blpapi.MessageIterator;
import com.bloomberglp.blpapi.Name;
import com.bloomberglp.blpapi.Names;
import com.bloomberglp.blpapi.Schema;
import com.bloomberglp.blpapi.Session;
import com.garnenex.commons.model.Issue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventHandlerRefData implements EventHandler {

	private static final String className = EventHandlerRefData.class.getName();
	private static final Logger logger = Logger.getLogger(className);

	/**
	 * Element names used to look up parts of response messages; their toString values also serve
	 * as keys in the field maps.
	 */
	private final static Name SECURITY_DATA = new Name("securityData");
	private final static Name SECURITY = new Name("security");
	private final static Name FIELD_DATA = new Name("fieldData");
	private final static Name RESPONSE_ERROR = new Name("responseError");
	private final static Name SECURITY_ERROR = new Name("securityError");
	private final static Name FIELD_EXCEPTIONS = new Name("fieldExceptions");
	private final static Name FIELD_ID = new Name("fieldId");
	private final static Name ERROR_INFO = new Name("errorInfo");
	private final static Name SOURCE = new Name("source");
	private final static Name CODE = new Name("code");
	private final static Name CATEGORY = new Name("category");
	private final static Name SUBCATEGORY = new Name("subcategory");
	private final static Name MESSAGE = new Name("message");
	
	/**
	 * One map per security from the current response and its partial responses, keyed by
	 * "security", by field names and, on failure, by "securityError". It is filled by
	 * processResponseEvent and cleared in processEvent's finally block after the final response.
	 */
	private static final ArrayList<HashMap<String,Object>> securities = new ArrayList<HashMap<String,Object>>();
	
	/**
	 * May be null, in which case response events are only printed and never parsed; consumers are
	 * expected to wait on this object's monitor.
	 */
	private final ConcurrentLinkedQueue<Issue> eventQueue;
	/**
	 * Only used to call reinitialize when the session reports termination or startup failure.
	 */
	private final BLPAPIClient blpapiClient;
	
	public EventHandlerRefData(ConcurrentLinkedQueue<Issue> eventQueue, BLPAPIClient blpapiClient){
		this.eventQueue = eventQueue;
		this.blpapiClient = blpapiClient;
	}
	
	/**
	 * Dispatches on the event type's integer value and logs unknown types with their messages. Any
	 * exception is caught and logged at WARNING, so none escapes to the session's event
	 * dispatching.
	 */
	@Override
	public void processEvent(Event event, Session session) {

		try {
			Event.EventType eventType = event.eventType();
			int eventTypeIntValue = eventType.intValue();
			switch(eventTypeIntValue){
			case Event.EventType.Constants.SESSION_STATUS:
				logger.log(Level.INFO, String.format("Processing '%s' (%s) from '%s' (%s)...\n\t'%s' data (%s)", eventType.getClass().getSimpleName(), eventType, session.getClass().getSimpleName(), session, event.getClass().getSimpleName(), event));
				MessageIterator msgIter = event.messageIterator();
				while(msgIter.hasNext()) {
					Message msg = msgIter.next();
					logger.log(Level.INFO, String.format("'%s' event message:\n\t%s", eventType, msg.asElement().toString()));
					// Each matching message triggers its own reinitialize call, so two such
					// messages in one event reinitialize twice.
					if(msg.messageType() == Names.SESSION_TERMINATED || msg.messageType() ==  Names.SESSION_STARTUP_FAILURE){
						logger.log(Level.INFO, String.format("Event message type (%s) received from '%s' (%s). Re-initializing '%s'...", msg.messageType(), session.getClass().getSimpleName(), session, blpapiClient.getClass().getSimpleName()));
						blpapiClient.reinitialize();
						logger.log(Level.INFO, String.format("Re-initialized '%s'.", blpapiClient.getClass().getSimpleName()));
					}
				}
				break;
			// Type 4 and service status events only have each message's type and content logged.
			case 4:
			case Event.EventType.Constants.SERVICE_STATUS:
				logger.log(Level.INFO, String.format("Processing '%s' (%s) from '%s' (%s)...\n\t'%s' data (%s)", eventType.getClass().getSimpleName(), eventType, session.getClass().getSimpleName(), session, event.getClass().getSimpleName(), event));
				msgIter = event.messageIterator();
				while(msgIter.hasNext()) {
					Message msg = msgIter.next();
					logger.log(Level.INFO, String.format("'%s' event messageType (%s) - message...\n\t(%s)", eventType, msg.messageType(), msg.asElement().toString()));
				}
				break;
			case Event.EventType.Constants.RESPONSE:
			case Event.EventType.Constants.PARTIAL_RESPONSE:
				logger.log(Level.INFO, String.format("Received '%s' (%s) from '%s' (%s)...\n\t'%s' data (%s)", eventType.getClass().getSimpleName(), eventType, session.getClass().getSimpleName(), session, event.getClass().getSimpleName(), event));
				// This break leaves the switch before the try, so without a queue the shared list
				// is neither filled nor cleared.
				if(eventQueue==null){
					System.out.println(String.format("Received '%s' (%s) from '%s' (%s)...\n\t'%s' data (%s)", eventType.getClass().getSimpleName(), eventType, session.getClass().getSimpleName(), session, event.getClass().getSimpleName(), event));
					break;
				}

				// The try/finally empties the shared list after the final response event, even when
				// transformation throws, so maps from partial responses wait for the final one and
				// never carry over into the next request.
				try {

					// A true result only produces a warning; maps for the failed securities are
					// still in the list and go on to transformation.
					boolean unprocessedFlag = processResponseEvent(event, securities);
					if(unprocessedFlag) logger.log(Level.WARNING, String.format("Issue detected processing '%s' (%s) from '%s' (%s)...\n\t'%s' data (%s)", eventType.getClass().getSimpleName(), eventType, session.getClass().getSimpleName(), session, event.getClass().getSimpleName(), event));
					// Final partial response to request received
					if( eventTypeIntValue==Event.EventType.Constants.RESPONSE ){
						// Send data to event queue
						securities.trimToSize();
						// Securities that had a security error also reach the transformer, because
						// their maps were added before the error was detected.
						for(HashMap<String,Object> security: securities){
							Issue issue;
							try {
								issue = BLPReferenceDataTransformer.transformSecurity(security);
							} catch (BLPReferenceDataException e) {
								logger.log(Level.SEVERE, String.format("Unable to map BLP Security to '%s'.", Issue.class.getSimpleName()), e);
								// Fallback when mapping fails: the security string is split on
								// "/", and if it has at least three parts the third is used as the
								// ISIN of a bare Issue. For example "a/b/c" yields "c", and "/x/y"
								// splits into "", "x", "y" and yields "y". A string with fewer
								// parts queues nothing.
								String securityQuery = (String) security.get(SECURITY.toString());
								String[] elements = securityQuery.split("/");
								if(elements.length>2){
									String isin = elements[2];
									issue = new Issue();
									issue.setIsin(isin);
								} else {
									issue = null;
								}
							}
							if(issue!=null){
								if(logger.isLoggable(Level.FINE)) logger.log(Level.FINE, String.format("Queueing '%s' object for processing...\n\t(%s)", issue.getClass().getSimpleName(), issue));
								// notifyAll must be called while holding the queue's monitor,
								// otherwise it throws IllegalMonitorStateException. Threads
								// waiting on the queue object wake once per queued Issue.
								eventQueue.offer(issue);
								// Awaken thread
								synchronized (eventQueue) { eventQueue.notifyAll(); }
							}
						}
					}
				} finally {
					// Release memory as soon as possible.
					if( eventTypeIntValue==Event.EventType.Constants.RESPONSE ) securities.clear();
				}
				break;
			// Timeout events are only logged; no state is reset.
			case Event.EventType.Constants.TIMEOUT:
				logger.log(Level.INFO, String.format("Timeout event received from '%s' (%s).", session.getClass().getSimpleName(), session));
				break;
				
			default:
				logger.log(Level.INFO, String.format("Received unhandled '%s' (%s) from '%s' (%s).", eventType.getClass().getSimpleName(), eventType, session.getClass().getSimpleName(), session));
				msgIter = event.messageIterator();
				while(msgIter.hasNext()) {
					Message msg = msgIter.next();
					logger.log(Level.INFO, String.format("Unprocessed event message:\n\t%s", msg.asElement().toString()));
				}
				break;
			}
		} catch (Exception e) {
			// For final response events the finally block has already cleared the shared list by
			// the time this logs.
			logger.log(Level.WARNING, String.format("Failure to process '%s' (%s) from '%s' (%s).", event.getClass().getSimpleName(), event, session.getClass().getSimpleName(), session), e);
		}
	}

	/**
	 * Processes the <code>Message</code>s of a reference data response <code>Event</code>.
	 * @param event
	 * @param securitiesList
	 * @return true if any request, security or field error was detected
	 */
	private boolean processResponseEvent(Event event, ArrayList<HashMap<String,Object>> securitiesList) {

		boolean unprocessedFlag = false;
		
		MessageIterator msgIter = event.messageIterator();
		while(msgIter.hasNext()){
			
			Message msg = msgIter.next();

			// A request-level error skips the whole message, so no maps are added for it.
			if (msg.hasElement(RESPONSE_ERROR)) {
	            printErrorInfo("REQUEST FAILED: ", msg.getElement(RESPONSE_ERROR));
	            unprocessedFlag = true;
	            continue;
	        }
	
	        // The correlation ID is used here only for logging.
	        CorrelationID correlationID = msg.correlationID();
	        
			Element securities = msg.getElement(SECURITY_DATA);
	        int numSecurities = securities.numValues();
	
	        logger.log(Level.INFO, String.format("Processing message (%s) with %d securities:", correlationID.toString(), numSecurities));
	        logger.log(Level.FINE, String.format("\tmessage (%s)", msg.toString()));
	
	        for (int i = 0; i < numSecurities; ++i) {
	            Element security = securities.getValueAsElement(i);
	            String securityString = security.getElementAsString(SECURITY);
	            
	            // Create the generic map to hold the field values.
	            HashMap<String, Object> fieldsMap = new HashMap<String, Object>();
	            // The map is added to the list before it is filled, so a security that fails below
	            // still gets an entry holding at least its security string.
	            securitiesList.add(fieldsMap);
	            
	            // Push the 'security' into the map.
	            fieldsMap.put(SECURITY.toString(), securityString);
	            
	            logger.log(Level.INFO, String.format("SECURITY: %s", securityString));
	            // On a security error the map holds the security string plus a nested error map,
	            // and any field data for that security is skipped.
	            if (security.hasElement(SECURITY_ERROR)) {
	            	HashMap<String,Object> errorFieldsMap = processSecurityError(security.getElement(SECURITY_ERROR));
	            	fieldsMap.put(SECURITY_ERROR.toString(), errorFieldsMap);
	                printErrorInfo("\tSECURITY FAILED: ", security.getElement(SECURITY_ERROR));
	                unprocessedFlag = true;
	                continue;
	            }
	
	            if (security.hasElement(FIELD_DATA)) {
	
	                Element fields = security.getElement(FIELD_DATA);
	                if (fields.numElements() > 0) {
	                    logger.log(Level.INFO, "FIELD\t\tVALUE\n-----\t\t-----");
	                }
	
	                // Each field element is converted by processField into the same map, so a
	                // later field with an existing name replaces the earlier value.
	                int numElements = fields.numElements();
	                for (int j = 0; j < numElements; ++j) {
	                    Element field = fields.getElement(j);
	                    // Process each field's value
	                    processField(field, fieldsMap);
	                }
	                
	            }
	
	            // Field exceptions are processed independently of field data, so a security can
	            // have both values and exceptions.
	            if (security.hasElement(FIELD_EXCEPTIONS)) {
	
	                Element fieldExceptions = security.getElement(FIELD_EXCEPTIONS);
	                if (fieldExceptions.numValues() > 0) {
	                    logger.log(Level.INFO, "FIELD\t\tEXCEPTION\n-----\t\t---------");
	                }
	
	                for (int k = 0; k < fieldExceptions.numValues(); ++k) {
	                    Element fieldException
	                            = fieldExceptions.getValueAsElement(k);
	                    Element errorInfo = fieldException.getElement(ERROR_INFO);
					    String category = errorInfo.hasElement(CATEGORY)?errorInfo.getElementAsString(CATEGORY):null;
					    String subcategory = errorInfo.hasElement(SUBCATEGORY)?errorInfo.getElementAsString(SUBCATEGORY):null;
					    // Only an exception whose category is BAD_FLD and whose subcategory is
					    // NOT_APPLICABLE_TO_REF_DATA is ignored. For example, BAD_FLD with any
					    // other subcategory is still logged and sets the flag.
					    if(!"BAD_FLD".equals(category) || !"NOT_APPLICABLE_TO_REF_DATA".equals(subcategory)){
					    	printErrorInfo(fieldException.getElementAsString(
					            FIELD_ID) + "\t\t",
					            errorInfo);
							unprocessedFlag = true;
					    }
					}
	            }
	        }
		}
        return unprocessedFlag;

	}

	/**
	 * Each of the five error parts is read only if present, so missing parts appear as "null" in
	 * the warning instead of causing a lookup.
	 */
	private void printErrorInfo(String leadingStr, Element errorInfo) {
		Name name;
		
		name = SOURCE;
		String source = errorInfo.hasElement(name)?errorInfo.getElementAsString(name):null;

		name = CODE;
		String code = errorInfo.hasElement(name)?errorInfo.getElementAsString(name):null;

		name = CATEGORY;
		String category = errorInfo.hasElement(name)?errorInfo.getElementAsString(name):null;

		name = SUBCATEGORY;
		String subcategory = errorInfo.hasElement(name)?errorInfo.getElementAsString(name):null;

		name = MESSAGE;
		String message = errorInfo.hasElement(name)?errorInfo.getElementAsString(name):null;
		
        logger.log(Level.WARNING, String.format(
                  "%s source (%s) code (%s) category (%s) subcategory (%s) message (%s).",
                  leadingStr,
                  source,
                  code,
                  category,
                  subcategory,
                  message
                  ));
    }
	
	/**
	 * Copies the five error parts into a map keyed by their names. Like printErrorInfo, it reads each
	 * part only if present, so a missing part is stored as null.
	 */
	private HashMap<String, Object>  processSecurityError(Element securityError) {
		HashMap<String, Object> errorFieldsMap = new HashMap<String, Object>();
		String value;
		
		value = securityError.hasElement(SOURCE)?securityError.getElementAsString(SOURCE):null;
		errorFieldsMap.put(SOURCE.toString(), value);

		value = securityError.hasElement(CODE)?securityError.getElementAsString(CODE):null;
		errorFieldsMap.put(CODE.toString(), value);
		
		value = securityError.hasElement(CATEGORY)?securityError.getElementAsString(CATEGORY):null;
		errorFieldsMap.put(CATEGORY.toString(), value);
		
		value = securityError.hasElement(SUBCATEGORY)?securityError.getElementAsString(SUBCATEGORY):null;
		errorFieldsMap.put(SUBCATEGORY.toString(), value);
		
		value = securityError.hasElement(MESSAGE)?securityError.getElementAsString(MESSAGE):null;
		errorFieldsMap.put(MESSAGE.toString(), value);
		
		return errorFieldsMap;
	}
	
	/**
	 * Stores one element's value in fieldsMap under the element's name, choosing the Java type
	 * from the datatype number. Sequence elements recurse, and dates and datetimes become
	 * java.time values. Unknown datatypes add nothing.
	 */
	private void processField(Element field, HashMap<String, Object> fieldsMap) {

		LocalDate localDate;
		LocalDateTime localDateTime;
		Calendar calendar;
		int year, month, dayOfMonth, hourOfDay, minute, second, millisecond;

		final Schema.Datatype datatype = field.datatype();
		
		switch (datatype.intValue()) {
		case Schema.Datatype.Constants.BOOL:
			fieldsMap.put(field.name().toString(), field.getValueAsBool());
			break;
		case Schema.Datatype.Constants.CHAR:
			fieldsMap.put(field.name().toString(), field.getValueAsChar());
			break;
		case Schema.Datatype.Constants.FLOAT32:
			fieldsMap.put(field.name().toString(), field.getValueAsFloat32());
			break;				
		case Schema.Datatype.Constants.FLOAT64:
			fieldsMap.put(field.name().toString(), field.getValueAsFloat64());
			break;				
		case Schema.Datatype.Constants.INT32:
			fieldsMap.put(field.name().toString(), field.getValueAsInt32());
			break;						
		case Schema.Datatype.Constants.INT64:
			fieldsMap.put(field.name().toString(), field.getValueAsInt64());
			break;		
		case Schema.Datatype.Constants.SEQUENCE:
			logger.log(Level.FINE, String.format("SEQUENCE field (%s) with %d elements\nisArray: %b\nisComplexType: %b\nisNull: %b\n%s",
					field.name(), 
					field.numElements(),
					field.isArray(),
					field.isComplexType(),
					field.isNull(),
					field.toString()));
			// An array sequence becomes a HashMap array with one map per value. Values that yield
			// no entries are dropped: three values where one adds nothing give an array of length
			// 2.
			if(field.isArray()){
				int numValues = field.numValues();
				// An empty array adds no key at all, so callers cannot tell an empty array from a
				// missing field.
				if(numValues>0){
					ArrayList<HashMap<String, Object>> fieldsList = new ArrayList<HashMap<String, Object>>(numValues);
					for(int i = 0 ; i<numValues ;++i){
						Element arrayField = field.getValueAsElement(i);
						logger.log(Level.FINE, String.format("Array field (%s) Datatype '%s' with %d elements\nisArray: %b\nisComplexType: %b\nisNull: %b\n%s",
								arrayField.name(), 
								arrayField.datatype().toString(),
								arrayField.numElements(),
								arrayField.isArray(),
								arrayField.isComplexType(),
								arrayField.isNull(),
								arrayField.toString()));
						HashMap<String, Object> childFields = new HashMap<String, Object>();
						processField(arrayField, childFields);
						if(!childFields.isEmpty()) fieldsList.add(childFields);
					}
					fieldsList.trimToSize();
					@SuppressWarnings("unchecked")
					HashMap<String, Object>[] fieldsArray = new HashMap[fieldsList.size()];
					fieldsArray = fieldsList.toArray(fieldsArray);
					fieldsMap.put(field.name().toString(), fieldsArray);
				}
			} else if(field.isComplexType()){
				// A complex, non-array sequence has its children written directly into the parent
				// map, so a child name that matches an existing key overwrites it.
				int numElements = field.numElements();
				if(numElements>0){
					// Child fields of a complex field are flattened into the parent map
					for(int i = 0 ; i < numElements;++i){
						Element complexField = field.getElement(i);
						processField(complexField, fieldsMap);
					}
				}
			} else {
				// A sequence that is neither an array nor complex is logged and adds no entry.
				logger.log(Level.WARNING, String.format("Unhandled Datatype (%s) for field name (%s).",datatype, field.name()));
			}
			break;
		case Schema.Datatype.Constants.STRING:
			fieldsMap.put(field.name().toString(), field.getValueAsString());
			break;
		case Schema.Datatype.Constants.DATE:
			// Only the year, month and day are kept from the calendar. Calendar.MONTH counts from
			// 0, so January's 0 becomes 1 for LocalDate.
			calendar = field.getValueAsDate().calendar();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH)+1;
			dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			localDate = LocalDate.of(year, month, dayOfMonth);
			fieldsMap.put(field.name().toString(), localDate);
			break;
		case Schema.Datatype.Constants.TIME:
			// The time is stored as a java.util.Date taken from the calendar, not as a java.time
			// value.
			fieldsMap.put(field.name().toString(), field.getValueAsTime().calendar().getTime());
			break;
		case Schema.Datatype.Constants.DATETIME:
			calendar = field.getValueAsDatetime().calendar();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH)+1;
			dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
			millisecond = calendar.get(Calendar.MILLISECOND);
			// LocalDateTime takes nanoseconds, so milliseconds are scaled: 250 ms becomes
			// 250,000,000 ns. Any time zone in the calendar is dropped.
			localDateTime = LocalDateTime.of(year, month, dayOfMonth, hourOfDay, minute, second, (int) TimeUnit.MILLISECONDS.toNanos(millisecond));
			fieldsMap.put(field.name().toString(), localDateTime);
			break;
		default:
			logger.log(Level.WARNING, String.format("Unexpected Datatype (%s) for field name (%s).",datatype, field.name()));
			// Returning here, rather than breaking, also skips the value log below for unexpected
			// datatypes.
			return;
		}

		// Sequence fields were already logged at FINE above and are excluded from this per-value
		// log.
		if(datatype.intValue() != Schema.Datatype.Constants.SEQUENCE){
			logger.log(Level.INFO, String.format("Field - 'Name' (%s) 'Datatype' (%s) 'Value' (%s)",
					field.name(), datatype, field.getValueAsString()));
		}
	}	


}
