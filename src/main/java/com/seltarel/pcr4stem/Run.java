/*
 * Shows a thermal protocol while it runs, and plots temperature against time on a bitmap that sits
 * inside a horizontal scroll view. It also lets the user start, pause, stop and save or discard
 * the run log. Device state, the protocol list and the shared log live in the hosting
 * MainActivity, which this class reads through mMain and drives with SendCommand. countTotalTime
 * estimates the run length in seconds, and UpdateBitmap sizes the bitmap from that length and the
 * visible width. ClearScr then draws the frame and grid, and DrawLine or DrawLog plot points on
 * that canvas. UpdateBitmap must run before any drawing, because it creates the canvas, and the
 * Handler's message codes 1, 2 and 3 order the redraw, overwrite-question and save steps on the UI
 * thread.
 */
package com.seltarel.pcr4stem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Activity that refreshes its widgets from mMain's fields in refreshState and refreshContent. It
 * also turns button clicks into commands sent to mMain.
 */
public class Run extends Activity {
private static final String TAG = "Run";

public LocalService mService;
/**
 * Filled in onCreate from getParent, so this activity must be hosted by a MainActivity. Most
 * methods dereference it without a null check.
 */
public MainActivity mMain=null;

boolean mActive=false;
ImageView graphImage = null;
Bitmap bitmap = null;
Canvas canvas = null;
Paint paint = null;

float downx=0;
float downy=0;
float upx=0;
float upy=0;



/**
 * dw is the bitmap width and dh its height in pixels. sw is the visible width of the graph
 * container, and the 1000 and 400 defaults hold until the layout reports real sizes.
 */
float dw=1000;
float sw=1000;
float dh=400;

/**
 * Pen position of the last plotted point. last_time of -1 means no point has been plotted yet, and
 * ClearScr sets it back to -1.
 */
float lastx=3;
float lasty=400;
int last_time=-1;

/**
 * Pixels per second on the time axis, set to dw/mTotalTime in UpdateBitmap. ClearScr uses it to
 * pick the spacing of time labels.
 */
float scale=2;

/**
 * The single end-of-run player. It is null when nothing is playing, so playEnd starts at most one
 * sound until playStop releases it.
 */
MediaPlayer mp=null;
private ToggleButton btnStart;
private Button btnStop;
private Button btnTest;
private Button btnSave;
private Button btnBig;
private LinearLayout liner_img;
private HorizontalScrollView scrolv;
private ProgressBar mTimeBar=null;
/**
 * Six slots per array, in the same order as the cycling stage names in stage_arr[1], from initial
 * denaturation to final incubation.
 */
private TextView[] tv_tmpr_arr=new TextView[6];
private TextView[] tv_time_arr=new TextView[6];
public ImageView[] led_arr=new ImageView[6];
private ImageView iv_over;
/**
 * Indexed as [Mode][mCurStage]. Row 0 names the two stages of Mode 0 and row 1 names the six
 * stages of Mode 1.
 */
private String[][] stage_arr={{"Incubation","Hold"},{"Initial Denaturation:", "Denaturation:",  "Annealing:", "Extension:","Final Extension:","Final incubation:"}};
public static final String EXTRA_MESSAGE = "com.seltarel.pcr4stem.MESSAGE";
public static final String DISP_SMALL = "com.seltarel.pcr4stem.DISP_SMALL";
public TextView tv_TotalTm;
public TextView tv_heart;
public TextView tv_stat;
public TextView tv_cr_tmpr;
public TextView tv_rm_time;
public TextView tv_stage;
public TextView tv_cur_cycle;
public TextView tv_run_time;
public TextView tv_enzim_name;
public TextView tv_tl_cycle;
public TextView tv_ct_hold;
public TextView tv_ct_tmpr;
public TextView tv_ct_time;
public TextView tv_pind;
public TextView tv_lid;
public TextView tv_cycle_num;
public TextView tv_prot_name;
public LinearLayout lt_save;
public LinearLayout lt_run;
public LinearLayout lt_prot;
public LinearLayout lt_lid;
/**
 * Target CSV chosen in onActivityResult. Handler messages 2 and 3, showDialog and SaveLog all read
 * it.
 */
File outputFile=null;
/**
 * When true, the next DrawLine call only moves the pen, so a new trace does not join the previous
 * one. That call resets it to false.
 */
boolean mSkipLine=false;
/**
 * Keeps the pause-pending toast to one showing per pending pause. Any other state clears it.
 */
boolean mJustPaused=false;
boolean mStopClick=false;
/**
 * When true, UpdateBitmap squeezes the whole run into the visible width instead of a scrollable
 * wider bitmap.
 */
boolean mOverview=false;

/**
 * Estimated run length in seconds. It sets the x-axis length, the progress bar maximum, and, minus
 * 60, the total time shown to the user.
 */
public int mTotalTime=0;
public int mRunTime=0;

/**
 * Created on the UI thread, so each message is handled there even when a background thread sends
 * it, as waitSizeChanged does. Code 1 rebuilds the graph, 2 asks to overwrite an existing file,
 * and 3 saves to a new one.
 */
Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		//redraw the graph
		if (msg.what==1) {
			// A new blank bitmap loses the drawn trace, so the log has to be replayed onto it.
			UpdateBitmap();
			// The log is replayed while a run is active, or while Stop is disabled. setSaveView
			// disables Stop, so a finished run stays visible in the save view.
			if (!mMain.mStopped || !btnStop.isEnabled()) {
				DrawLog();
			}
		}
		//output file exists, ask for overwrite
		if (msg.what==2) {
			// The dialog is asynchronous: it appears and this handler carries on drawing at once.
			showDialog(outputFile.getName());
			UpdateBitmap();
			// the save view keeps its graph while the user answers, and after a No
			DrawLog();
		}
		//save the log to a new file
		if (msg.what==3) {
			mMain.ResetList();
			UpdateBitmap();
			if (!SaveLog()) {
				// the save view stays, with its graph, for another try
				DrawLog();
				return;
			}
			// After a successful save, the graph is cleared and the run layout is restored. The
			// total time and bitmap are then recomputed, and only the big start button is left
			// showing.
			ResetView();
			updateParams();
			btnBig.setVisibility(View.VISIBLE);
			btnStart.setVisibility(View.INVISIBLE);
			btnStop.setVisibility(View.INVISIBLE);
		}
	}
};

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// getParent returns the hosting activity. The cast needs that host to be MainActivity.
	mMain=(MainActivity)this.getParent();
	// Small displays, below MainActivity's threshold, get the compact layout. The same test picks
	// DISP_SMALL for child activities.
	if (mMain.disp_size<mMain.disp_thresh) {
		setContentView(R.layout.run_ph);
	}
	else {
		setContentView(R.layout.run);
	}
	btnStart=(ToggleButton)findViewById(R.id.btnStart);
	btnStop=(Button)findViewById(R.id.btnStop);
	btnTest=(Button)findViewById(R.id.btnTest);
	btnBig=(Button)findViewById(R.id.btn_big);
	// The screen opens with only the big start button, and the start/stop pair appears once a run
	// begins.
	btnStart.setVisibility(View.INVISIBLE);
	btnStop.setVisibility(View.INVISIBLE);
	btnBig.setVisibility(View.VISIBLE);
	mTimeBar=(ProgressBar)findViewById(R.id.tm_progressBar);
	graphImage=(ImageView)findViewById(R.id.imageView_graph);
	tv_TotalTm=(TextView)findViewById(R.id.total_time);
	tv_heart=(TextView)findViewById(R.id.counter);
	tv_stat=(TextView)findViewById(R.id.cur_stat);
	tv_cr_tmpr=(TextView)findViewById(R.id.cr_tmpr);
	tv_rm_time=(TextView)findViewById(R.id.rm_time);	
	tv_stage=(TextView)findViewById(R.id.cr_stage);
	tv_cur_cycle=(TextView)findViewById(R.id.cur_cycle);
	tv_run_time=(TextView)findViewById(R.id.r_time);
	tv_enzim_name=(TextView)findViewById(R.id.enzim_name);
	tv_tl_cycle=(TextView)findViewById(R.id.tl_cycle);
	tv_ct_hold=(TextView)findViewById(R.id.hold_tmpr);
	tv_ct_tmpr=(TextView)findViewById(R.id.ct_tmpr);
	tv_ct_time=(TextView)findViewById(R.id.ct_time);
	tv_pind=(TextView)findViewById(R.id.prot_ind);
	tv_lid=(TextView)findViewById(R.id.lid_ind);
	lt_save=(LinearLayout)findViewById(R.id.lt_save);
	lt_run=(LinearLayout)findViewById(R.id.lt_run);
	lt_prot=(LinearLayout)findViewById(R.id.lt_prot);
	lt_lid=(LinearLayout)findViewById(R.id.lt_lid);
	tv_cycle_num=(TextView)findViewById(R.id.cl_num);
	tv_tmpr_arr[0]=(TextView)findViewById(R.id.id_tmpr);
	tv_tmpr_arr[1]=(TextView)findViewById(R.id.d_tmpr);
	tv_tmpr_arr[2]=(TextView)findViewById(R.id.a_tmpr);
	tv_tmpr_arr[3]=(TextView)findViewById(R.id.e_tmpr);
	tv_tmpr_arr[4]=(TextView)findViewById(R.id.fe_tmpr);
	tv_tmpr_arr[5]=(TextView)findViewById(R.id.i_tmpr);
	tv_time_arr[0]=(TextView)findViewById(R.id.id_time);
	tv_time_arr[1]=(TextView)findViewById(R.id.d_time);
	tv_time_arr[2]=(TextView)findViewById(R.id.a_time);
	tv_time_arr[3]=(TextView)findViewById(R.id.e_time);
	tv_time_arr[4]=(TextView)findViewById(R.id.fe_time);
	tv_time_arr[5]=(TextView)findViewById(R.id.i_time);
	tv_prot_name=(TextView)findViewById(R.id.prot_name);
	iv_over=(ImageView)findViewById(R.id.iv_over);
	led_arr[0]=(ImageView)findViewById(R.id.iv_id);
	led_arr[1]=(ImageView)findViewById(R.id.iv_d);
	led_arr[2]=(ImageView)findViewById(R.id.iv_a);
	led_arr[3]=(ImageView)findViewById(R.id.iv_e);
	led_arr[4]=(ImageView)findViewById(R.id.iv_fe);
	led_arr[5]=(ImageView)findViewById(R.id.iv_fi);
	liner_img=(LinearLayout)findViewById(R.id.lin_img);
	scrolv=(HorizontalScrollView)findViewById(R.id.ScrollV);
	// graphImage has no height until it is laid out. Posting to it defers reading the height, then
	// message 1 rebuilds the bitmap at the real size.
	graphImage.post(new Runnable() {
        public void run() {
            dh=graphImage.getHeight();
            Message msg = mHandler.obtainMessage();
            msg.what=1;
            mHandler.sendMessage(msg);
        }
	});
	// This runs before the posted runnable, so the first bitmap uses the default height of 400 and
	// is replaced once the real height arrives.
	updateParams();
	mActive=true;
}

/**
 * Sizes the bitmap at 2 pixels per second, capped at 3000 pixels, but never narrower than the
 * visible width. With sw=1000, a total of 900 s gives dw=1800 and scale 2, and 2400 s gives
 * dw=3000 and scale 1.25. 400 s gives 800<1000, so dw=1000 and scale 2.5. A zero container width
 * keeps the previous sw.
 */
public void UpdateBitmap()
{
    float temp_sw=liner_img.getWidth();
    if (temp_sw!=0) {
    	sw=temp_sw;
    }
    if (mTotalTime*2>sw) {
    	if (mTotalTime<=1500) {
    		dw=2*mTotalTime; 
    	}
    	else {
    		dw=3000;
    		
    	}
    }
    else {
    	dw=sw;
    }
    if (mOverview) {
    	dw=sw;
    }
    scale=dw/mTotalTime;
    // The old bitmap is detached from the ImageView before it is recycled, so the view never draws
    // a recycled bitmap.
    if (bitmap!=null) {
    	graphImage.setImageDrawable(null);
    	bitmap.recycle();
    	paint.reset();
    }
    // RGB_565 uses two bytes per pixel, so a 3000-by-400 graph takes about 2.4 MB.
    bitmap=Bitmap.createBitmap((int)dw, (int)dh,Bitmap.Config.RGB_565);
    canvas=new Canvas(bitmap);
    paint=new Paint();
    paint.setColor(Color.rgb(0,192,0));
    paint.setStrokeWidth(3);
    graphImage.setImageBitmap(bitmap);
    // ClearScr draws through the canvas created just above, so it has to come after it.
    ClearScr();
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    liner_img.post(new Runnable() {
        public void run() {
            waitSizeChanged(100);
        }
});
}

/**
 * Sleeps on its own thread so the UI thread is not blocked. The redraw itself is done by message 1
 * on the UI thread, where UpdateBitmap re-reads the container width.
 */
public void waitSizeChanged(final int mSec) {
    new Thread() {
            public void run() {
                    try {
                            sleep(mSec);
                            Message msg = mHandler.obtainMessage();
                			msg.what=1;
                			mHandler.sendMessage(msg);
                    } catch (InterruptedException ex) {
                            ex.printStackTrace();
                    }
            }
    }.start();
    
}

@Override
protected void onStart() {
	super.onStart();
}

@Override
protected void onStop() {
	super.onStop();
}

/**
 * The toggle has already flipped when this runs. Unchecked means pause, with command 2. Checked
 * means command 1 for a fresh start from the stopped state, which also recomputes the total, or
 * command 3 to resume.
 */
public void onStartButtonClick(View view) {
	
	mStopClick=false;
	if (mMain!=null) {
		if (!btnStart.isChecked()) {
			//paused
			mMain.SendCommand(2);
			btnStart.setBackgroundResource(R.drawable.play);
			btnStart.setChecked(false);
		}
		else {
			//running
			if (mMain.mStopped) {
				mMain.SendCommand(1);
				mMain.mPrevTime=0;
				countTotalTime();
		        mTimeBar.setMax(mTotalTime);
		        // The label omits the 60 s tail that countTotalTime adds, while the bar maximum
		        // keeps the full value.
		        tv_TotalTm.setText(FormatMinutes(mTotalTime-60));
				}
			else
				mMain.SendCommand(3);
		
			btnStart.setBackgroundResource(R.drawable.pause);
			btnStart.setChecked(true);
		}
	}
}

/**
 * At stage 5, the Mode 1 final incubation, stop command 0 is sent without confirmation. At any
 * other stage the user has to confirm in showConfDialog.
 */
public void onStopButtonClick(View view) {
	mStopClick=true;
	if (mMain!=null) {
			if (mMain.mCurStage!=5)
				showConfDialog();
			else {
				mMain.SendCommand(0);
			}
	}
}

public void showConfDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage("Do you really want to stop protocol?");
    builder.setTitle("Stop Protocol");

    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	mMain.SendCommand(0);
            dialog.dismiss();
        }
    });

    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	dialog.dismiss();
        }
    });

    builder.show();
}

/**
 * Switches between the scrollable graph and the whole-run overview. Message 1 rebuilds the bitmap
 * at the new width and replays the log.
 */
public void onScaleClick(View view) {	
	if (mOverview) {
		mOverview=false;
	}	
	else {
		mOverview=true;		
	}
	Message msg = mHandler.obtainMessage();
    msg.what=1;
    mHandler.sendMessage(msg);
}



/**
 * Starts only with the lid closed (mLidInd 0). For non-cycling protocols started from stopped on
 * firmware below 413, it refuses a first target equal to the current temperature. Below 400, it
 * also refuses chained steps closer than 6 °C. For example, current 25 with targets 60 then 64
 * fails, because 64-60=4.
 */
public void onBigButtonClick(View view) {
	if (mMain.mLidInd==0) {
		if ((mMain.Mode!=1)&&(mMain.mStopped)&&(mMain.FWrev<413)) { 
			if (mMain.CycleTemprArr[0]==mMain.mCurrTempr) {
				AlertDialog.Builder adb=new AlertDialog.Builder(this);
			    adb.setTitle("ERROR!");
			    adb.setMessage("Can not start CT protocol if current temperature matches with target temperature");
			    adb.setPositiveButton("OK", null);
			    adb.create().show();					
			    return;
			}
			if ((mMain.mProtList.size()>1)&&(mMain.FWrev<400)) {
				//checking for 6deg difference between sequential CT protocols
				int i;
				boolean mBad=false;
				int prev_tmpr=mMain.mCurrTempr;
				// The list is walked from its last index down to 0, the same order used by
				// countTotalTime and onTestButtonClick. Each target is compared with the one
				// before it, starting from the current temperature.
				for (i=(mMain.mProtList.size()-1);i>=0;i--) {
					String P_Data=mMain.mProtList.get(i);
	        		String[] items=P_Data.split(",");
	        		int k=Integer.parseInt(items[3]);
	        		if (Math.abs(k-prev_tmpr)<6) {
	        			mBad=true;
	        		}
	        		prev_tmpr=k;
				}
				if (mBad) {
					AlertDialog.Builder adb=new AlertDialog.Builder(this);
				    adb.setTitle("ERROR!");
				    adb.setMessage("Can not link CT Protocols unless each temperature change is at least 6\u00B0C");
				    adb.setPositiveButton("OK", null);
				    adb.create().show();					
				    return;
				}
			}
		}
		// The start/stop pair replaces the big button. With the toggle checked, onStartButtonClick
		// then sends the start or resume command.
		btnBig.setVisibility(View.INVISIBLE);
		btnStart.setVisibility(View.VISIBLE);
		btnStop.setVisibility(View.VISIBLE);
		btnStart.setChecked(true);
		btnStop.setBackgroundResource(R.drawable.stop);
		btnStop.setEnabled(true);
		onStartButtonClick(view);
		// Only a single cycling protocol keeps a live pause button. Otherwise start is greyed out
		// and disabled for the rest of the run.
		if ((mMain.Mode==1)&&(mMain.mProtList.size()<2)) {
				btnStart.setBackgroundResource(R.drawable.pause);
				btnStart.setChecked(true);
				btnStart.setEnabled(true);
		}
		else {
				btnStart.setBackgroundResource(R.drawable.play_grey);
				btnStart.setChecked(false);
				btnStart.setEnabled(false);
		}
	}
	else {
		MainActivity.showToast(getApplicationContext(),"Close Lid before Start");
	}
}

/**
 * Puts the run layout in front with Start shown as play and both buttons enabled. It also zeroes
 * the displayed run time and hides the final-incubation LED.
 */
public void setRunView() {
	lt_run.bringToFront();
	btnStart.setBackgroundResource(R.drawable.play);
	btnStop.setBackgroundResource(R.drawable.stop);
	btnStart.setChecked(false);
	btnStart.setEnabled(true);
	btnStop.setEnabled(true);
	led_arr[5].setVisibility(View.INVISIBLE);
	mRunTime=0;
	tv_run_time.setText(FormatMinutes(mRunTime));
	lt_run.setVisibility(View.VISIBLE);
	lt_save.setVisibility(View.INVISIBLE);
}

/**
 * Disabling Stop here is what makes message 1 keep replaying the log while the save or discard
 * choice is pending.
 */
public void setSaveView() {
	lt_save.bringToFront();
	lt_save.setVisibility(View.VISIBLE);
	lt_run.setVisibility(View.INVISIBLE);
	led_arr[5].setVisibility(View.VISIBLE);
	btnStart.setEnabled(false);
	btnStop.setEnabled(false);
	btnStart.setBackgroundResource(R.drawable.play_grey);
	btnStop.setBackgroundResource(R.drawable.stop_grey);
	mMain.DelLastLog();
}

/**
 * Sends the protocol list in reverse index order, each entry followed by '#'. For entries A, B, C
 * that gives "C#B#A#". The count sent as CONNECTED is size minus mCurrProt.
 */
public void onTestButtonClick(View view) {
	if (mMain.mOutputFolder!=null) {
			Intent intent=null;
			if (mMain.Mode==1)
				intent= new Intent(mMain,ShowList.class);
			else 
				intent=new Intent(mMain, ShowListCt.class);
			int i;
			String P_Data="";
			for (i=(mMain.mProtList.size()-1);i>=0;i--) {
				P_Data+=mMain.mProtList.get(i);
				P_Data+="#";
			}
			intent.putExtra("com.seltarel.pcr4stem.PROT_LIST",P_Data);
			intent.putExtra("com.seltarel.pcr4stem.CONNECTED",String.valueOf(mMain.mProtList.size()-mMain.mCurrProt));
			if (mMain.disp_size<mMain.disp_thresh) {
				intent.putExtra(DISP_SMALL, "1");
			}
			else {
				intent.putExtra(DISP_SMALL, "0");		
			}
			startActivityForResult(intent,2);
	}
}

/**
 * Prefers end_run.mp3 in the external Download folder over the bundled sound, which also plays
 * when that file can not be played.
 */
public void playEnd() {
	// The null check means repeated calls during a run, as refreshState makes, do not start a
	// second player.
	if (mp==null) {
		String fullName=Environment.getExternalStorageDirectory()+ File.separator+ "Download"+ File.separator+ "end_run.mp3";
		File file=new File(fullName);
		
			if (file.exists()) {					
				try {
					mp=new MediaPlayer();
					mp.setDataSource(Environment.getExternalStorageDirectory()+ File.separator+ "Download"+ File.separator+ "end_run.mp3");
					mp.prepare();
					mp.start();
				} catch (Exception e) {
					e.printStackTrace();
					// The half-set-up player is released before the bundled sound replaces it.
					mp.release();
					mp = MediaPlayer.create(this, R.raw.end_run);
					mp.start();
				}
			}
			else {
				mp = MediaPlayer.create(this, R.raw.end_run);
				mp.start();
			}
				
	}
}

/**
 * Safe to call with no player. Afterwards mp is null, so the next playEnd can play again.
 */
public void playStop() {
	if (mp==null)
		return;
	if (mp.isPlaying()) {
		mp.stop();
	}
	mp.release(); 
	mp = null; 
}

/**
 * Discards the finished log without saving. It sends command 4, returns to the run layout and
 * rebuilds an empty graph.
 */
public void onNoButtonClick(View view) {
	mMain.SendCommand(4);
	mMain.ResetList();
	setRunView();
	UpdateBitmap();
	updateParams();
	btnBig.setVisibility(View.VISIBLE);
	btnStart.setVisibility(View.INVISIBLE);
	btnStop.setVisibility(View.INVISIBLE);
}

/**
 * Command 4 is sent even when there is no output folder. The chosen name comes back in
 * onActivityResult under request code 1.
 */
public void onSaveButtonClick(View view) {
	mMain.SendCommand(4);
	if (mMain.mOutputFolder!=null) {
		Intent intent = new Intent(mMain,SaveResult.class);
		intent.putExtra(EXTRA_MESSAGE, mMain.mProtocolName);
		if (mMain.disp_size<mMain.disp_thresh) {
			intent.putExtra(DISP_SMALL, "1");
		}
		else {
			intent.putExtra(DISP_SMALL, "0");
		}
		startActivityForResult(intent,1);		
	}
	else
		MainActivity.showToast(getApplicationContext(),"Output folder can not be created");

	
}

/**
 * Only request 1 with RESULT_OK and a non-empty name is acted on. The file is
 * Documents/OutputLogs/<name>.csv, and it leads to message 2 if it already exists, otherwise
 * message 3.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Check which request we're responding to
    if (requestCode == 1) {
        // Make sure the request was successful
        if (resultCode == RESULT_OK) {
            String fname=data.getStringExtra("fname");
            if (!fname.equals("")) {	
            	File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            	outputFile = new File(sdDir +File.separator +"OutputLogs", fname+".csv");
        		if (outputFile.exists()) {
        			Message msg = mHandler.obtainMessage();
        			msg.what=2;
        			mHandler.sendMessage(msg);
        		}
        		else {
        			Message msg = mHandler.obtainMessage();
        			msg.what=3;
        			mHandler.sendMessage(msg);        		
        		}
        	}
       }
    }
}

/**
 * Writes the file name, a column header and the records in order. On a write error it tells the
 * user and returns false.
 */
public boolean SaveLog() {
	// The whole file is built as one string in memory. The try-with-resources block closes the
	// stream whether the write succeeds or fails.
	String new_line = outputFile.getName()+"\n";
	new_line += "Time(s),Temperature(deg C)\n";
	int i;
	for(i=0;i<MainActivity.logArray.size();i++){
		new_line=new_line+MainActivity.logArray.get(i).GetRecord();
	}
	try (FileOutputStream fOut = new FileOutputStream(outputFile)) {
		fOut.write(new_line.getBytes());
	    fOut.flush();
	} catch (IOException e) {
		e.printStackTrace();
		MainActivity.showToast(getApplicationContext(),"Log can not be saved");
		return false;
	}
	return true;
}

/**
 * Yes saves and returns to the run view. No only closes the dialog, so the save view stays for
 * another save or a discard.
 */
public void showDialog(String msgString) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage("Do you want to overwrite "+msgString+" ?");
    builder.setTitle("Overwrite");

    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	// as for a new file; a failed write keeps the save view for another try, and the
        	// dialog closes by itself
        	mMain.ResetList();
        	if (!SaveLog())
        		return;
        	ResetView();
        	updateParams();
        	btnBig.setVisibility(View.VISIBLE);
    		btnStart.setVisibility(View.INVISIBLE);
    		btnStop.setVisibility(View.INVISIBLE);
            dialog.dismiss();
        }
    });

    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	dialog.dismiss();
        }
    });

    builder.show();
}

/**
 * mSkipLine keeps the first point of the next run from being joined to the pen's reset position.
 */
public void ResetView() {
	ClearScr();
	setRunView();
	mSkipLine=true;
}

/**
 * Needs the canvas made by UpdateBitmap. The label size is 16, or 8 on small displays, times
 * round(xdpi/160), so xdpi 320 on a large display gives 32.
 */
public void ClearScr() {
	canvas.drawColor(Color.WHITE);
	Paint p=new Paint();
	p.setColor(Color.GRAY);
	p.setStrokeWidth(1);
	//frame
	canvas.drawLine(0,0, dw,0, p);
	canvas.drawLine(0,0, 0,dh, p);
	canvas.drawLine(dw,dh, 0,dh, p);
	canvas.drawLine(dw,dh, dw, 0, p);
	
	int text_sz=16;
	if (mMain.disp_size<mMain.disp_thresh) {
		text_sz=8;
	}
	text_sz*=(int)Math.round(mMain.disp_xdpi/160.0);
	p.setTextSize(text_sz);
	float last_pos=0;
	// Width of a widest-case label. Once a label is drawn, the next one must start beyond
	// pos+text_w.
	float text_w=p.measureText(" 99:99");
	float text_pos=0;
	
	float tick_step=30;
	boolean toggle=true;
	// Tick candidates fall every 30 s, but only once at least 40 px have built up since the last
	// one. At scale 1, 30 s is only 30 px, so the first candidate is 60 s. At scale 2, every 30 s
	// qualifies.
	for (float i=tick_step;i<mTotalTime;i+=tick_step) {
		text_pos+=tick_step*scale;
		float pos=i*scale;
		if (text_pos>=40) {
			String text=String.format("%d:%02d", (int)i/60, (int)i%60);
			float text_w_c=0;
			
			//label density depends on the scale and the screen density
			if (mMain.disp_xdpi>200) {
				if (scale>2.2) {
					toggle=true;
					text_w_c=p.measureText(text); 
				}
				else if (scale<0.4) {
					if ((i%60)==0)
						text_w_c=p.measureText(text); 
				}
				else if ((scale<1.4)&&(scale>0.8)) {
					if ((i%60)==0) { 
						text_w_c=p.measureText(text); 
						toggle=true;
					}
				}
				else {
					if ((i%60)==0)
						text_w_c=p.measureText(text); 
				}
			}
			else {
				if (scale>1.8) {
					toggle=true;
					text_w_c=p.measureText(text); 
				}
				else if (scale<0.6) {
					if ((i%60)==0) {
						text_w_c=p.measureText(text); 
						toggle=true;
					}
				}
				else if (scale<1.2) {
					if ((i%60)==0)
						text_w_c=p.measureText(text); 
				}
				else {
					if ((i%60)==0) {
						text_w_c=p.measureText(text); 
						toggle=true;
					}
				}
			}
			
			// A line whose position is still under the previous label is skipped, so labels never
			// overlap.
			if ((text_w_c>0)&&(pos>last_pos)) {
				if (toggle)
					canvas.drawText(text, pos+2,dh-2,p);
				toggle=!toggle;
				canvas.drawLine(pos, dh, pos,0,p);
				last_pos=pos+text_w;
			}
			text_pos=0;
			
		}
	}
	
	//horizontal mark lines					
	if (mTotalTime>0) {
		// The vertical axis spans 0 to 120 °C, the same mapping DrawLine uses. Lines are drawn
		// every 10 °C from 10 up to 110 °C.
		float step=dh*10/120;
		float d_h=step;					
		while (d_h<dh){
			canvas.drawLine(dw,d_h,0,d_h,p);
			d_h+=step;
		}
	}
	graphImage.invalidate();
	// The pen goes back to the bottom-left, and last_time=-1 makes the next DrawLine treat the gap
	// as 1 s.
	last_time=-1;
	lastx=2;
	lasty=dh;
	mTimeBar.setProgress(0);
}


/**
 * Always shows the current temperature. Only when not stopped does it copy the run time, advance
 * the bar and plot a point.
 */
public void refreshContent() {
	if (mMain!=null) {
		tv_cr_tmpr.setText(Integer.toString(mMain.mCurrTempr)+"\u2103");
		if (!mMain.mStopped) {			
			mRunTime=mMain.mRunTime;
			mTimeBar.setProgress(mRunTime);
			DrawLine(mRunTime, mMain.mCurrTempr);		
		}  
		tv_run_time.setText(FormatMinutes(mRunTime));
	}
}

/**
 * Maps time to x=time*dw/mTotalTime and temperature to y=dh-tempr*dh/120. With dw=1800, a total of
 * 900 s, time 300 and 60 °C at dh=400, the point is (600, 200). A segment is drawn only when the
 * point is under 5 s after the previous one, so longer gaps leave a break.
 */
public void DrawLine(int time, int tempr){
	float ftime=time;
	float x=ftime*dw/mTotalTime;
	float y=dh-tempr*dh/120;
	
	int d_t=0;
	if (last_time!=-1) 
		d_t=time-last_time;
	else
		d_t=1;
	
	if (!mSkipLine) 	{
		if (d_t<5) {
			canvas.drawLine(lastx,lasty,x,y, paint) ;					
			graphImage.invalidate();
		}
	}
	else
		mSkipLine=false;
	lastx=x;
	lasty=y;
	last_time=time;
	// A jump of more than 10 s past the right edge centres the new point. A point within 50 px of
	// the right edge scrolls half a screen: sw=1000, scroll 0 and x=970 scroll to 500.
	float curx=scrolv.getScrollX();
	if ((lastx>(curx+sw))&&(d_t>10)){
		//non standard scrolling
		scrolv.scrollTo((int)(lastx-sw/2), 0);
	}
	if (Math.abs(lastx-(curx+sw))<50){
		//standard scrolling
		scrolv.scrollTo((int)(curx+sw/2), 0);
	}
}

/**
 * Replays the shared log onto the current canvas. Setting mSkipLine makes the first record only
 * place the pen.
 */
public void DrawLog(){
	if (!(MainActivity.logArray.size()==0)) {
		lastx=3;
		lasty=dh;
		mSkipLine=true;
		for(int i=0;i<MainActivity.logArray.size();i++){ 
			MainActivity.logRecord rec= MainActivity.logArray.get(i);
			DrawLine(rec.time, rec.tempr);
		}
	}
}

/**
 * Shows the lid panel or the protocol-index panel, and the state text for codes 0 to 3. When a run
 * has just stopped, it silences the sound, hides the LEDs and opens the save view if the log has
 * entries.
 */
public void refreshState() {
	if (mMain!=null) {
		if (mMain.mLidInd==0) {
			lt_prot.bringToFront();
			lt_lid.setVisibility(View.INVISIBLE);	
			if (mMain.mProtList.size()>1) {
				lt_prot.setVisibility(View.VISIBLE);
			}
		}
		else {
			lt_lid.bringToFront();
			lt_lid.setVisibility(View.VISIBLE);
			lt_prot.setVisibility(View.INVISIBLE);
		}
		if (mMain.mCurState==0) {
			tv_stat.setText("Idle");
			mJustPaused=false;
			if (mMain.mJustStopped) {
				mMain.mJustStopped=false;
				playStop();
				HideLed();
				if (!(MainActivity.logArray.size()==0)) setSaveView();
			}
		}
		else if (mMain.mCurState==1) {
			tv_stat.setText("Running");
			mJustPaused=false;
			// The rest of this branch fires once, guarded by mRestart, in the last 2 s of a
			// chained protocol's final step when mCurrProt>0. That step is extension, or final
			// extension when that has a time, and the check waits for the last cycle. Firmware
			// above 400 gets command 2, older firmware command 0.
			CheckLog();
			if (mMain.Mode==1) {
				if (mMain.CycleTimeArr[4]==0){
					if ((mMain.mCurStage==3)&&(mMain.mRemTime<=2)&&(mMain.mCurrProt>0)&&(!mMain.mRestart)&&(mMain.CyclesNum==mMain.mCurrCycle)){
						if (mMain.FWrev>400)
							mMain.SendCommand(2);
						else
							mMain.SendCommand(0);
						mMain.mRestart=true;
						mMain.mReload=false;
					}
				}
				else {
					if ((mMain.mCurStage==4)&&(mMain.mRemTime<=2)&&(mMain.mCurrProt>0)&&(!mMain.mRestart)&&(mMain.CyclesNum==mMain.mCurrCycle)){
						if (mMain.FWrev>400)
							mMain.SendCommand(2);
						else
							mMain.SendCommand(0);
						mMain.mRestart=true;
						mMain.mReload=false;
					}
				}
			}
			else {
				if ((mMain.mCurStage==0)&&(mMain.mRemTime<=2)&&(mMain.mCurrProt>0)&&(!mMain.mRestart)){
					if (mMain.FWrev>400)
						mMain.SendCommand(2);
					else
						mMain.SendCommand(0);
					mMain.mRestart=true;
					mMain.mReload=false;
				}					
			}
		} 
		else if (mMain.mCurState==2){
			tv_stat.setText("Pause pending");
			if (!mJustPaused) {
				mJustPaused=true;
				if ((!mMain.mRestart)&&(!mMain.mReload))
					MainActivity.showToast(this.getApplicationContext(),"Protocol will pause at the end of the extension step");
			}
			CheckLog();
		} 
		else if (mMain.mCurState==3){
			tv_stat.setText("Paused");
			CheckLog();
		 }
		else tv_stat.setText("Unknown"); 
		tv_heart.setText(Integer.toString(mMain.mRunTime));
		tv_cur_cycle.setText(Integer.toString(mMain.mCurrCycle)+"/"+Integer.toString(mMain.CyclesNum));
		// Stopped, or a stage outside 0 to 5, shows "undefined". Otherwise only the current
		// stage's LED is lit.
		if ((mMain.mStopped)||(mMain.mCurStage<0)||(mMain.mCurStage>5)) 
			tv_stage.setText("undefined");
		else {
			HideLed();
			tv_stage.setText(stage_arr[mMain.Mode][mMain.mCurStage]);
			if (mMain.Mode==1) {
				led_arr[mMain.mCurStage].setVisibility(View.VISIBLE);
				// With no dwell left at the closing stage, stage 5 in Mode 1 or stage 1 in Mode 0,
				// the end sound starts. playEnd's null check keeps repeats from restarting it.
				if ((mMain.mCurStage==5)&&(mMain.mDwell==0))
					playEnd();
			}
			else {
				if (mMain.mCurStage==0) {
					led_arr[1].setVisibility(View.VISIBLE);
				}
				else {
					led_arr[5].setVisibility(View.VISIBLE);
				}
				if ((mMain.mCurStage==1) && (mMain.mDwell==0)) 
					playEnd();
			}
			
		}
		// A remaining time of -1 means an open-ended hold.
		if (mMain.mRemTime==-1)
			tv_rm_time.setText("forever");
		else
			tv_rm_time.setText("("+FormatMinutes(mMain.mRemTime)+")");
	}

}

/**
 * Acts once per run, consuming mFirstRun. It clears the graph and replays whatever the log already
 * holds, and mSkipLine then stops the next live point from joining the replayed trace.
 */
public void CheckLog(){
	if (mMain.mFirstRun) {
		mMain.mFirstRun=false;
		mStopClick=false;
		if (bitmap!=null) ClearScr();
		DrawLog();
		mSkipLine=true;
	}
}

/**
 * 125 gives "2:05 min". A negative value keeps its sign in the remainder, so -30 gives "0:-30
 * min".
 */
public String FormatMinutes (int time){
	int mins=time/60;
	int rem_sec=time%60;
	return String.format("%d:%02d min", mins, rem_sec); 
}

/**
 * The total and bitmap are recomputed only when the list is empty or the current index is its last
 * one. Otherwise the previous total and graph are kept.
 */
public void updateParams(){
	tv_prot_name.setText(mMain.mProtocolName);
	if ((mMain.mProtList.size()>0) && (mMain.mCurrProt != mMain.mProtList.size()-1)) {
		//no counting
	}
	else {
		countTotalTime();
	}
	mTimeBar.setMax(mTotalTime);
	tv_TotalTm.setText(FormatMinutes(mTotalTime-60));
	if ((mMain.mProtList.size()>0) && (mMain.mCurrProt != mMain.mProtList.size()-1)) {
		//no redraw
	}
	else {
		UpdateBitmap();
	}
	if (mMain.Mode==0)	{
		tv_enzim_name.setText(mMain.mEnzim);
		tv_enzim_name.setVisibility(View.VISIBLE);
		tv_ct_hold.setVisibility(View.VISIBLE);
		tv_ct_tmpr.setVisibility(View.VISIBLE);
		tv_ct_time.setVisibility(View.VISIBLE);				
		tv_cur_cycle.setVisibility(View.INVISIBLE);
		tv_tl_cycle.setVisibility(View.INVISIBLE);
		tv_cycle_num.setVisibility(View.INVISIBLE);
		int i;
		for (i=0; i<6; i++) {
			tv_time_arr[i].setVisibility(View.INVISIBLE);
			tv_tmpr_arr[i].setVisibility(View.INVISIBLE);
		}
		iv_over.setImageResource(R.drawable.w4picture);
		led_arr[1].setImageResource(R.drawable.ledred);
		led_arr[5].setImageResource(R.drawable.ledblue);
		HideLed();
		tv_ct_time.setText(FormatMinutes(mMain.CycleTimeArr[0]));
		tv_ct_tmpr.setText(Integer.toString(mMain.CycleTemprArr[0])+"\u2103");
		tv_ct_hold.setText(Integer.toString(mMain.CycleTemprArr[1])+"\u2103");
		
		if (mMain.mProtList.size()<=1) {
			lt_prot.setVisibility(View.INVISIBLE);
		}
		else {
			// The index is shown as size minus mCurrProt, so 3 protocols with mCurrProt 2 show
			// "1/3".
			tv_pind.setText(Integer.toString(mMain.mProtList.size()-mMain.mCurrProt)+"/"+Integer.toString(mMain.mProtList.size())); 
		}
		btnBig.setClickable(true);
		btnBig.setBackgroundResource(R.drawable.play);
	}
	else {
		tv_ct_hold.setVisibility(View.INVISIBLE);
		tv_ct_tmpr.setVisibility(View.INVISIBLE);
		tv_ct_time.setVisibility(View.INVISIBLE);
		tv_enzim_name.setVisibility(View.INVISIBLE);
		tv_cur_cycle.setVisibility(View.VISIBLE);
		tv_tl_cycle.setVisibility(View.VISIBLE);
		tv_cycle_num.setVisibility(View.VISIBLE);
		iv_over.setImageResource(R.drawable.w11picture1);
		led_arr[0].setImageResource(R.drawable.ledred);
		led_arr[1].setImageResource(R.drawable.ledred);
		led_arr[2].setImageResource(R.drawable.ledyellow);
		led_arr[3].setImageResource(R.drawable.ledorange);
		led_arr[4].setImageResource(R.drawable.ledorange);
		led_arr[5].setImageResource(R.drawable.ledblue);
		HideLed();
		int i;
		for (i=1; i<4; i++) {
			tv_time_arr[i].setVisibility(View.VISIBLE);
			tv_tmpr_arr[i].setVisibility(View.VISIBLE);
		}
		
		// Slots 0 and 4 show only with a non-zero time.
		int ii=View.VISIBLE;
		if (mMain.CycleTimeArr[0]==0) {
			ii=View.INVISIBLE;
		}
		tv_time_arr[0].setVisibility(ii);
		tv_tmpr_arr[0].setVisibility(ii);
		
		ii=View.VISIBLE;
		if (mMain.CycleTimeArr[4]==0) {
			ii=View.INVISIBLE;
		}
		tv_time_arr[4].setVisibility(ii);
		tv_tmpr_arr[4].setVisibility(ii);
		
		if (mMain.mProtList.size()<=1) {
			lt_prot.setVisibility(View.INVISIBLE);
		}
		else {
			tv_pind.setText(Integer.toString(mMain.mProtList.size()-mMain.mCurrProt)+"/"+Integer.toString(mMain.mProtList.size())); 
		}
		tv_cycle_num.setText(Integer.toString(mMain.CyclesNum));
		for (i=0; i<6; i++) {
			tv_time_arr[i].setText(Integer.toString(mMain.CycleTimeArr[i])+" (s)");
		}
		for (i=0; i<6; i++) {
			tv_tmpr_arr[i].setText(Integer.toString(mMain.CycleTemprArr[i])+" (\u2103)");
		}
	}
}

/**
 * Running checks Start, and only a single cycling protocol gets a live pause. Pending or paused
 * shows play enabled. When idle, the save view greys both buttons; otherwise the big button
 * returns. A cycling protocol with zero cycles overrides all of this and disables every button.
 */
public void UpdateButtons() {
	if (mMain.mCurState>0) {
		if (mMain.mCurState==1) {
			btnStart.setChecked(true);
			if ((mMain.Mode==1)&&(mMain.mProtList.size()<2)) {
					btnStart.setBackgroundResource(R.drawable.pause);
					btnStart.setEnabled(true);
			}
			else {
				btnStart.setBackgroundResource(R.drawable.play_grey);
				btnStart.setEnabled(false);
			}
		}
		else {
			btnStart.setChecked(false);
			btnStart.setBackgroundResource(R.drawable.play);
			btnStart.setEnabled(true);
		}
		btnStop.setEnabled(true);
		btnStop.setBackgroundResource(R.drawable.stop);
		btnBig.setVisibility(View.INVISIBLE);
		btnStop.setVisibility(View.VISIBLE);
		btnStart.setVisibility(View.VISIBLE);
	}
	else {
		btnStart.setChecked(false);
		if (lt_run.getVisibility()==View.INVISIBLE) {
			btnStart.setBackgroundResource(R.drawable.play_grey);
			btnStart.setEnabled(false);
			btnStop.setBackgroundResource(R.drawable.stop_grey);
			btnStop.setEnabled(false);	
		}
		else {
			btnStart.setBackgroundResource(R.drawable.play);
			btnStart.setEnabled(true);
			btnStart.setVisibility(View.INVISIBLE);
			btnStop.setBackgroundResource(R.drawable.stop);
			btnStop.setEnabled(true);
			btnStop.setVisibility(View.INVISIBLE);
			btnBig.setClickable(true);
			btnBig.setBackgroundResource(R.drawable.play);
			btnBig.setVisibility(View.VISIBLE);		
		}
	}
	if ((mMain.Mode==1)&&(mMain.CyclesNum==0)) {
		btnStart.setEnabled(false);
		btnStop.setEnabled(false);
		btnStart.setBackgroundResource(R.drawable.play_grey);
		btnStop.setBackgroundResource(R.drawable.stop_grey);
		btnBig.setClickable(false);
		btnBig.setBackgroundResource(R.drawable.play_grey);
		btnBig.setVisibility(View.VISIBLE);
	}
}

public void HideLed() {
	int i;
	for (i=0;i<6;i++) {
		led_arr[i].setVisibility(View.INVISIBLE);
	} 
}

/**
 * Estimates seconds from the protocol times plus ramps, each ramp costing its temperature
 * difference divided by 3.9, plus fixed extras of about 4.4 s. For one CT step (600 s, 37 to 4
 * °C), the total is 600+33/3.9≈608.5, then the 60 s tail gives 668. Cycling adds nothing unless
 * temperature slot 1 or time slot 2 or 3 is non-zero.
 */
public void countTotalTime() {
	if (mMain == null) {
		return;
	}
	float total_time=0;
	if (mMain.Mode==0)	{
		//coutning of CT
		int[] cycle_temp={37,
				4,
				4,
				4,
				4,
				4};
			int[] cycle_time={600,
					-1,
					-1,
					-1,
					-1,
					-1};
			int prev_t=mMain.mCurrTempr;
			int i=mMain.mProtList.size()-1;
			if (i<0)
				i=0;
			for (;i>=0;i--) {
				getProtTime(cycle_time, cycle_temp, i);
				float full_time=cycle_time[0];				
				// Step 0 adds the ramp to its hold temperature. Every other step instead adds the
				// ramp from the previous step's target, or from the current temperature for the
				// first one walked.
				if (i==0) {
					full_time+=(float)((Math.abs(cycle_temp[0]-cycle_temp[1])/3.9));
				}
				else {						
					full_time+=(float)(Math.abs(prev_t-cycle_temp[0])/3.9)+4.4f;
				}
				total_time+=full_time;	
				prev_t=cycle_temp[0];
			}
			total_time+=60;
			
		}
		else {
			//cycling
			float full_time=0;
			
			int[] cycle_temp={90,
					90,
					50,
					70,
					70,
					4};
			int[] cycle_time={5,
					5,
					5,
					5,
					5,
					-1};
			int prev_t=mMain.mCurrTempr;
			int i=mMain.mProtList.size()-1;
			if (i<0)
				i=0;
			if (mMain.CycleTemprArr[1]!=0 ||
					mMain.CycleTimeArr[2]!=0 || 
						mMain.CycleTimeArr[3]!=0) {
				for (;i>=0;i--) {
					int cyclesNum=getProtTime(cycle_time, cycle_temp, i);
					full_time=0;
					//1cycle
					full_time+=cycle_time[1]+cycle_time[2]+cycle_time[3];
					full_time+=(float)(Math.abs(cycle_temp[1]-cycle_temp[2])/3.9+4.45f);
					full_time+=(float)(Math.abs(cycle_temp[3]-cycle_temp[2])/3.9+4.2f);
					total_time+=full_time*cyclesNum;
					//other cycles
					total_time+=(Math.abs(cycle_temp[3]-cycle_temp[1])/3.9f+4.4f)*(cyclesNum-1);
					//denature, extend
					total_time+=cycle_time[0]+cycle_time[4];	
					// A final-stage time from 0 to 29 s is counted as is. Other values count 60 s
					// for a single or last-walked protocol, or 1 s for a chained one.
					if ((cycle_time[5]<30)&&(cycle_time[5]>=0)) {
						total_time+=cycle_time[5];
					}
					else {
						if ((mMain.mProtList.size()==0)||(i==0))
							total_time+=60;
						else
							total_time+=1;
					}
					//ramp1
					if ((cycle_temp[1]!=cycle_temp[0])&&(cycle_time[0]>0))
						total_time+=(float)((Math.abs(cycle_temp[1]-cycle_temp[0])/3.9)+4.4);							
					//ramp2
					if ((cycle_temp[3]!=cycle_temp[4])&&(cycle_time[4]>0))
						total_time+=(float)(Math.abs(cycle_temp[3]-cycle_temp[4])/3.9);
					//remain1
					if (cycle_time[0]>0)
						total_time+=(float)(Math.abs(prev_t-cycle_temp[0])/3.9)+4.4f;
					else
						total_time+=(float)(Math.abs(prev_t-cycle_temp[1])/3.9)+4.4f;
					//remain2
					if (i==0){
						// Only the last protocol walked adds the ramp down to its final
						// temperature. The others pass their last used temperature on to the next
						// protocol as prev_t.
						if (cycle_time[4]>0)
							total_time+=(float)((Math.abs(cycle_temp[5]-cycle_temp[4])/3.9));
						else
							total_time+=(float)((Math.abs(cycle_temp[5]-cycle_temp[3])/3.9));					
					}
					else 
						if (cycle_time[4]>0)
							prev_t=cycle_temp[4];
						else
							prev_t=cycle_temp[3];				
				}
		}
    }
    // The fractional seconds are truncated.
    mTotalTime=(int)total_time;			
}

/**
 * The array parameters are the caller's local arrays, not mMain's fields of the same names. With
 * an empty list, prot is ignored and mMain's current arrays and cycle count are copied. Otherwise
 * item 1 picks the format: 0 fills only the first two temperature/time pairs from items 3 to 6 and
 * returns 0 cycles. Any other value reads the cycle count from item 2 and six pairs from items 3
 * to 14.
 */
public int getProtTime(int[] CycleTimeArr, int[] CycleTemprArr, int prot) {
	int cyclesNum=0;
	if (mMain.mProtList.size()>0) {
		String P_Data=mMain.mProtList.get(prot);
		String[] items=P_Data.split(",");
		//CT
		if (Integer.parseInt(items[1])==0) {
			CycleTemprArr[0]=Integer.parseInt(items[3]);
			CycleTimeArr[0]=Integer.parseInt(items[4]);
			CycleTemprArr[1]=Integer.parseInt(items[5]);
			CycleTimeArr[1]=Integer.parseInt(items[6]);
			cyclesNum=0;
		}
		else {
			cyclesNum=Integer.parseInt(items[2]);
			int j;
			for (j=0;j<6;j++) {
				CycleTemprArr[j]=Integer.parseInt(items[3+j*2]);
				CycleTimeArr[j]=Integer.parseInt(items[3+j*2+1]);
			}
		}												
	}
	else {
		int j;
		for (j=0;j<6;j++) {
			CycleTimeArr[j]=mMain.CycleTimeArr[j];
			CycleTemprArr[j]=mMain.CycleTemprArr[j];
		}	
		cyclesNum=mMain.CyclesNum;
	}
	return cyclesNum;
}
	
}
