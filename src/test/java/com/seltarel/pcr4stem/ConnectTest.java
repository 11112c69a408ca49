package com.seltarel.pcr4stem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;

public class ConnectTest extends AppTestBase {

	static ListView units(Connect connect) {
		return (ListView) connect.findViewById(R.id.bltListV);
	}

	/**
	 * Builds the row view fresh through the adapter, so it reflects the adapter's current data.
	 */
	static String cell(ListView list, int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void findsTheUnitSearchesAgainAndAddsTheTestRow() {
		Connect connect = tab("Connect");
		ListView list = units(connect);
		StartApp.waitFor(() -> list.getCount() == 1, 10);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Unit 7", cell(list, 0, R.id.textBTName));
		assertEquals("Connect", cell(list, 0, R.id.status));
		ImageView signal = (ImageView) row.findViewById(R.id.im_rssi);
		assertEquals(R.drawable.signal3, Shadows.shadowOf(signal.getDrawable()).getCreatedFromResId());

		// Refresh empties the list at once, and the new scan finds the unit again.
		click(connect, R.id.toggleButtonBluetoth);
		assertEquals(0, list.getCount());
		StartApp.waitFor(() -> list.getCount() == 1, 10);

		// The test-add button puts a row named EEEEE after the unit that was found.
		click(connect, R.id.btnTstAdd);
		assertEquals(2, list.getCount());
		assertEquals("EEEEE", cell(list, 1, R.id.textBTName));
	}

	@Test
	public void connectsReadsTheFirmwareAndDisconnectsAtOnceWhenIdle() {
		Connect connect = connect();
		ListView list = units(connect);
		assertEquals("Disconnect", cell(list, 0, R.id.status));
		assertEquals(413, main.FWrev);
		assertTrue(main.mDiscovered);
		assertFalse(main.mConnecting);

		// A second tap on a connected, idle unit disconnects at once: the Run tab is hidden and
		// both link flags are down.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		assertTrue(main.mNoRun);
		assertFalse(main.mDiscovered || main.mConnected);
		assertEquals("Connect", cell(list, 0, R.id.status));
		assertEquals("Click Refresh for new search", text(connect, R.id.main_info));
	}

	@Test
	public void aUnitThatNeverAnswersLeavesTheRowToConnect() {
		unit.answers = false;
		Connect connect = tab("Connect");
		ListView list = units(connect);
		StartApp.waitFor(() -> list.getCount() == 1, 10);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		// The status line says Connecting... at once, and within 20 seconds it turns to Connection
		// unsuccessful.
		assertEquals("Connecting...", text(connect, R.id.main_info));
		StartApp.waitFor(() -> text(connect, R.id.main_info).startsWith("Connection unsuccessful"), 20);
		assertEquals("Connect", cell(list, 0, R.id.status));
		assertTrue(main.mNoRun);
		assertFalse(main.mConnecting || main.mConnected);
	}

	@Test
	public void pcrProtocolFromTheEditorsLoadButtonReachesTheUnitAndTheRunTab() {
		connect();
		Config config = tab("Protocol");
		W11 w11 = newPcr(config);
		fillPcr(w11, "Amp 1");
		click(w11, R.id.bt_load);
		returnAll(w11);
		// The unit gets the editor's line unchanged, the same line that ProtocolEditingTest finds
		// saved.
		assertEquals(AMP, unit.protocol);
		Run run = (Run) main.getCurrentActivity();
		assertEquals("Amp 1", text(run, R.id.prot_name));
		assertEquals("55 (\u2103)", text(run, R.id.a_tmpr));
		assertEquals("60 (s)", text(run, R.id.e_time));
		assertEquals("77:16 min", text(run, R.id.total_time));
	}

	@Test
	public void ctProtocolFromTheEditorsRunButtonReachesTheUnitAndTheRunTab() {
		connect();
		W4 w4 = newCt((Config) tab("Protocol"));
		fillCt(w4, "Digest A");
		click(w4, R.id.bt_run);
		returnAll(w4);
		// The empty third field is the enzyme, which fillCt leaves blank.
		assertEquals("Digest A,0,,37,600,4,-1", unit.protocol);
		Run run = (Run) main.getCurrentActivity();
		assertEquals("Digest A", text(run, R.id.prot_name));
		assertEquals("37\u2103", text(run, R.id.ct_tmpr));
		assertEquals("4\u2103", text(run, R.id.hold_tmpr));
		assertEquals("10:00 min", text(run, R.id.ct_time));
	}

	@Test
	public void protocolChosenInBrowsePcrReachesTheUnit() throws IOException {
		write(new File(protocols("PCRprotocols"), "Amp 1"), AMP);
		connect();
		// Amp 1 is also on disk, so the browser has to pick Amp 2 by its name.
		Run run = load(true, "Amp 2,1,35,98,120,94,20,60,20,72,45,72,300,4,-1,");
		assertEquals("Amp 2,1,35,98,120,94,20,60,20,72,45,72,300,4,-1,", unit.protocol);
		assertEquals("Amp 2", text(run, R.id.prot_name));
	}

	@Test
	public void twoCtProtocolsLinkedInBrowseCtSendTheFirstAndShowOneOfTwo() throws IOException {
		connect();
		Run run = load(false, "Digest B,0,,65,900,10,-1", "Digest A,0,EcoRI,37,600,4,-1");
		// Linked lines are sent one at a time. Only the first, Digest B, has reached the unit so
		// far, and prot_ind shows one of two.
		assertEquals("Digest B,0,,65,900,10,-1", unit.protocol);
		assertEquals("Digest B", text(run, R.id.prot_name));
		assertEquals("1/2", text(run, R.id.prot_ind));
	}
}
