/*
 * Runs Main.main with no properties file system property and checks, through a handler on Main's
 * logger, that the failure is logged as a SEVERE fatal exception and that the thread still logs
 * its ending.
 */
package com.garnenex.bloomberg.blpapi;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

	@Test
	void startWithoutPropertiesFileEndsWithFatalException() {
		List<LogRecord> records = new CopyOnWriteArrayList<>();
		// Collects every record into a thread-safe list for the assertions below.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(Main.class.getName());
		logger.addHandler(handler);
		// Clearing the property makes the test independent of how the JVM running it was started.
		System.clearProperty("garnenex.propertiesFileName");
		try {
			Main.main(new String[0]);
		} finally {
			// Removing the handler in finally keeps it from collecting records of later tests,
			// even if main throws.
			logger.removeHandler(handler);
		}
		// records::toString supplies the whole log as the failure message.
		assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.SEVERE && r.getMessage().equals("Fatal exception.")
				&& r.getThrown().getMessage().contains("'garnenex.propertiesFileName' is not present")), records::toString);
		assertTrue(records.stream().anyMatch(r -> r.getMessage().equals("Thread '" + Thread.currentThread().getName() + "' ending.")), records::toString);
	}
}
