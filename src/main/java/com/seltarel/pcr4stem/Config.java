/*
 * Shows four buttons that each start another screen for a result, passing two "0"/"1" string
 * extras taken from the parent MainActivity. CONNECTED is "1" only when the device is discovered
 * and stopped, and DISP_SMALL is "1" when disp_size is below disp_thresh. Request codes tell the
 * returns apart: 1 is a new protocol, 2 is an editor (W4 or W11), and 3 and 4 are the two browse
 * screens. On return, accepted results make MainActivity reload its protocol if a device is
 * discovered, and a 133 result from a browse screen opens the matching editor with the chosen
 * file, again under code 2.
 */
package com.seltarel.pcr4stem;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Config  extends Activity{
    /**
     * Intent extra keys. The values put under CONNECTED and DISP_SMALL are always the strings "1"
     * or "0", not booleans.
     */
    public static final String FILE_NAME = "com.seltarel.pcr4stem.FILE_NAME",
		CONNECTED = "com.seltarel.pcr4stem.CONNECTED", DISP_SMALL = "com.seltarel.pcr4stem.DISP_SMALL";
    /**
     * The hosting parent activity, set in onCreate. Every handler reads connection and display
     * state from it, and the cast in onCreate fails if the parent is some other type.
     */
    public MainActivity mMain;
    private Button  last_bt;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);

   		mMain = (MainActivity)getParent();
	
  		Button new_bt = (Button) findViewById(R.id.new_bt);
  		new_bt.setOnClickListener(new Button.OnClickListener() {
   			@Override
			public void onClick(View v) {
  			    // Request code 1: a result of RESULT_OK or 134 reloads the protocol when a device
  			    // is discovered.
  			    Intent intent = new Intent(mMain, NewProtocolWindow.class);
  			    if(mMain.mDiscovered && mMain.mStopped){
  			    	intent.putExtra(CONNECTED, "1");
  			    }else{
  			    	intent.putExtra(CONNECTED, "0");
  			    }
  			    if(mMain.disp_size<mMain.disp_thresh){
   			        intent.putExtra(DISP_SMALL, "1");
  			    }else{
   			        intent.putExtra(DISP_SMALL, "0");
   			    }
  			startActivityForResult(intent, 1);
 		}});

   		last_bt = (Button) findViewById(R.id.last_bt);
  		last_bt.setOnClickListener(new Button.OnClickListener() {
   			@Override
			public void onClick(View v) {
   	  			// Loads the saved last protocol into MainActivity first, because its Mode, read
   	  			// next, decides which editor opens. A Mode of 0 picks W4 with an empty CT_Tempr
   	  			// extra, and any other value picks W11 with stages "0,0,0".
   	  			mMain.LoadFile("last_protocol");
  	  			if(mMain.Mode==0){
  	  				Intent intent = new Intent(Config.this, W4.class);
  	  	  			intent.putExtra("com.seltarel.pcr4stem.CT_Tempr", "");
  	  	  			intent.putExtra(FILE_NAME, "last_protocol");
  	  	   			if(mMain.mDiscovered && mMain.mStopped){
  	  	  			    	intent.putExtra(CONNECTED, "1");
  	  	  			    }else{
  	  	  			    	intent.putExtra(CONNECTED, "0");
  	  	  			    }
  	  	   	  		    if(mMain.disp_size<mMain.disp_thresh){
  	  	  			        intent.putExtra(DISP_SMALL, "1");
 	  	   			    }else{
 	  	   			        intent.putExtra(DISP_SMALL, "0");
 	  	   			    }
  	  	  			startActivityForResult(intent, 2);
  	  			}else{
  	  	  			Intent intent = new Intent(Config.this, W11.class);
		  			intent.putExtra("com.seltarel.pcr4stem.STAGES", "0,0,0");
   			        // Same key as FILE_NAME, written here as a literal.
   			        intent.putExtra("com.seltarel.pcr4stem.FILE_NAME", "last_protocol");
  	   	  			if(mMain.mDiscovered && mMain.mStopped){
  	  	  			    	intent.putExtra(CONNECTED, "1");
  	  	  			    }else{
  	  	  			    	intent.putExtra(CONNECTED, "0");
  	  	  			    }
  	  	   	  		    if(mMain.disp_size<mMain.disp_thresh){
  	  	  			        intent.putExtra(DISP_SMALL, "1");
 	  	   			    }else{
 	  	   			        intent.putExtra(DISP_SMALL, "0");
 	  	   			    }
				    startActivityForResult(intent, 2);
  	  			}
   		}});
  		
   		Button load_pcr_bt = (Button) findViewById(R.id.load_pcr_bt);
  		load_pcr_bt.setOnClickListener(new Button.OnClickListener() {
   			@Override
			public void onClick(View v) {
  			    // Request code 3: a 133 result from BrowsePCR opens W11 and a 134 result reloads
  			    // the protocol; see onActivityResult.
  			    Intent intent = new Intent(mMain, BrowsePCR.class);
	  			if(mMain.mDiscovered && mMain.mStopped){
	  			    	intent.putExtra(CONNECTED, "1");
	  			    }else{
	  			    	intent.putExtra(CONNECTED, "0");
	  			    }
	  	  		    if(mMain.disp_size<mMain.disp_thresh){
	  			        intent.putExtra(DISP_SMALL, "1");
 	  		    }else{
 	  		        intent.putExtra(DISP_SMALL, "0");
 	  		    }
  			    startActivityForResult(intent, 3);
 		}});

   		Button load_ct_bt = (Button) findViewById(R.id.load_ct_bt);
  		load_ct_bt.setOnClickListener(new Button.OnClickListener() {
   			@Override
			public void onClick(View v) {
  			    // Request code 4: a 133 result here opens W4 rather than W11.
  			    Intent intent = new Intent(mMain, BrowseCT.class);
	  			if(mMain.mDiscovered && mMain.mStopped){
	  			    	intent.putExtra(CONNECTED, "1");
	  			    }else{
	  			    	intent.putExtra(CONNECTED, "0");
	  			    }
	  	  		    if(mMain.disp_size<mMain.disp_thresh){
	  			        intent.putExtra(DISP_SMALL, "1");
 	  		    }else{
 	  		        intent.putExtra(DISP_SMALL, "0");
 	  		    }
  			    startActivityForResult(intent, 4);
 		}});
  	}

	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	  }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 134 on request 1 is handled like RESULT_OK, while request 2 reloads only on
		// RESULT_OK. Without a discovered device nothing is reloaded, whatever the result.
		if(requestCode ==1 && resultCode == Activity.RESULT_OK && mMain.mDiscovered){
			mMain.LoadProtocol();
		}
		if(requestCode ==1 && resultCode == 134 && mMain.mDiscovered){
			mMain.LoadProtocol();
		}
		if(requestCode ==2 && resultCode == Activity.RESULT_OK && mMain.mDiscovered){
			mMain.LoadProtocol();
		}
		if(requestCode ==3 ){
 			if(resultCode == 134 && mMain.mDiscovered){
  				mMain.LoadProtocol();
   			}
			// 133 means a file was picked: its name comes back in the result data under the
			// FILE_NAME key and is forwarded to W11. The editor is started with request code 2, so
			// its own OK result is handled by the request-2 branch above.
			if(resultCode == 133){
  				Intent intent = new Intent(Config.this, W11.class);
	  			intent.putExtra("com.seltarel.pcr4stem.STAGES", "0,0,0");
  				String pcr_file = data.getStringExtra("com.seltarel.pcr4stem.FILE_NAME");
  				intent.putExtra("com.seltarel.pcr4stem.FILE_NAME", pcr_file);
  	  			if(mMain.mDiscovered && mMain.mStopped){
  			    	intent.putExtra(CONNECTED, "1");
  			    }else{
  			    	intent.putExtra(CONNECTED, "0");
  			    }
  	  		    if(mMain.disp_size<mMain.disp_thresh){
  			        intent.putExtra(DISP_SMALL, "1");
	  		    }else{
	  		        intent.putExtra(DISP_SMALL, "0");
	  		    }
 				
				startActivityForResult(intent, 2);

 			}
		}
		if(requestCode ==4 ){
			if(resultCode == 134  && mMain.mDiscovered){
  				mMain.LoadProtocol();
   			}
			// Same as request 3, but the pick from the CT browser opens W4 with an empty CT_Tempr.
			if(resultCode == 133){
  				Intent intent = new Intent(Config.this, W4.class);
	  			String pcr_file = data.getStringExtra("com.seltarel.pcr4stem.FILE_NAME");
	  			intent.putExtra("com.seltarel.pcr4stem.FILE_NAME", pcr_file);
   				intent.putExtra("com.seltarel.pcr4stem.CT_Tempr", "");
   	  			if(mMain.mDiscovered && mMain.mStopped){
  	  			    	intent.putExtra(CONNECTED, "1");
  	  			    }else{
  	  			    	intent.putExtra(CONNECTED, "0");
  	  			    }
  	  	  		    if(mMain.disp_size<mMain.disp_thresh){
   	  			        intent.putExtra(DISP_SMALL, "1");
  	  		    }else{
  	  		        intent.putExtra(DISP_SMALL, "0");
  	  		    }
				startActivityForResult(intent, 2);

			}
		}
 
	}

}
