/*
 * Shows a transparent, fixed-size popup where the user picks one of two protocol kinds using
 * mutually exclusive checkboxes, then opens the matching next screen and relays its outcome. The
 * CONNECTED and DISP_SMALL extras read in onCreate are kept in fields and passed on unchanged to
 * whichever screen is launched, both times with request code 1. onActivityResult then closes this
 * popup and forwards OK upward, while the back button ends it with result code 33.
 */
package com.seltarel.pcr4stem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class NewProtocolWindow extends Activity {
	public String conn, dsize;
	private CheckBox constempcheckbox, pcrcheckbox;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_protocol_pop);
		Intent intent = getIntent();
		conn = intent.getStringExtra("com.seltarel.pcr4stem.CONNECTED");
		dsize = intent.getStringExtra("com.seltarel.pcr4stem.DISP_SMALL");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;
		final int height = dm.heightPixels;
		// When DISP_SMALL is "1" the popup takes a larger share of the screen, and the long side
		// of the screen gets the larger factor; a portrait 1080x1920 display gives 972x1152 here
		// but 648x768 in the other branch.
		if (dsize.equals("1")) {
			if (width < height)
				getWindow().setLayout((int) (width * .9), (int) (height * .6));
			else
				getWindow().setLayout((int) (width * .6), (int) (height * .9));
		} else {
			if (width < height)
				getWindow().setLayout((int) (width * .6), (int) (height * .4));
			else
				getWindow().setLayout((int) (width * .4), (int) (height * .6));
		}
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The popup can only be left through its buttons, so a result is produced only by those
		// paths.
		setFinishOnTouchOutside(false);
		Button constempButton = (Button) findViewById(R.id.constempnext);
		constempcheckbox = (CheckBox) findViewById(R.id.constemp_box);
		pcrcheckbox = (CheckBox) findViewById(R.id.pcr_box);
		constempButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The constemp box is checked first, so if both boxes were somehow ticked, W4
				// would win; the return keeps the toast from showing after a launch.
				if (constempcheckbox.isChecked()) {
					Intent intent = new Intent(NewProtocolWindow.this, W4.class);
					intent.putExtra("com.seltarel.pcr4stem.CONNECTED", conn);
					// Only the W4 launch carries a FILE_NAME extra, fixed to "none" here.
					intent.putExtra("com.seltarel.pcr4stem.FILE_NAME", "none");
					intent.putExtra("com.seltarel.pcr4stem.DISP_SMALL", dsize);
					startActivityForResult(intent, 1);
					return;
				} else if (pcrcheckbox.isChecked()) {
					Intent intent = new Intent(NewProtocolWindow.this,
							W10.class);
					intent.putExtra("com.seltarel.pcr4stem.CONNECTED", conn);
					intent.putExtra("com.seltarel.pcr4stem.DISP_SMALL", dsize);
					startActivityForResult(intent, 1);
					return;
				}
				showSelectionToast();
			}
		});
	}

	/**
	 * Clearing the other box keeps at most one box ticked, which the launch logic above relies on
	 * to pick a single screen.
	 */
	public void onCheckboxClicked(View view) {
		if (R.id.constemp_box == view.getId()) {
			pcrcheckbox.setChecked(false);
		}
		if (R.id.pcr_box == view.getId()) {
			constempcheckbox.setChecked(false);
		}
	}

	public void onBackButtonClick(View view) {
		// The empty intent goes back with result code 33, not RESULT_CANCELED.
		setResult(33, new Intent());
		finish();
	}

	public void showSelectionToast() {
		Toast toast = Toast.makeText(getApplicationContext(),
				"Please, make a selection!", Toast.LENGTH_SHORT);
		// The version strings are compared as text, so "6.0" passes and the toast text is enlarged
		// to 24.
		if (Build.VERSION.RELEASE.compareTo("5.1") > 0) {
			LinearLayout linearLayout;
			linearLayout = (LinearLayout) toast.getView();
			View child = linearLayout.getChildAt(0);
			TextView messageTextView = (TextView) child;
			messageTextView.setTextSize(24);
		}
		toast.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// Passes success up one level so the caller also sees RESULT_OK.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, new Intent());
				finish();
			}
			// A cancelled child closes this popup without setting a result; any other code leaves
			// the popup open.
			if (resultCode == RESULT_CANCELED) {
				finish();
			}
		}
	}
}
