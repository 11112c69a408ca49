/*
 * Shows a small transparent dialog that proposes a result file name and hands the user's choice
 * back to the caller. onCreate builds a default name from the MESSAGE extra and today's date and
 * puts it in an editable field. Save returns the edited text under "fname" with RESULT_OK, and
 * Back returns RESULT_CANCELED with no name.
 */
package com.seltarel.pcr4stem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SaveResult extends Activity {
	public String dsize, fileName;
	private EditText ed_name;
	public Run mRun = null;

	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.save_res);
		Intent intent = getIntent();
		dsize = intent.getStringExtra("com.seltarel.pcr4stem.DISP_SMALL");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;
		final int height = dm.heightPixels;
		// A "1" flag gives the larger dialog; portrait 1080x1920 becomes 864x768, against 648x384
		// otherwise.
		if(dsize.equals("1")){
			if (width < height)getWindow().setLayout((int)(width*.8),(int)(height*.4));
			else getWindow().setLayout((int)(width*.8),(int)(height*.6));
		}else{
			if (width < height)getWindow().setLayout((int)(width*.6),(int)(height*.2));
			else getWindow().setLayout((int)(width*.3),(int)(height*.4));
		}
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touching outside does not close the dialog, so one of the two buttons always sets the
		// result.
		setFinishOnTouchOutside(false);
		ed_name = (EditText)findViewById(R.id.file_nm);

		mRun = (Run) getParent();
		Date showDate = Calendar.getInstance().getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		// Joins the prefix and an eight-digit year-month-day date with an underscore, so prefix
		// "run" gives "run_" followed by that date.
		fileName = intent.getStringExtra("com.seltarel.pcr4stem.MESSAGE")+ "_" + dateFormat.format(showDate);
		ed_name.setText(fileName);

		final Button svbk = (Button)findViewById(R.id.svback);
		svbk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent1 = new Intent();
				setResult(RESULT_CANCELED, intent1);
				finish();
			}
		});

		final Button sv_go = (Button)findViewById(R.id.sv_go);
		sv_go.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				// The caller gets the field's current text, including any edits the user made, not
				// the default name built above.
				intent.putExtra("fname", ed_name.getText().toString());
				setResult(RESULT_OK,intent);
				finish();
			}
		});
	}
}
