package com.seltarel.pcr4stem;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Starts the app as the launcher does, on a phone with Bluetooth LE switched on. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	MainActivity main;

	@Before
	public void startApp() {
		StartApp.phone();
		beforeStart();
		main = StartApp.launch();
	}

	void beforeStart() {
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
			idle();
			return screen;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final java.util.Map<Activity, Intent> openedBy = new java.util.HashMap<Activity, Intent>();

	/** Hands the result of a finished screen back to the one that started it. */
	static void returnTo(Activity caller, Activity finished) {
		ShadowActivity s = Shadows.shadowOf(finished);
		Shadows.shadowOf(caller).receiveResult(openedBy.get(finished), s.getResultCode(), s.getResultIntent());
		idle();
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
}
