/*
 * Checks the state right after launch: the Connect tab is current, a Protocol tab exists but no
 * Run tab, no run is in progress, and the protocol and output folders exist.
 */
package com.seltarel.pcr4stem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;

public class StartTest extends AppTestBase {
	@Test
	public void startsWithConnectAndProtocolTabsAndMakesTheFolders() {
		assertTrue(main.getCurrentActivity() instanceof Connect);
		assertNotNull(Shadows.shadowOf(main.getTabHost()).getSpecByTag("Protocol"));
		// There is no Run tab yet without a connection.
		assertNull(Shadows.shadowOf(main.getTabHost()).getSpecByTag("Run"));
		assertTrue(main.mNoRun);
		assertTrue(tab("Protocol") instanceof Config);
		File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		// Each protocol folder must exist both at protocols(dir) and under Documents/Protocols.
		for (String dir : new String[]{"PCRprotocols", "ConstTprotocols"}) {
			assertTrue(protocols(dir).isDirectory());
			assertTrue(new File(docs, "Protocols/" + dir).isDirectory());
		}
		assertEquals(new File(docs, "OutputLogs"), main.mOutputFolder);
		assertTrue(main.mOutputFolder.isDirectory());
	}
}
