/*
 * First step of a wizard where the user picks the optional stages of a new PCR program: initial
 * denaturation, final extension and final incubation. The next button turns the three checkboxes
 * into a "1"/"0" string such as "1,0,1" and starts W11 with it and with the passed-through
 * CONNECTED and DISP_SMALL extras. When W11 returns, its result decides whether this screen
 * closes. The back button ends this screen with result code 133.
 */
package com.seltarel.pcr4stem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class W10 extends Activity  {
	public static final String STAGES_MESSAGE = "com.seltarel.pcr4stem.STAGES";
	public String conn, dsize;
	private CheckBox mInitDenat, mFinalExt, mFinalIncub;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.w10);
		Intent intent = getIntent();
		conn = intent.getStringExtra("com.seltarel.pcr4stem.CONNECTED");
		dsize = intent.getStringExtra("com.seltarel.pcr4stem.DISP_SMALL");
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// The window takes a larger share of the screen on small displays, and the sizes swap in
		// landscape so the longer side stays limited.
		if (dsize.equals("1")) {
			if (width<height) getWindow().setLayout((int)(width*.8), (int)(height*.6));
			else getWindow().setLayout((int)(width*.6), (int)(height*.8));
		}
		else {
			if (width<height) getWindow().setLayout((int)(width*.6), (int)(height*.4));
			else getWindow().setLayout((int)(width*.4), (int)(height*.6));
		}
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setFinishOnTouchOutside(false);
		
		mInitDenat = (CheckBox) findViewById(R.id.chk_initd);
		mFinalExt = (CheckBox) findViewById(R.id.chk_fe);
		mFinalIncub = (CheckBox) findViewById(R.id.chk_fi);
		// Final incubation starts out checked; the other two boxes keep their layout defaults.
		mFinalIncub.setChecked(true);
		
		Button mButton = (Button)findViewById(R.id.button_w10_3);
		mButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(W10.this,W11.class);
				String stages;
				// The order is fixed as initial denaturation, final extension and final
				// incubation, so W11 can read the flags by position.
				if (mInitDenat.isChecked()){
					stages = "1,";
				} else stages = "0,";
				
				if (mFinalExt.isChecked()){
					stages = stages.concat("1,");
				} else stages = stages.concat("0,");
				
				if (mFinalIncub.isChecked()){
					stages = stages.concat("1");
				} else stages = stages.concat("0");
				intent.putExtra(STAGES_MESSAGE, stages);
				// "none" is passed as the file name.
				intent.putExtra("com.seltarel.pcr4stem.FILE_NAME", "none");
				intent.putExtra("com.seltarel.pcr4stem.CONNECTED", conn );
				intent.putExtra("com.seltarel.pcr4stem.DISP_SMALL", dsize);
				startActivityForResult(intent, 1);
			}   
		});
	}
	//OnBack назад
	public void onBackButtonClick(View view) {
        Intent resultIntent = new Intent();
        // 133 is a custom result code that lets the caller tell a back step apart from OK or
        // cancel.
        setResult(133, resultIntent);
        finish();
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1){
			// Passes W11's success on to this activity's caller, so the whole wizard closes.
			if (resultCode == RESULT_OK){ //если работа W11 завершена
	        	Intent resultIntent = new Intent();
	        	setResult(RESULT_OK, resultIntent);
	        	finish();
			}   
	    	if (resultCode == RESULT_CANCELED){//W11 отменен
	    		// No result is set, so the caller gets the default RESULT_CANCELED; any other code
	    		// from W11 leaves this screen open.
	    		finish();
	    	}
	    }
	}
}
