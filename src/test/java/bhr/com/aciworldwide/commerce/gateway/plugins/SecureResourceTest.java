/*
 * Checks SecureResource against a resource.cgn that GatewayStub issues into a temporary folder.
 * Each alias must yield the terminal id, password and connection settings the stub issued. A
 * missing resource or zip entry must set the error text, and forty reads sharing one temp folder
 * must all succeed. getTerminalAliases must list only the aliases. Every test stops the stub's
 * server right after issuing, since only the written resource and the stub's terminals map are
 * used.
 */
package bhr.com.aciworldwide.commerce.gateway.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.GatewayStub;

public class SecureResourceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void settingsOfEachTerminal() throws Exception {
		File dir = folder.newFolder("resource");
		// Port 0 takes a free port; the stub writes that port into each alias's entry, which is
		// why the expected port comes from getPort.
		GatewayStub gateway = new GatewayStub(dir, 0, "Alias1", "Alias2");
		gateway.stop();
		for (String alias : new String[] {"Alias1", "Alias2"}) {
			// Each alias gets its own fresh folder as the last argument, the place the resource is
			// decoded into.
			SecureResource sr = new SecureResource(alias, dir.getPath(), "TRAN_TranPortalVER_1.xml",
					folder.newFolder().getPath());
			assertTrue(sr.getError(), sr.getSecureSettings());
			String[] issued = gateway.terminals.get(alias);
			assertEquals(issued[0], sr.getTermID());
			assertEquals(issued[1], sr.getPassword());
			// The stub stores the password's SHA-256 as hex: 32 bytes at two hex digits each make
			// 64 characters.
			assertEquals(64, sr.getPasswordHash().length());
			assertEquals("localhost", sr.getWebAddress());
			assertEquals(String.valueOf(gateway.getPort()), sr.getPort());
			assertEquals(GatewayStub.CONTEXT, sr.getContext());
			assertTrue(sr.getXMLMap().trim().endsWith("</transaction>"));
		}
	}

	@Test
	public void settingsNeedTheResourceAndItsEntries() throws Exception {
		File dir = folder.newFolder("resource");
		File tmp = folder.newFolder("tmp");
		SecureResource sr = new SecureResource("Alias1", dir.getPath(), "TRAN_TranPortalVER_1.xml", tmp.getPath());
		// No resource.cgn has been issued into dir yet.
		assertFalse(sr.getSecureSettings());
		assertTrue(sr.getError(), sr.getError().startsWith("Failed to open resource.cgn"));
		new GatewayStub(dir, 0, "Alias1").stop();
		// The stub issues only version 1 of the map, so the version 2 entry is missing.
		sr = new SecureResource("Alias1", dir.getPath(), "TRAN_TranPortalVER_2.xml", tmp.getPath());
		assertFalse(sr.getSecureSettings());
		assertEquals("The ZIP Entry TRAN_TranPortalVER_2.xml does not exist.", sr.getError());
		assertEquals(0, tmp.list().length); // the decoded resource is not left behind
		// Alias3 was never issued; the same instance then succeeds after setAlias, so a failed
		// read can be retried, and a null temp folder is accepted.
		sr = new SecureResource("Alias3", dir.getPath(), "TRAN_TranPortalVER_1.xml", null);
		assertFalse(sr.getSecureSettings());
		sr.setAlias("Alias1");
		assertTrue(sr.getError(), sr.getSecureSettings());
	}

	@Test
	public void instancesSharingATempFolderReadTogether() throws Exception {
		File dir = folder.newFolder("resource");
		new GatewayStub(dir, 0, "Alias1").stop();
		String tmp = folder.newFolder("tmp").getPath();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> results = new ArrayList<>();
		// Forty reads on four threads all decode into the same temp folder, and every one must
		// succeed.
		for (int i = 0; i < 40; i++) {
			results.add(pool.submit(() -> new SecureResource("Alias1", dir.getPath(), "TRAN_TranPortalVER_1.xml", tmp)
					.getSecureSettings()));
		}
		pool.shutdown();
		for (Future<Boolean> result : results) {
			assertTrue(result.get());
		}
	}

	@Test
	public void aliasesListEveryTerminalButNotTheMap() throws Exception {
		File dir = folder.newFolder("resource");
		new GatewayStub(dir, 0, "Alias1", "Alias2").stop();
		// The stale entry must be gone afterwards, and the map entry must not be listed.
		ArrayList aliases = new ArrayList();
		aliases.add("stale");
		assertTrue(new SecureResource("", dir.getPath(), "", null).getTerminalAliases(aliases));
		// Sorted because the order of the listed aliases is not asserted.
		aliases.sort(null);
		assertEquals(Arrays.asList("Alias1", "Alias2"), aliases);
	}
}
