/*
 * Calls SubmitServerTask against a tiny loopback HTTP server that gives one fixed reply to every
 * request, and checks how the task reads each kind of reply. Action "1" is the heartbeat, whose
 * reply fills the task's Barcode. Action "2" is the upload, whose reply gives the list of
 * processed numbers. Each test builds its own server through replying, and the After method stops
 * it.
 */
package com.main.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server replies that the heartbeat and the uploads rest on, each answered as given. */
@RunWith(RobolectricTestRunner.class)
public class SubmitServerTaskTest {
	private HttpServer server;

	@After
	public void stop() {
		server.stop(0);
	}

	private String replying(int code, String body) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// The length given is the string's character count, which matches the byte count only
			// for the ASCII bodies used here.
			exchange.sendResponseHeaders(code, body.length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body.getBytes());
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static SubmitServerTask task(String action) {
		SubmitServerTask task = new SubmitServerTask();
		task.setAction(action);
		// A fixed hash and an empty batch are enough, since the reply never depends on the
		// request.
		task.setDependencies("hash", "[]");
		return task;
	}

	@Test
	public void heartbeatAnsweredWithAnErrorCodeIsNotOnline() throws Exception {
		SubmitServerTask task = task("1");
		// A 503 makes the submit return false and leaves the status code as the result, and the
		// Barcode status stays unset even though the body says OK.
		assertFalse(task.submitToServer(replying(503, "{\"status\":\"OK\",\"msg\":\"\"}")));
		assertFalse(task.getTaskStatus());
		assertEquals("503", task.getResult());
		assertNull(task.getBarcode().getStatus());
	}

	@Test
	public void statusWithoutMessageIsAnError() throws Exception {
		SubmitServerTask task = task("1");
		// The request itself succeeds, but a reply without "msg" is turned into an ERR status with
		// a connection message.
		assertTrue(task.submitToServer(replying(200, "{\"status\":\"OK\"}")));
		assertEquals("ERR", task.getBarcode().getStatus());
		assertEquals("Unable to connect to server", task.getBarcode().getMsg());
	}

	@Test
	public void onlyScansWhoseStateIsOkAreProcessed() throws Exception {
		SubmitServerTask task = task("2");
		assertTrue(task.submitToServer(replying(200, "[{\"barc\":\"111111\",\"state\":\"OK\"},{\"barc\":\"222222\",\"state\":\"DUP\"}]")));
		// Only "111111", whose state is OK, is processed; "222222", marked DUP, is left out.
		assertEquals(Arrays.asList("111111"), task.getProcessedBarCodes());
	}
}
