package com.seltarel.pcr4stem;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/** Starts the app as the launcher does, on a phone with Bluetooth LE switched on. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	MainActivity main;
	final UnitStandIn unit = new UnitStandIn("Unit 7", -55, firmware());

	@Before
	public void startApp() {
		StartApp.phone();
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn());
		unit.on();
		main = StartApp.launch();
	}

	/** Whether Bluetooth is on when the app starts. */
	boolean bluetoothOn() {
		return true;
	}

	/** The firmware revision of the unit nearby. */
	int firmware() {
		return 413;
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Shows the tab, as a tap on it does, and returns the activity it shows. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T tab(String tag) {
		TabHost host = main.getTabHost();
		host.setCurrentTabByTag(tag);
		idle();
		return (T) main.getCurrentActivity();
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		idle();
	}

	/** Builds the screen that `from` started last, with the Intent it was started with. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T opened(Activity from) {
		ShadowActivity.IntentForResult next = Shadows.shadowOf(from).getNextStartedActivityForResult();
		try {
			Class<?> cls = Class.forName(next.intent.getComponent().getClassName());
			T screen = (T) Robolectric.buildActivity((Class<T>) cls, next.intent).setup().get();
			openedBy.put(screen, next.intent);
			openers.put(screen, from);
			idle();
			return screen;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final java.util.Map<Activity, Intent> openedBy = new java.util.HashMap<Activity, Intent>();
	private static final java.util.Map<Activity, Activity> openers = new java.util.HashMap<Activity, Activity>();

	/** Hands the result of a finished screen back to the one that started it. */
	static void returnTo(Activity caller, Activity finished) {
		ShadowActivity s = Shadows.shadowOf(finished);
		Shadows.shadowOf(caller).receiveResult(openedBy.get(finished), s.getResultCode(), s.getResultIntent());
		idle();
	}

	/** Hands the results back along the screens that were opened, as long as each one finishes. */
	static void returnAll(Activity finished) {
		while (finished.isFinishing() && openers.containsKey(finished)) {
			Activity caller = openers.get(finished);
			returnTo(caller, finished);
			finished = caller;
		}
	}

	File protocols(String folder) {
		return new File(main.getFilesDir(), "Protocols" + File.separator + folder);
	}

	void write(File f, String... lines) throws IOException {
		FileWriter w = new FileWriter(f);
		for (String line : lines)
			w.write(line + "\r\n");
		w.close();
	}

	static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String firstLine(File f) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(f));
		String line = br.readLine();
		br.close();
		return line;
	}

	static File copy(String path) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Protocols/" + path);
	}

	static void answer(String message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		idle();
	}

	/** Digest at 37 C for 600 s, then hold at 4 C. */
	static void fillCt(W4 w4, String name) {
		fill(w4, R.id.edit_prot, name);
		fill(w4, R.id.txt_tempr, "37");
		fill(w4, R.id.ed_time, "600");
		fill(w4, R.id.ed_fi, "4");
	}

	/** 30 cycles of 95 C for 30 s, 55 C for 30 s and 72 C for 60 s: this line once saved. */
	static final String AMP = "Amp 1,1,30,95,0,95,30,55,30,72,60,72,0,4,-1,";

	static void fillPcr(W11 w11, String name) {
		fill(w11, R.id.ed_prot_name, name);
		fill(w11, R.id.ecl_num, "30");
		fill(w11, R.id.ed_tmpr, "95");
		fill(w11, R.id.ed_time, "30");
		fill(w11, R.id.ea_tmpr, "55");
		fill(w11, R.id.ea_time, "30");
		fill(w11, R.id.ee_tmpr, "72");
		fill(w11, R.id.ee_time, "60");
	}

	W4 newCt(Config config) {
		click(config, R.id.new_bt);
		NewProtocolWindow pop = opened(config);
		click(pop, R.id.constemp_box);
		click(pop, R.id.constempnext);
		return opened(pop);
	}

	W11 newPcr(Config config) {
		click(config, R.id.new_bt);
		NewProtocolWindow pop = opened(config);
		click(pop, R.id.pcr_box);
		click(pop, R.id.constempnext);
		W10 stages = opened(pop);
		click(stages, R.id.button_w10_3);
		return opened(stages);
	}

	static int position(ListView list, String name, int nameId) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(nameId)).getText().toString().equals(name))
				return i;
		}
		throw new AssertionError(name + " is not listed");
	}

	static View row(ListView list, String name, int nameId) {
		return list.getAdapter().getView(position(list, name, nameId), null, list);
	}

	/** Taps the row that shows the name. */
	static void select(ListView list, String name, int nameId) {
		int i = position(list, name, nameId);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	/**
	 * Saves the protocols and loads them from the browser of their kind: the one, or all of them
	 * linked in this order. Returns the Run tab that shows them.
	 */
	Run load(boolean pcr, String... lines) throws IOException {
		for (String line : lines)
			write(new File(protocols(pcr ? "PCRprotocols" : "ConstTprotocols"), line.split(",")[0]), line);
		Config config = tab("Protocol");
		click(config, pcr ? R.id.load_pcr_bt : R.id.load_ct_bt);
		Activity browse = opened(config);
		ListView list = (ListView) browse.findViewById(pcr ? R.id.lst_pcr : R.id.lst_ct);
		int nameId = pcr ? R.id.text_name : R.id.ct_name;
		for (int i = 0; i < lines.length; i++) {
			select(list, lines[i].split(",")[0], nameId);
			if (lines.length == 1)
				break;
			click(browse, pcr ? R.id.bt_pcr_add : R.id.bt_ct_add);
			if (i == 0)
				answer(pcr ? "Do you want to run concatenated PCR protocols?" : "Do you want to run concatenated protocols?",
						DialogInterface.BUTTON_POSITIVE);
		}
		click(browse, pcr ? R.id.bt_pcr_ld : R.id.bt_ct_ld);
		returnTo(config, browse);
		return (Run) main.getCurrentActivity();
	}

	/** Lets the unit run for that many seconds. */
	static void runFor(int seconds) {
		ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** Taps the unit's row on the Connect tab and waits until the Run tab is there and the unit has reported. */
	Connect connect() {
		Connect connect = tab("Connect");
		ListView list = (ListView) connect.findViewById(R.id.bltListV);
		StartApp.waitFor(() -> list.getCount() > 0, 10);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		StartApp.waitFor(() -> !main.mNoRun, 20);
		// the unit's first status
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		return connect;
	}
}
