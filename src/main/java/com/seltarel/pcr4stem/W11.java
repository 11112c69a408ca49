/*
 * Shows a dialog-sized form for a six-stage PCR protocol, with a temperature and a time for each
 * stage plus a cycle count, and writes it to a file. The form is filled either from the caller's
 * stage flags or from a saved protocol file. onCreate picks the layout, attaches range checks that
 * run when a field loses focus, and decides which optional stages (initial, extension, final) can
 * be edited. Both action buttons first run GetData, which checks every field again and copies the
 * text into CycleTemprArr, CycleTimeArr, CyclesNum and mProtocolName. SaveLastFile then writes
 * those shared fields to a file, and LoadFile followed by SetFields does the reverse. The save
 * button writes a named protocol, asking before it overwrites one, while the load button writes
 * "last_protocol" and returns to the caller.
 */
package com.seltarel.pcr4stem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/********************************************************************************
 * Manual PCR protocol form
 ********************************************************************************
 */

public class W11 extends Activity {

	/**
	 * Edit fields for each stage, indexed 0 to 5 to match the layout ids wired in onCreate.
	 * Entries 0, 4 and 5 are the optional initial, extension and final stages; entries 1 to 3 can
	 * always be edited.
	 */
	private EditText ed_tmpr_arr[] = new EditText[6];
	private EditText ed_time_arr[] = new EditText[6];
	private EditText ed_prot_name;
	private EditText ed_cycle_num;
	public String conn;
	public String dsize;

	/**
	 * hint_csl is the normal hint color set, read from the first temperature field. ehint_csl
	 * holds the name field's original hint colors and serves as the error color once onCreate
	 * gives the name field the normal set.
	 */
	public ColorStateList hint_csl, ehint_csl;

	/**
	 * Shared protocol state, filled by GetData or LoadFile and read by SaveLastFile and SetFields.
	 * A stage time of 0 marks a disabled optional stage, which SetFields turns back into a 0 flag.
	 */
	public int CycleTemprArr[] = {94, 94, 54, 72, 72, 4};
	public int CycleTimeArr[] = {10, 10, 10, 10, 10, 100};
	public int CyclesNum = 30;
	public String mProtocolName = "unknown";
	/**
	 * After onCreate this ends with a separator, so SaveLastFile and LoadFile only append a
	 * relative name. It stays null if the folder cannot be created, and both buttons then do
	 * nothing.
	 */
	public String mProtocolFolder = null;

	public Button bt_sv_prot, bt_load, bt_back;

	public static Toast mToast;
	/**
	 * Cancels any toast still showing, so a new warning replaces the previous one instead of
	 * queuing behind it.
	 */
	public static  void showToast(Context context, String str) {
		if(mToast != null) mToast.cancel();

		mToast = Toast.makeText(context, str, Toast.LENGTH_LONG);

		// The release string is compared as text against "5.1". The toast's default view is cast
		// to a LinearLayout whose first child is taken as the TextView.
		if(Build.VERSION.RELEASE.compareTo("5.1") > 0) {
			//on newer Android releases make Toast text big and green
			LinearLayout layout = (LinearLayout) mToast.getView();
			TextView tv = (TextView) layout.getChildAt(0);
			tv.setTextSize(32);
			tv.setTextColor(Color.GREEN);
		}
		mToast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//
		// read parameter of activity
		final Intent intent = getIntent();
		// Both extras are compared with "1": DISP_SMALL picks the phone layout and a larger share
		// of the screen, and CONNECTED enables the load button further down.
		conn = intent.getStringExtra("com.seltarel.pcr4stem.CONNECTED");
		dsize = intent.getStringExtra("com.seltarel.pcr4stem.DISP_SMALL");

		if (dsize.matches("1")) {
			setContentView(R.layout.w11ph);
		} else {
			setContentView(R.layout.w11);
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Sizes the window as a fraction of the screen. For example, a 1080x1920 portrait screen
		// gives 1026x1536 pixels with the small layout and 1026x1344 with the normal one.
		if(dsize.matches("1")) {
			if(width < height)
				getWindow().setLayout((int) (width * 0.95), (int) (height * 0.8));
			else
				getWindow().setLayout((int) (width * 0.8), (int) (height * 0.9));
		} else {
			if(width < height)
				getWindow().setLayout((int) (width * 0.95), (int) (height * 0.7));
			else
				getWindow().setLayout((int) (width * 0.7), (int) (height * 0.8));
		}

		// The area around the shrunken form is transparent, and a tap outside the window does not
		// finish the activity.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFinishOnTouchOutside(false);

		bt_sv_prot = (Button) findViewById(R.id.bt_sv_prot);
		bt_load = (Button) findViewById(R.id.bt_load);
		bt_back = (Button) findViewById(R.id.bt_back);

		ed_prot_name = (EditText) findViewById(R.id.ed_prot_name);

		ed_tmpr_arr[0] = (EditText) findViewById(R.id.eid_tmpr);
		ed_time_arr[0] = (EditText) findViewById(R.id.eid_time);
		ed_tmpr_arr[1] = (EditText) findViewById(R.id.ed_tmpr);
		ed_time_arr[1] = (EditText) findViewById(R.id.ed_time);
		ed_tmpr_arr[2] = (EditText) findViewById(R.id.ea_tmpr);
		ed_time_arr[2] = (EditText) findViewById(R.id.ea_time);
		ed_tmpr_arr[3] = (EditText) findViewById(R.id.ee_tmpr);
		ed_time_arr[3] = (EditText) findViewById(R.id.ee_time);
		ed_tmpr_arr[4] = (EditText) findViewById(R.id.efe_tmpr);
		ed_time_arr[4] = (EditText) findViewById(R.id.efe_time);
		ed_tmpr_arr[5] = (EditText) findViewById(R.id.ei_tmpr);
		ed_time_arr[5] = (EditText) findViewById(R.id.ei_time);

		ed_cycle_num = (EditText) findViewById(R.id.ecl_num);

		ehint_csl = ed_prot_name.getHintTextColors();
		hint_csl = ed_tmpr_arr[0].getHintTextColors();

		ed_prot_name.setHintTextColor(hint_csl);

        ed_prot_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                if (!hasFocus) {
                    Chck_prot();
                }
            }
        });


		// Each focus-loss listener calls Chck_field with the field's recommended range followed by
		// its hard range. The final stage's time field gets no listener.
		ed_cycle_num.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					Chck_field(ed_cycle_num, 1, 999, 1, 999);
				}
			}
		});

		// Times for stages 0 and 4 recommend 3-600, stages 1 and 2 recommend 3-60, and stage 3
		// recommends 3-300; all of them share the hard range 3-3000.
		ed_time_arr[0].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					Chck_field(ed_time_arr[0], 3, 600, 3, 3000);
				}
			}
		});

		ed_time_arr[1].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					Chck_field(ed_time_arr[1], 3, 60, 3, 3000);
				}
			}
		});

		ed_time_arr[2].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					Chck_field(ed_time_arr[2], 3, 60, 3, 3000);
				}
			}
		});

		ed_time_arr[3].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					Chck_field(ed_time_arr[3], 3, 300, 3, 3000);
				}
			}
		});

		ed_time_arr[4].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					Chck_field(ed_time_arr[4], 3, 600, 3, 3000);
				}
			}
		});

		// All temperatures share the hard range 2-99. The recommended ranges are 90-99 for stages
		// 0 and 1, 45-65 for stage 2, 68-75 for stages 3 and 4, and 2-10 for stage 5.
		ed_tmpr_arr[0].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					Chck_field(ed_tmpr_arr[0], 90, 99, 2, 99);
				}
			}
		});

		ed_tmpr_arr[1].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					Chck_field(ed_tmpr_arr[1], 90, 99, 2, 99);
				}
			}
		});

		ed_tmpr_arr[2].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					Chck_field(ed_tmpr_arr[2], 45, 65, 2, 99);
				}
			}
		});

		ed_tmpr_arr[3].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					Chck_field(ed_tmpr_arr[3], 68, 75, 2, 99);
				}
			}
		});

		ed_tmpr_arr[4].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					Chck_field(ed_tmpr_arr[4], 68, 75, 2, 99);
				}
			}
		});

		ed_tmpr_arr[5].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					Chck_field(ed_tmpr_arr[5], 2, 10, 2, 99);
				}
			}
		});

		// Protocols are kept in a Protocols folder under app-private storage, which is created on
		// first use.
		mProtocolFolder = this.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "Protocols";
		File newFolder = new File(mProtocolFolder);
		if(!newFolder.exists()) {
			boolean isCreated = newFolder.mkdir();
			if(isCreated) {
				mProtocolFolder += File.separator;
			} else {
				mProtocolFolder = null;
				W11.showToast(this.getBaseContext(), "Can not create protocol folder");
			}
		} else mProtocolFolder += File.separator;

		// A FILE_NAME of "none" means the form starts from the STAGES extra. Any other value is
		// loaded from the protocol folder, and the stage flags are then derived from the file's
		// contents.
		String Filename = intent.getStringExtra("com.seltarel.pcr4stem.FILE_NAME");

		if (conn.equals("1"))
			bt_load.setEnabled(true);
		else
			bt_load.setEnabled(false);

		// If LoadFile fails, "0,0,0" disables all three optional stages and SetFields is skipped,
		// so the fields keep their layout text.
		String SetProtocol;
		if (Filename.equals("none")) {
			SetProtocol = intent.getStringExtra("com.seltarel.pcr4stem.STAGES");
		} else
			if(LoadFile(Filename))
				SetProtocol = SetFields(); else SetProtocol = "0,0,0";

		// The flags at indices 0, 1 and 2 control stages 0, 4 and 5, and any value other than "0"
		// enables its stage. A string with fewer than three entries throws here.
		String[] splitSetProtocol = SetProtocol.split(","); //Initial, Extention, Final

		// Disabling a stage also blanks its hint, so the empty field shows nothing. GetData later
		// checks isEnabled to decide whether to read these fields.
		if (splitSetProtocol[0].equals("0")) {
			ed_tmpr_arr[0].setEnabled(false);
			ed_tmpr_arr[0].setHint("");
			ed_time_arr[0].setEnabled(false);
			ed_time_arr[0].setHint("");
		} else {
			ed_tmpr_arr[0].setEnabled(true);
			ed_time_arr[0].setEnabled(true);
		}

		if (splitSetProtocol[1].equals("0")) {
			ed_tmpr_arr[4].setEnabled(false);
			ed_tmpr_arr[4].setHint("");
			ed_time_arr[4].setEnabled(false);
			ed_time_arr[4].setHint("");
		} else {
			ed_tmpr_arr[4].setEnabled(true);
			ed_time_arr[4].setEnabled(true);
		}

		if (splitSetProtocol[2].equals("0")) {
			ed_tmpr_arr[5].setEnabled(false);
			ed_tmpr_arr[5].setHint("");
			ed_time_arr[5].setEnabled(false);
			ed_time_arr[5].setHint("");
		} else {
			ed_tmpr_arr[5].setEnabled(true);
			ed_time_arr[5].setEnabled(true);
		}

		bt_sv_prot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// GetData returns 0 when everything is valid, -1 for a bad number and -2 when only
				// the name is bad. When both occur, -1 wins, because it is assigned after the name
				// check.
				int res = GetData();
				if(res == -1) {
					showToast(getBaseContext(), "Please, enter valid number in all fields in RED");
					return;
				}
				if(res == -2) {
					showToast(getBaseContext(), "Please, enter protocol name using English letter and digits only");
					return;
				}

				if (mProtocolFolder != null) {
					String filename = mProtocolFolder + File.separator + "PCRprotocols" + File.separator + mProtocolName;

					File f = new File(filename);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// If a protocol with this name already exists, showDialog asks whether to
					// overwrite it; otherwise the protocol is saved straight away.
					if (f.exists()) {
						showDialog(mProtocolName);
					} else {
						// The name is passed relative to the protocol folder, so the file goes
						// into its PCRprotocols subfolder.
						if (SaveLastFile("PCRprotocols" + File.separator + mProtocolName))
							W11.showToast(getBaseContext(), "Protocol saved.");
						else
							W11.showToast(getBaseContext(), "Can not save protocol");
					}
				}
			}


		});

		bt_load.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int res = GetData();
				if(res == -1) {
					showToast(getBaseContext(), "Please, enter valid number in all fields in RED");
					return;
				}
				if(res == -2) {
					showToast(getBaseContext(), "Please, enter protocol name using English letter and digits only");
					return;
				}

				if (mProtocolFolder != null) {
					// The load button hands the current form to the caller through the
					// "last_protocol" file and returns RESULT_OK. No result is set if the
					// write fails.
					if (SaveLastFile("last_protocol")) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				}
       		}
		});
		// The back button takes the initial focus, so no edit field is focused when the form
		// opens.
		bt_back.setFocusableInTouchMode(true);
		bt_back.requestFocus();

	}

	/**
	 * Finishes with the custom result code 133, which differs from the RESULT_CANCELED set by
	 * onCancelButtonClick.
	 */
	public void onBackButtonClick (View v) {
		Intent intent = new Intent();
		setResult(133, intent);
		finish();
	}

	public void onCancelButtonClick (View v) {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Asks before an existing named protocol is replaced. Only Yes calls SaveLastFile, which uses
	 * the values GetData has already stored; both buttons then dismiss the dialog.
	 */
	public void showDialog(final String protName) {
     	AlertDialog.Builder builder = new AlertDialog.Builder(this);
     	builder.setMessage("Do you want to overwrite "+protName+" ?");
     	builder.setTitle("Overwrite");
     	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

     		@Override
     		public void onClick(DialogInterface dialog, int id)
			{
     			// yes button was clicked
				if (SaveLastFile("PCRprotocols" + File.separator + mProtocolName))
					showToast(W11.this.getBaseContext(), "Protocol overwritten.");
				else
					showToast(W11.this.getBaseContext(), "Can not save protocol");
     			dialog.dismiss();
     		}
     	});

     	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

     		@Override
     		public void onClick(DialogInterface dialog, int which)
			{
     			// no button was clicked
     			dialog.dismiss();

     		}
     	});

     	builder.show();  // create and shows the dialog
	}


	/**
	 * Copies the loaded protocol into the form and returns the stage flag string that onCreate
	 * reads. Optional stages whose time is 0 keep their layout text and are flagged "0". For
	 * example, times {0,30,30,60,0,-1} give "0,0,1": GetData stores -1 as the final time, so a
	 * file saved here always brings its final stage back enabled.
	 */
	public String SetFields()
	{
		String result;

		ed_prot_name.setText(mProtocolName);
		ed_cycle_num.setText(Integer.toString(CyclesNum));

		if (CycleTimeArr[0] == 0)
			result = "0,";
		else {
			ed_time_arr[0].setText(Integer.toString(CycleTimeArr[0]));
			ed_tmpr_arr[0].setText(Integer.toString(CycleTemprArr[0]));
			result = "1,";
		}

		ed_time_arr[1].setText(Integer.toString(CycleTimeArr[1]));
		ed_tmpr_arr[1].setText(Integer.toString(CycleTemprArr[1]));
		ed_time_arr[2].setText(Integer.toString(CycleTimeArr[2]));
		ed_tmpr_arr[2].setText(Integer.toString(CycleTemprArr[2]));
		ed_time_arr[3].setText(Integer.toString(CycleTimeArr[3]));
		ed_tmpr_arr[3].setText(Integer.toString(CycleTemprArr[3]));

		if (CycleTimeArr[4] == 0)
			result = result + "0,";
		else {
			result = result + "1,";
			ed_time_arr[4].setText(Integer.toString(CycleTimeArr[4]));
			ed_tmpr_arr[4].setText(Integer.toString(CycleTemprArr[4]));
		}

		if (CycleTimeArr[5] == 0)
			result = result + "0";
		else {
			result = result + "1";
			ed_time_arr[5].setText(Integer.toString(CycleTimeArr[5]));
			ed_tmpr_arr[5].setText(Integer.toString(CycleTemprArr[5]));
		}

		return result;

	}


	/**
	 * Three-tier check run on focus loss. Text that does not parse, or is negative, is cleared
	 * silently; a value outside err_min..err_max is cleared with an out-of-range toast; a value
	 * outside norm_min..norm_max is kept but shown red with a recommendation toast. For example,
	 * 70 in the stage 2 temperature field (45-65, 2-99) stays in the field in red. Returns true
	 * only for a value inside the recommended range.
	 */
	public boolean Chck_field (EditText editfield, int norm_min, int norm_max, int err_min, int err_max) {
		int res = tryParse (editfield);  //get int value from EditText field
        if (res < 0) {
			editfield.setText("");
			editfield.setTextColor(Color.BLACK);
			editfield.setHintTextColor(hint_csl);
			return false;
		}

		if (res < err_min || res > err_max) {
			editfield.setText("");
			editfield.setTextColor(Color.BLACK);
			editfield.setHintTextColor(hint_csl);
			String error = String.format("Warning:\nOut of range %d-%d.", err_min, err_max);
			showToast(this.getBaseContext(), error);
			return false;
		}

		if ((res < norm_min || res > norm_max) && (res >= -1)){
			editfield.setTextColor(Color.RED);
			editfield.setHintTextColor(ehint_csl);
			String error = String.format("Warning:\nRecommended range %d-%d.", norm_min, norm_max);
			showToast(this.getBaseContext(), error);
			return false;
		}

		editfield.setTextColor(Color.BLACK);
		editfield.setHintTextColor(hint_csl);
		return true;
	}

	/**
	 * Resets the name field to its normal colors after GetData has marked it red. The name itself
	 * is not checked here, and true is returned.
	 */
	public boolean Chck_prot () {
		if (ed_prot_name.getText().toString() != null) {
			ed_prot_name.setTextColor(Color.BLACK);
			ed_prot_name.setHintTextColor(hint_csl);
		}
		return true;
	}


	/**
	 * Reads and checks the whole form into the shared protocol fields, marking invalid fields red.
	 * Checking continues after an error, so every problem is highlighted in one pass.
	 */
	public int GetData() {
		// Clearing focus fires the focus-loss listener of the field being edited, so its
		// Chck_field runs before the values are read below.
		getWindow().getDecorView().clearFocus();
		ed_cycle_num.requestFocus();

		int retVal = 0;
		mProtocolName = ed_prot_name.getText().toString();

		int allowed = 0;
		// Names may contain only ASCII digits, letters, underscore and space; any other character
		// sets allowed to -1.
		final String AllowedDigitsLetters = "0123456789_ qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";
		for (int curDigitIdx = 0; curDigitIdx < mProtocolName.length(); curDigitIdx++) {
			if (AllowedDigitsLetters.indexOf(mProtocolName.charAt(curDigitIdx)) == -1) {
				allowed = -1;
			}
		}

        if (mProtocolName == null || mProtocolName.equals("") || allowed == -1) {
            ed_prot_name.setHintTextColor(ehint_csl);
			ed_prot_name.setTextColor(Color.RED);
            retVal = -2;
        } else {
            ed_prot_name.setTextColor(Color.BLACK);
			ed_prot_name.setHintTextColor(hint_csl);
        }

        // tryParse gives -2 for empty or non-numeric text, and zero or anything above 999 is
        // rejected as well.
        CyclesNum = tryParse(ed_cycle_num);
        if (CyclesNum == -2 || CyclesNum == 0 || CyclesNum > 999) {
            ed_cycle_num.setHintTextColor(Color.RED);
			ed_cycle_num.setTextColor(Color.RED);
            retVal = -1;
        } else ed_cycle_num.setTextColor(Color.BLACK);

        //stage 1 is always enabled
        CycleTemprArr[1] = tryParse(ed_tmpr_arr[1]);
        if (CycleTemprArr[1] == -2 || CycleTemprArr[1] < 2 || CycleTemprArr[1] > 99)
        {
            ed_tmpr_arr[1].setHintTextColor(ehint_csl);
			ed_tmpr_arr[1].setTextColor(Color.RED);
            retVal = -1;
        } else {
            ed_tmpr_arr[1].setTextColor(Color.BLACK);
            ed_tmpr_arr[1].setHintTextColor(hint_csl);
        }

		// A disabled initial stage takes stage 1's temperature and a time of 0, which SetFields
		// later reads back as a disabled stage.
		if (ed_tmpr_arr[0].isEnabled()) {
			CycleTemprArr[0] = tryParse(ed_tmpr_arr[0]);
			if (CycleTemprArr[0] == -2 || CycleTemprArr[0] < 2 || CycleTemprArr[0] > 99) {
				ed_tmpr_arr[0].setHintTextColor(ehint_csl);
				ed_tmpr_arr[0].setTextColor(Color.RED);
				retVal = -1;
			} else {
				ed_tmpr_arr[0].setTextColor(Color.BLACK);
				ed_tmpr_arr[0].setHintTextColor(hint_csl);
			}
		} else CycleTemprArr[0] = CycleTemprArr[1];

        CycleTimeArr[1] = tryParse(ed_time_arr[1]);
        if (CycleTimeArr[1] == -2 || CycleTimeArr[1] == 0 || CycleTimeArr[1] > 3000)
        {
            ed_time_arr[1].setHintTextColor(ehint_csl);
			ed_time_arr[1].setTextColor(Color.RED);
            retVal = -1;
        } else {
            ed_time_arr[1].setTextColor(Color.BLACK);
            ed_time_arr[1].setHintTextColor(hint_csl);
        }

		// Unlike stages 1 to 3, the optional stages accept a time of 0.
		if (ed_time_arr[0].isEnabled()) {
			CycleTimeArr[0] = tryParse(ed_time_arr[0]);
			if (CycleTimeArr[0] == -2 || CycleTimeArr[0] > 3000) {
				ed_time_arr[0].setHintTextColor(ehint_csl);
				ed_time_arr[0].setTextColor(Color.RED);
				retVal = -1;
			} else {
				ed_time_arr[0].setTextColor(Color.BLACK);
				ed_time_arr[0].setHintTextColor(hint_csl);
			}
		} else CycleTimeArr[0] = 0;


		CycleTemprArr[2] = tryParse(ed_tmpr_arr[2]);
		if (CycleTemprArr[2] == -2 || CycleTemprArr[2] < 2 || CycleTemprArr[2] > 99)
        {
            ed_tmpr_arr[2].setHintTextColor(ehint_csl);
			ed_tmpr_arr[2].setTextColor(Color.RED);
            retVal = -1;
        } else {
            ed_tmpr_arr[2].setTextColor(Color.BLACK);
            ed_tmpr_arr[2].setHintTextColor(hint_csl);

        }

		CycleTimeArr[2] = tryParse(ed_time_arr[2]);
		if (CycleTimeArr[2] == -2 || CycleTimeArr[2] == 0 || CycleTimeArr[2] > 3000)
        {
            ed_time_arr[2].setHintTextColor(ehint_csl);
			ed_time_arr[2].setTextColor(Color.RED);
            retVal = -1;
        } else {
            ed_time_arr[2].setTextColor(Color.BLACK);
            ed_time_arr[2].setHintTextColor(hint_csl);
        }

		CycleTemprArr[3] = tryParse(ed_tmpr_arr[3]);
		if (CycleTemprArr[3] == -2 || CycleTemprArr[3] < 2 || CycleTemprArr[3] > 99)
        {
            ed_tmpr_arr[3].setHintTextColor(ehint_csl);
			ed_tmpr_arr[3].setTextColor(Color.RED);
            retVal = -1;
        } else {
            ed_tmpr_arr[3].setTextColor(Color.BLACK);
            ed_tmpr_arr[3].setHintTextColor(hint_csl);
        }

		CycleTimeArr[3] = tryParse(ed_time_arr[3]);
		if (CycleTimeArr[3] == -2 || CycleTimeArr[3] == 0 || CycleTimeArr[3] > 3000)
        {
            ed_time_arr[3].setHintTextColor(ehint_csl);
			ed_time_arr[3].setTextColor(Color.RED);
            retVal = -1;
        } else {
            ed_time_arr[3].setTextColor(Color.BLACK);
            ed_time_arr[3].setHintTextColor(hint_csl);
        }


		// A disabled extension stage copies stage 3's temperature and gets time 0 below.
		if (ed_tmpr_arr[4].isEnabled()) {
			CycleTemprArr[4] = tryParse(ed_tmpr_arr[4]);
			if (CycleTemprArr[4] == -2 || CycleTemprArr[4] < 2 || CycleTemprArr[4] > 99) {
				ed_tmpr_arr[4].setHintTextColor(ehint_csl);
				ed_tmpr_arr[4].setTextColor(Color.RED);
				retVal = -1;
			} else {
				ed_tmpr_arr[4].setTextColor(Color.BLACK);
				ed_tmpr_arr[4].setHintTextColor(hint_csl);
			}
		} else CycleTemprArr[4] = CycleTemprArr[3];

		if (ed_time_arr[4].isEnabled()) {
			CycleTimeArr[4] = tryParse(ed_time_arr[4]);
			if (CycleTimeArr[4] == -2 || CycleTimeArr[4] > 3000) {
				ed_time_arr[4].setHintTextColor(ehint_csl);
				ed_time_arr[4].setTextColor(Color.RED);
				retVal = -1;
			} else {
				ed_time_arr[4].setTextColor(Color.BLACK);
				ed_time_arr[4].setHintTextColor(hint_csl);
			}
		} else CycleTimeArr[4] = 0;

        // The final stage is not read from the form: it is always stored as temperature 4 with
        // time -1.
        CycleTemprArr[5] = 4;
        CycleTimeArr[5] = -1;

		return retVal;
	}

	/**
	 * Returns -2 when the text is not an integer, including empty text. Negative entries parse
	 * normally, so callers treat -2 as the failure marker.
	 */
	public static Integer tryParse(EditText text) {
		Integer retVal =-2;
		try {
			retVal = Integer.parseInt(text.getText().toString());
		} catch (NumberFormatException e) {
		}
		return retVal;
	}

	/**
	 * Writes one comma-separated line: the name, a constant 1, the cycle count, then temperature
	 * and time for stages 0 to 5, a trailing comma and CRLF. For example, the defaults with the
	 * name "abc" give "abc,1,30,94,10,94,10,54,10,72,10,72,10,4,100,". Returns false on any
	 * IOException, which can happen after the private file has already been written.
	 */
	public boolean SaveLastFile(String fileName)
	{
		try {
			File f = new File(mProtocolFolder+fileName);
			if(f.exists())
				f.delete();

			FileOutputStream outFile = new FileOutputStream(f);

			String line=mProtocolName+",1,"+Integer.toString(CyclesNum)+",";
			for (int i=0; i<6; i++)
			{
				line = line + Integer.toString(CycleTemprArr[i]) + "," + Integer.toString(CycleTimeArr[i]) + ",";
			}
			line = line + "\r\n";

			outFile.write(line.getBytes());
		    outFile.flush();
		    outFile.close();

			if(!fileName.equals("last_protocol")) {
				//also copy the protocol file to the public Documents dir
				File publicDir = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOCUMENTS);
				// The copy reuses the same relative name, so named protocols end up under
				// Documents/Protocols/PCRprotocols.
				File dst = new File(publicDir + File.separator + "Protocols" + File.separator + fileName);
				if (dst.exists())
					dst.delete();
				FileOutputStream outDstFile = new FileOutputStream(dst);
				outDstFile.write(line.getBytes());
				outDstFile.flush();
				outDstFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Parses the first line in the format that SaveLastFile writes, which needs at least 15
	 * fields. Fields are assigned as they parse, so a failure part way leaves the earlier values
	 * changed while the method returns false.
	 */
	public boolean LoadFile(String fileName)
	{

		try {
			File f = new File(mProtocolFolder+fileName);

			FileInputStream inFile = new FileInputStream(f);
		    InputStreamReader inStream = new InputStreamReader(inFile);
		    BufferedReader inBuffer = new BufferedReader(inStream);
		    String line = inBuffer.readLine();
		    inStream.close();
		    String [] split = line.split(",");

		    mProtocolName = split[0];
		    //split[1] is ignored
		    CyclesNum = Integer.parseInt(split[2]);
		    for (int i=0;i<6;i++)
		    {
		    	// From index 3 onward the fields alternate temperature and time, two for each
		    	// stage, so stage i uses indices 3+2i and 4+2i.
		    	CycleTemprArr[i] = Integer.parseInt(split[3+i*2]);
		    	CycleTimeArr[i] = Integer.parseInt(split[4+i*2]);
		    }
		} catch (IOException | RuntimeException e) { // also an empty file, or fields missing or not numbers
			e.printStackTrace();
			return false;
		}
		return true;
	}





}   // End of file
