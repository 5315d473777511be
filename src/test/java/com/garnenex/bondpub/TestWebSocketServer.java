/*
 * Starts a Tyrus web socket server on a free localhost port, with one endpoint class at the root
 * path. Tyrus creates the endpoint instances, so they pass each opened session and each text
 * message to this object through two static queues, which the constructor empties first. Tests
 * connect a client to uri(), read its messages with next(), and reply with send(), which uses the
 * first session that opened.
 */
package com.garnenex.bondpub;

import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;
import org.glassfish.tyrus.server.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An in-process web socket server on localhost that records what its one client sends. */
public class TestWebSocketServer implements AutoCloseable {
	/**
	 * Static because Tyrus builds the endpoint objects with no reference to this server, so two
	 * servers alive at once would share these queues.
	 */
	private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private static final BlockingQueue<Session> sessions = new LinkedBlockingQueue<>();

	@ServerEndpoint("/")
	public static class RecordingEndpoint {
		@OnOpen
		public void onOpen(Session session) {
			sessions.add(session);
		}

		@OnMessage
		public void onMessage(String message) {
			received.add(message);
		}
	}

	private final Server server;
	private final URI uri;
	private Session session;

	public TestWebSocketServer() throws Exception {
		received.clear();
		sessions.clear();
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new Server("localhost", port, "/", null, RecordingEndpoint.class);
		server.start();
		uri = new URI("ws://localhost:" + port + "/");
	}

	public URI uri() {
		return uri;
	}

	/** Sends to the client, once it has connected. */
	public void send(String message) throws Exception {
		// Waits up to ten seconds for a client. If none connects, session stays null, the next
		// line throws NullPointerException, and the following call waits again.
		if (session == null)
			session = sessions.poll(10, TimeUnit.SECONDS);
		session.getBasicRemote().sendText(message);
	}

	/** The next message the client sent, or null after the timeout. */
	public String next(long timeoutMillis) throws InterruptedException {
		return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void close() throws IOException {
		server.stop();
	}
}
