/*
 * Drives the Run screen end to end against the unit object held as unit. Each test connects, loads
 * one or two protocol lines, presses controls and advances the clock in whole seconds with runFor.
 * It then checks the screen text, the commands the unit recorded, the shared MainActivity.logArray
 * samples and the CSV files under Documents/OutputLogs. The unit reports once a second and moves
 * its block 4 degrees a second, so every wait is counted in seconds.
 */
package com.seltarel.pcr4stem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RunTest extends AppTestBase {
	// two short cycles: denaturation, annealing and extension of 3 s each, then the hold at 4 C
	static final String QUICK = "Quick,1,2,95,0,95,3,55,3,72,3,72,0,4,-1,";
	/**
	 * One cycle at 94/60/72, used as the second of two linked protocols; its own name makes the
	 * switch visible in prot_name.
	 */
	static final String QUICK_B = "Quick B,1,1,95,0,94,3,60,3,72,3,72,0,4,-1,";

	/**
	 * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
	 */
	static boolean shown(Run run, int id) {
		return run.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Runs until the state text says so, for at most two minutes. */
	static void runUntil(Run run, String state) {
		// If the bound runs out, the assertion after the loop fails with the last state text seen.
		for (int i = 0; i < 120 && !text(run, R.id.cur_stat).equals(state); i++)
			runFor(1);
		assertEquals(state, text(run, R.id.cur_stat));
	}

	static File log(String name) {
		// log("") has the OutputLogs folder as its parent, which the tests use to check that
		// nothing was written.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "OutputLogs/" + name + ".csv");
	}

	/**
	 * Returns with command 1 sent; the block then starts from 25 C and reaches 95 C on the 18th
	 * second.
	 */
	Run startQuick() throws IOException {
		connect();
		Run run = load(true, QUICK);
		click(run, R.id.btn_big);
		return run;
	}

	@Test
	public void runsAPcrProtocolWithLiveStatusAndGraph() throws IOException {
		connect();
		// Thirty cycles keep the run within its first cycle for the whole test.
		Run run = load(true, QUICK.replace("Quick,1,2,", "Long,1,30,"));
		click(run, R.id.btn_big);
		assertEquals(Arrays.asList(1), unit.commands);
		runFor(3);
		assertEquals("Running", text(run, R.id.cur_stat));
		assertEquals("Denaturation:", text(run, R.id.cr_stage));
		assertTrue(run.led_arr[1].getVisibility() == View.VISIBLE && run.led_arr[2].getVisibility() != View.VISIBLE);
		assertEquals("1/30", text(run, R.id.cur_cycle));
		assertEquals("(0:03 min)", text(run, R.id.rm_time));
		// After three seconds the block has warmed 25+3*4=37; denaturation's 3 s have not started
		// counting because 95 is not yet reached, hence 0:03.
		assertEquals("37\u2103", text(run, R.id.cr_tmpr));
		int samples = MainActivity.logArray.size();
		// 95 is reached on second 18 (93 after 17 s, then +2), the 3 s hold ends on second 20 and
		// the block ramps toward 55, so second 23 shows Annealing.
		runFor(20);
		assertEquals("Annealing:", text(run, R.id.cr_stage));
		// a sample a second
		assertEquals(samples + 20, MainActivity.logArray.size(), 1);
		assertEquals(main.mRunTime, ((android.widget.ProgressBar) run.findViewById(R.id.tm_progressBar)).getProgress());

		assertFalse(run.mOverview);
		float detailed = run.dw;
		click(run, R.id.btn_scale);
		assertTrue(run.mOverview);
		assertEquals(run.sw, run.dw, 0);
		assertTrue(detailed > run.dw);
	}

	@Test
	public void startIsRefusedWithTheLidOpen() throws IOException {
		connect();
		Run run = load(true, QUICK);
		// The open lid only reaches the app with the next status, hence the one-second step before
		// the indicator is checked.
		unit.lid = 1;
		runFor(1);
		assertTrue(shown(run, R.id.lt_lid));
		click(run, R.id.btn_big);
		assertEquals("Close Lid before Start", ShadowToast.getTextOfLatestToast());
		assertTrue(unit.commands.isEmpty());
	}

	@Test
	public void pausesAtTheEndOfTheExtensionAndResumes() throws IOException {
		Run run = startQuick();
		runFor(2);
		// btnStart acts as pause while running; it sends command 2, and the unit holds pause
		// pending until a stage from extension onward finishes counting down.
		click(run, R.id.btnStart);
		runFor(1);
		assertEquals("Pause pending", text(run, R.id.cur_stat));
		assertEquals("Protocol will pause at the end of the extension step", ShadowToast.getTextOfLatestToast());
		// With QUICK the first extension ends on second 39 (ramps of 18, 10 and 5 s, each followed
		// by a 3 s hold that starts on the arrival second); the unit enters cycle 2 denaturation
		// and only then reports Paused, hence 2/2.
		runUntil(run, "Paused");
		assertEquals("Denaturation:", text(run, R.id.cr_stage));
		assertEquals("2/2", text(run, R.id.cur_cycle));
		int samples = MainActivity.logArray.size();
		runFor(5);
		// No samples are logged while paused.
		assertEquals(samples, MainActivity.logArray.size());
		click(run, R.id.btnStart);
		runFor(1);
		assertEquals("Running", text(run, R.id.cur_stat));
		assertEquals(Arrays.asList(1, 2, 3), unit.commands);
	}

	@Test
	public void stopAsksFirstAndTheLogIsSavedAsCsv() throws IOException {
		Run run = startQuick();
		runFor(5);
		click(run, R.id.btnStop);
		// Declining sends nothing and leaves the run going; the later command list confirms this.
		answer("Do you really want to stop protocol?", DialogInterface.BUTTON_NEGATIVE);
		runFor(1);
		assertEquals("Running", text(run, R.id.cur_stat));
		click(run, R.id.btnStop);
		answer("Do you really want to stop protocol?", DialogInterface.BUTTON_POSITIVE);
		runFor(1);
		assertEquals("Idle", text(run, R.id.cur_stat));
		assertTrue(shown(run, R.id.lt_save));
		// Kept from the stop so the CSV can be compared with the samples logged up to then.
		List<MainActivity.logRecord> samples = MainActivity.logArray;

		click(run, R.id.btnYes);
		// Stop is command 0; Yes sends 4, which marks the finished run as dealt with, and opens
		// the save screen.
		assertEquals(Arrays.asList(1, 0, 4), unit.commands);
		SaveResult save = opened(run);
		// The default name is the protocol name, an underscore and today's date as yyyyMMdd.
		String name = "Quick_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals(name, text(save, R.id.file_nm));
		click(save, R.id.sv_go);
		returnTo(run, save);
		List<String> csv = Files.readAllLines(log(name).toPath());
		assertEquals(name + ".csv", csv.get(0));
		assertEquals("Time(s),Temperature(deg C)", csv.get(1));
		// The CSV holds the file name, a header, then one time,temperature line per sample.
		assertEquals(samples.size() + 2, csv.size());
		assertEquals(samples.get(0).time + "," + samples.get(0).tempr, csv.get(2));
		assertTrue(shown(run, R.id.btn_big));
		assertFalse(shown(run, R.id.lt_save));
	}

	@Test
	public void atTheHoldTheEndSoundPlaysStopDoesNotAskAndSavingNeedsANameAndAsksBeforeOverwriting() throws IOException {
		Run run = startQuick();
		runUntil(run, "Running");
		// The unit reports dwell as 0 or 1 and stages from 0 to 5, so the condition first fails at
		// stage 5 with dwell 0, once the block holds 4 C.
		for (int i = 0; i < 150 && main.mDwell + (5 - main.mCurStage) > 0; i++)
			runFor(1);
		assertEquals("Final incubation:", text(run, R.id.cr_stage));
		assertEquals("forever", text(run, R.id.rm_time));
		// the sound lasts 0.4 s here, so it may have ended within the last second
		assertTrue(Arrays.asList(State.STARTED, State.PLAYBACK_COMPLETED).contains(Shadows.shadowOf(run.mp).getState()));

		// At the hold, stop goes straight to the save prompt with no confirmation.
		click(run, R.id.btnStop);
		runFor(1);
		assertTrue(shown(run, R.id.lt_save));
		click(run, R.id.btnYes);
		SaveResult save = opened(run);
		// An empty name saves nothing.
		fill(save, R.id.file_nm, "");
		click(save, R.id.sv_go);
		returnTo(run, save);
		assertEquals(0, log("").getParentFile().list().length);

		// An existing file triggers the overwrite question; accepting replaces its content.
		write(log("kept"), "old");
		click(run, R.id.btnYes);
		save = opened(run);
		fill(save, R.id.file_nm, "kept");
		click(save, R.id.sv_go);
		returnTo(run, save);
		answer("Do you want to overwrite kept.csv ?", DialogInterface.BUTTON_POSITIVE);
		assertEquals("kept.csv", firstLine(log("kept")));
	}

	@Test
	public void noDropsTheLogAndTheNextRunStartsAfresh() throws IOException {
		Run run = startQuick();
		runFor(25);
		click(run, R.id.btnStop);
		answer("Do you really want to stop protocol?", DialogInterface.BUTTON_POSITIVE);
		runFor(1);
		click(run, R.id.btnNo);
		// No discards the log and returns to the run layout.
		assertTrue(shown(run, R.id.lt_run) && shown(run, R.id.btn_big));
		assertEquals(Arrays.asList(1, 0, 4), unit.commands);
		assertEquals(0, log("").getParentFile().list().length);

		click(run, R.id.btn_big);
		runFor(2);
		assertEquals("Running", text(run, R.id.cur_stat));
		// The new run's log holds only its own two samples, timed from the new start.
		assertEquals(2, MainActivity.logArray.size());
		assertTrue(MainActivity.logArray.get(0).time <= 2);
	}

	@Test
	public void linkedProtocolsRunOneAfterTheOtherAndTheListShowsTheCurrent() throws IOException {
		connect();
		Run run = load(true, QUICK, QUICK_B);
		// Loading sends the first protocol line to the unit.
		assertEquals(QUICK, unit.protocol);
		assertEquals("1/2", text(run, R.id.prot_ind));
		click(run, R.id.btn_big);
		assertFalse(run.findViewById(R.id.btnStart).isEnabled());
		// The app sends QUICK_B as the next line once QUICK is done.
		for (int i = 0; i < 200 && !QUICK_B.equals(unit.protocol); i++)
			runFor(1);
		runFor(2);
		assertEquals("Running", text(run, R.id.cur_stat));
		assertEquals("Quick B", text(run, R.id.prot_name));
		assertEquals("2/2", text(run, R.id.prot_ind));
		// The switch shows in the unit as a pause request and a resume; since a fresh line
		// arrived, the unit begins QUICK_B on the resume.
		assertEquals(Arrays.asList(1, 2, 3), unit.commands);

		click(run, R.id.btnTest);
		ShowList list = opened(run);
		ListView rows = (ListView) list.findViewById(R.id.show_lst_pcr);
		assertEquals(2, rows.getCount());
		// The row of the protocol now running is the checked one.
		assertEquals(1, rows.getCheckedItemPosition());
		assertEquals("Quick B", ((ShowList.pcrRecord) rows.getItemAtPosition(1)).name);
	}

	@Test
	public void disconnectingDuringARunWarnsFirstAndLeavesTheUnitRunning() throws IOException {
		Run run = startQuick();
		runFor(2);
		Connect connect = tab("Connect");
		ListView units = (ListView) connect.findViewById(R.id.bltListV);
		units.performItemClick(units.getAdapter().getView(0, null, units), 0, 0);
		idle();
		answer("Current protocol will continue running.", DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.mNoRun);
		assertFalse(main.mDiscovered);
		// Only the start command was sent, so the unit keeps running.
		assertEquals(Arrays.asList(1), unit.commands);
	}
}
