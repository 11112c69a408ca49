package com.seltarel.pcr4stem;

/*
 * Stand-in for the part of Android's tab host that Robolectric leaves out: its TabHost shadow keeps
 * the tab specs but starts no activity for them. Like the platform, this starts a tab's activity,
 * as a child of the activity that holds the TabHost, the first time the tab is shown, and makes it
 * the holder's current activity. Robolectric's TabActivity also hands out a TabHost of its own
 * instead of the one in the activity's layout; TabActivityStandIn returns the layout's, as Android
 * does. Both are registered for every run in robolectric.properties.
 */

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowTabHost;

import java.util.HashMap;
import java.util.Map;

@Implements(TabHost.class)
public class TabHostStandIn extends ShadowTabHost {
	@RealObject
	private TabHost host;
	private final Map<String, Activity> started = new HashMap<String, Activity>();

	@Implementation
	@Override
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		// the tab's indicator goes into the tab strip, whose taps select the tab
		View indicator = Shadows.shadowOf(spec).getIndicatorAsView();
		host.removeView(indicator);
		indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		host.getTabWidget().addView(indicator);
		if (started.isEmpty())
			setCurrentTab(0);
	}

	@Implementation
	@Override
	protected void setCurrentTab(int index) {
		super.setCurrentTab(index);
		show();
	}

	@Implementation
	@Override
	protected void setCurrentTabByTag(String tag) {
		super.setCurrentTabByTag(tag);
		show();
	}

	private void show() {
		String tag = getCurrentTabTag();
		Activity child = started.get(tag);
		ActivityGroup holder = (ActivityGroup) host.getContext();
		if (child == null) {
			Intent intent = Shadows.shadowOf(getSpecByTag(tag)).getContentAsIntent();
			try {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
				child = controller.get();
				Shadows.shadowOf(child).setParent(holder);
				started.put(tag, child);
				controller.setup();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		Shadows.shadowOf(holder).setCurrentActivity(child);
	}

	@Implements(TabActivity.class)
	public static class TabActivityStandIn extends ShadowTabActivity {
		@RealObject
		private TabActivity activity;

		@Implementation
		@Override
		protected TabHost getTabHost() {
			return (TabHost) activity.findViewById(android.R.id.tabhost);
		}
	}
}
