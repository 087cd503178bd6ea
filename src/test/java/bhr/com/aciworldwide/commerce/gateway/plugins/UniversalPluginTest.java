/*
 * Drives UniversalPlugin end to end against GatewayStub, which the class-wide setup issues for
 * Alias1 and Alias2 and serves on a loopback port until all tests end. performTransaction sends
 * the fields set on the plugin to the gateway named in the alias's resource entry and exposes the
 * answer's fields through get. The tests cover the command-line main, masking in the trace, error
 * answers, answers the map lacks, an unreachable gateway and the parsed map itself. Tests that
 * need another gateway issue their own resource into a new folder.
 */
package bhr.com.aciworldwide.commerce.gateway.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.GatewayStub;

/** The plugin's jobs through the gateway stand-in on loopback. */
public class UniversalPluginTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File resource;
	private static GatewayStub gateway;

	@BeforeClass
	public static void issue() throws Exception {
		resource = folder.newFolder("resource");
		gateway = new GatewayStub(resource, 0, "Alias1", "Alias2");
	}

	@AfterClass
	public static void stop() {
		gateway.stop();
	}

	/**
	 * TranPortal and version 1 select the map entry TRAN_TranPortalVER_1.xml, and the alias names
	 * the terminal's entry, as Alias3 failing on Alias3.xml shows.
	 */
	private static UniversalPlugin plugin(File resourceDir, String alias) {
		UniversalPlugin up = new UniversalPlugin();
		up.setResourcePath(resourceDir.getPath());
		up.setTerminalAlias(alias);
		up.setTransactionType("TranPortal");
		up.setVersion("1");
		return up;
	}

	/**
	 * Captures what main prints; System.out is restored in finally even if main throws.
	 */
	private static String runMain(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			UniversalPlugin.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void mainRunsTheTransactionOfAPropertiesFile() throws Exception {
		File properties = folder.newFile("test.properties");
		try (FileWriter w = new FileWriter(properties)) {
			// Backslashes become slashes, since the properties format reads a backslash as an
			// escape.
			w.write("resource=" + resource.getPath().replace('\\', '/') + "\nalias=Alias1\ntemp="
					+ folder.newFolder("temp").getPath().replace('\\', '/') + "\n");
		}
		assertTrue(runMain(properties.getPath()).contains("Transaction successful!"));
		// With no argument main reports the file it can't open rather than throwing.
		assertTrue(runMain().contains("Error opening file: ."));
	}

	@Test
	public void transactionAnswersForEachAlias() {
		for (String alias : new String[] {"Alias1", "Alias2"}) {
			UniversalPlugin up = plugin(resource, alias);
			up.setTraceOn();
			up.set("id", "1"); // the resource's terminal id replaces it
			up.set("trackid", "T-" + alias);
			up.set("amt", "10.65");
			up.set("card", "4444333322221111");
			up.set("member", "Jos\u00e9 \u00c5str\u00f6m");
			assertTrue(up.performTransaction());
			assertEquals("", up.getErrorText());
			String trace = up.getTraceMessages();
			// The trace masks the card number as **** and holds neither it nor the issued
			// password.
			assertTrue(trace.contains("<card>****</card>"));
			assertFalse(trace.contains("4444333322221111"));
			assertFalse(trace.contains(gateway.terminals.get(alias)[1]));
			assertEquals("NOT CAPTURED", up.get("result"));
			// get ignores case: TRACKID finds the echoed trackid field.
			assertEquals("T-" + alias, up.get("TRACKID"));
			assertEquals("10.65", up.get("amt"));
			// The stub's valid answer holds result, trackid and amt.
			assertEquals(3, up.getResponseFields().size());
		}
	}

	@Test
	public void transactionNeedsAKnownAlias() {
		UniversalPlugin up = plugin(resource, "");
		assertFalse(up.performTransaction());
		assertEquals("!ERROR! Terminal Alias is required.<br/>", up.getErrorText());
		up = plugin(resource, "Alias3");
		assertFalse(up.performTransaction());
		assertTrue(up.getErrorText(), up.getErrorText().contains("The ZIP Entry Alias3.xml does not exist."));
	}

	@Test
	public void gatewayErrorAnswerFillsTheErrorFields() throws Exception {
		File dir = folder.newFolder("other");
		GatewayStub other = new GatewayStub(dir, 0, "Alias1");
		try {
			UniversalPlugin up = plugin(dir, "Alias1");
			up.set("amt", "1.00");
			assertTrue(up.performTransaction());
			other.terminals.clear(); // the gateway no longer knows the terminal
			// An error answer the map knows still completes the transaction: performTransaction
			// returns true and get serves error_text, while result from the earlier valid answer
			// is gone.
			assertTrue(up.performTransaction());
			assertEquals("Unknown terminal id or password.", up.get("error_text"));
			assertNull(up.get("result"));
		} finally {
			other.stop();
		}
	}

	@Test
	public void answersOutsideTheMapFail() throws Exception {
		File dir = folder.newFolder("raw");
		GatewayStub issuer = new GatewayStub(dir, 0, "Alias1");
		// Reuses the port written into the resource: the stub is stopped and a plain server bound
		// there returns whatever answer[0] holds, a one-element array so the handler sees each
		// change.
		int port = issuer.getPort();
		issuer.stop();
		String[] answer = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = answer[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			UniversalPlugin up = plugin(dir, "Alias1");
			// Neither name nor version on the root is needed; only a response type the map knows.
			answer[0] = "<transaction><response type=\"valid\"><result>CAPTURED</result></response></transaction>";
			assertTrue(up.getErrorText(), up.performTransaction());
			assertEquals("CAPTURED", up.get("result"));
			answer[0] = "<?xml version=\"1.0\"?><transaction><response type=\"declined\"/></transaction>";
			assertFalse(up.performTransaction());
			assertEquals("!ERROR! Type 'declined' not found in the XML Maps.<br/>", up.getErrorText());
			// Not well-formed XML, as the br element is never closed.
			answer[0] = "<html><body>Service unavailable<br></body></html>";
			assertFalse(up.performTransaction());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unreachableGatewayFails() throws Exception {
		File dir = folder.newFolder("stopped");
		// The resource names a port nobody listens on once the stub stops.
		new GatewayStub(dir, 0, "Alias1").stop();
		UniversalPlugin up = plugin(dir, "Alias1");
		up.setTraceOn();
		up.set("amt", "1.00");
		assertFalse(up.performTransaction());
		assertTrue(up.getErrorText(), up.getErrorText().contains("Failed to make connection to http://localhost:"));
		assertTrue(up.getErrorText().contains("null response received"));
		// The trace is recorded even when the transaction fails.
		assertTrue(up.getTraceMessages().contains("Entered performTransaction()"));
	}

	@Test
	public void loadAndParseXMLFileReturnsTheMap() {
		TransactionData td = plugin(resource, "Alias2").loadAndParseXMLFile();
		assertEquals("TranPortal", td.getName());
		assertEquals("card", td.getRequestByAction("1").getFieldByRefID("pan").getId());
		assertEquals(3, td.getResponseByType("valid").getFields().size());
		assertEquals("error_text", td.getResponseByType("error").getFieldByID("error_text").getId());
		// An empty alias yields no map.
		assertNull(plugin(resource, "").loadAndParseXMLFile());
	}
}
