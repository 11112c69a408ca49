package com.seltarel.pcr4stem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Arrays;

/** A unit whose firmware is older than revision 400. */
public class OldFirmwareTest extends AppTestBase {
	@Override
	int firmware() {
		return 399;
	}

	static void assertRefused(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("ERROR!", Shadows.shadowOf(dialog).getTitle().toString());
		assertEquals(message, Shadows.shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void ctProtocolAtTheCurrentTemperatureIsRefused() throws IOException {
		connect();
		Run run = load(false, "Warm,0,,25,60,4,-1");
		click(run, R.id.btn_big);
		assertRefused("Can not start CT protocol if current temperature matches with target temperature");
		assertTrue(unit.commands.isEmpty());
	}

	@Test
	public void linkedCtProtocolsLessThanSixDegreesApartAreRefused() throws IOException {
		connect();
		Run run = load(false, "A37,0,,37,60,4,-1", "B40,0,,40,60,4,-1");
		click(run, R.id.btn_big);
		assertRefused("Can not link CT Protocols unless each temperature change is at least 6\u00B0C");
		assertTrue(unit.commands.isEmpty());
	}

	@Test
	public void linkedCtProtocolsHandOverByStopAndStartAndTheLogRunsOn() throws IOException {
		connect();
		Run run = load(false, "A37,0,,37,5,4,-1", "B50,0,,50,5,4,-1");
		click(run, R.id.btn_big);
		// Waits up to 100 simulated seconds for the hand-over to send B50 to the unit.
		for (int i = 0; i < 100 && !"B50,0,,50,5,4,-1".equals(unit.protocol); i++)
			runFor(1);
		runFor(3);
		assertEquals("2/2", text(run, R.id.prot_ind));
		assertEquals("Running", text(run, R.id.cur_stat));
		// The unit saw start, stop at the hand-over, then start again, in the numbering of
		// SendCommand.
		assertEquals(Arrays.asList(1, 0, 1), unit.commands);
		// Times must rise strictly, so the second protocol's samples carry on from the first's
		// total. The last sample equals mRunTime.
		int last = -1;
		for (MainActivity.logRecord sample : MainActivity.logArray) {
			assertTrue(sample.time > last);
			last = sample.time;
		}
		assertEquals(main.mRunTime, last);
	}
}
