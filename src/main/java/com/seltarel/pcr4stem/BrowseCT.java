/*
 * Lists the constant-temperature protocol files kept in the app's internal
 * Protocols/ConstTprotocols folder and lets the user delete one, open one for editing, or load one
 * or a chain of several, returning a result code to the caller. onCreate reads every file into
 * ctRecord rows held in the static ctArray, which backs CTArrayAdapter. A row click stores its
 * position in mSelected, and the button handlers act on it. After the user confirms linking in
 * showDialog, the ADD button collects positions into mProtList and sums their nTime. SaveLastFile
 * then writes one line per chosen protocol to the last_protocol file.
 */
package com.seltarel.pcr4stem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BrowseCT extends Activity {
	/**
	 * Static, so the rows are shared by every instance of the screen; onCreate clears and refills
	 * it, and adapter positions index straight into it.
	 */
	private static final List<ctRecord> ctArray = new ArrayList<>();

	public String conn;
	public String dsize;

	ListView ctListV;
	@SuppressWarnings("FieldCanBeLocal")
	private Button bt_ct_ld, bt_ct_add, bt_ct_del, bt_ct_edit;

	ArrayAdapter<ctRecord> Padapter;
	String mProtocolFolder;

	private boolean link_started = false;
	/**
	 * mSelected is -1 when no row is chosen; mLinkTime is the summed nTime of the linked
	 * protocols.
	 */
	int mLinkTime=0, mSelected=-1;
	/**
	 * Positions of the linked protocols in the order they were added; that order sets both the
	 * numbers shown in the rows and the order of the lines SaveLastFile writes.
	 */
	public List<Integer> mProtList = new ArrayList<Integer>();


	/**
	 * The row layout chosen to match the screen layout, read by CTArrayAdapter when it inflates
	 * rows.
	 */
	public int lay;




	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		conn = intent.getStringExtra("com.seltarel.pcr4stem.CONNECTED");
		dsize = intent.getStringExtra("com.seltarel.pcr4stem.DISP_SMALL");

		if ( (dsize.equals("1"))) {
			setContentView(R.layout.browse_ct_ph);
			lay = R.layout.ct_item_ph;
		}
		else {
			setContentView(R.layout.browse_ct);
			lay = R.layout.ct_item;
		}



//Make it popup window
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		if (dsize.equals("1"))
			getWindow().setLayout((int) (width * 0.95), (int) (height * 0.9));
		else
			getWindow().setLayout((int) (width * 0.95), (int) (height * 0.7));

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setFinishOnTouchOutside(false);

		ctListV = (ListView) findViewById(R.id.lst_ct);


		ctListV.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A click on a checked row clears the choice, so clicking the same row twice
                // deselects it.
                if (!ctListV.isItemChecked(position))
                { // Case item unselected
					view.setSelected(false);
					ctListV.clearChoices();
					mSelected=-1;
                }
                else
                  {
					view.setSelected(true);
					ctListV.clearChoices();
					ctListV.setSelection(position);
					ctListV.setItemChecked(position, true);

					mSelected=position;
                // In link mode the ADD button becomes DEL when the chosen row is already in the
                // chain, since onAddButtonClick removes it in that case.
                if(link_started) {
 					if (mProtList.contains(mSelected))
		   				bt_ct_add.setText("DEL");
   		 			else
						bt_ct_add.setText("ADD");
   		 		}
                  }
						Padapter.notifyDataSetChanged();


			}
		});


		 Padapter = new CTArrayAdapter(this);


		Padapter.setNotifyOnChange(true);
		ctListV.setAdapter(Padapter);

		mProtocolFolder = getApplicationContext().getFilesDir().getAbsolutePath() +
				File.separator + "Protocols" + File.separator + "ConstTprotocols";
		// Each file gives one row; the folder listing order becomes the row order.
		File Pfiles[] = new File (mProtocolFolder).listFiles();

		ctArray.clear();
		for (File fl : Pfiles )
		{
			// last_protocol is the output of SaveLastFile, not a protocol, so it is not listed.
			if ( fl.getName().equals("last_protocol") ) continue;
			ctArray.add ( new ctRecord (fl) );
		}

		bt_ct_ld =  (Button) findViewById(R.id.bt_ct_ld);
		bt_ct_add =  (Button) findViewById(R.id.bt_ct_add);
		bt_ct_del =  (Button) findViewById(R.id.bt_ct_del);
		bt_ct_edit =  (Button) findViewById(R.id.bt_ct_edit);

		// Load and Add stay disabled unless the caller passed "1" for CONNECTED.
		if ( conn.equals("1") ) {
			bt_ct_ld.setEnabled(true);
			bt_ct_add.setEnabled(true);
		} else {
			bt_ct_ld.setEnabled(false);
			bt_ct_add.setEnabled(false);
		}

	}

// Button "Add" clicked
	public void onAddButtonClick (View view)
	{
		if (link_started==false) // Case separate protocol runs
		{
			showDialog(); return;
		}

  		// In link mode ADD toggles the chosen row in or out of the chain.
  		if (mSelected>=0) // Case linked protocols started
   		{
  			// indexOf is needed because remove with an int argument removes by index, and
  			// mSelected is a row position, not an index into mProtList.
  			if (mProtList.contains(mSelected)) // Case unselect protocol
  			{   mProtList.remove(mProtList.indexOf(mSelected));
				Padapter.getItem(mSelected).lnum="  ";
				// The remaining chain members are renumbered 1..n in list order, so removing the
				// second of three turns the third into "2".
				int lnum=0;
				for ( Integer ctl : mProtList)
				{
					Padapter.getItem(ctl).lnum=Integer.toString(++lnum);
				}
				mLinkTime -=Padapter.getItem(mSelected).nTime;
  			}
  			else // Case select protocol
  			{
  				mProtList.add(mSelected);
  				Padapter.getItem(mSelected).lnum=Integer.toString(mProtList.size());
   				mLinkTime +=Padapter.getItem(mSelected).nTime;
  			}
 			
 			// Shows seconds as minutes and seconds; for example, 619 becomes "10:19" above "min".
 			bt_ct_edit.setText( String.format ( "%d:%02d\nmin", (mLinkTime/60), (mLinkTime%60)) );

			// Clears the choice so the next ADD needs a fresh pick.
			ctListV.clearChoices(); mSelected=-1; 
			Padapter.notifyDataSetChanged();
   		}
  		else showToast(getBaseContext(), "Select protocol to add");


	}





// Dialog for calling after click the link Protocols button
	public void showDialog( ) {

         //context from the place where the dialog to be shown is called
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setMessage("Do you want to run concatenated protocols?");
		alertDialogBuilder.setTitle("Linked Protocol");
		alertDialogBuilder.setPositiveButton("Yes",
				  			new DialogInterface.OnClickListener() {
				  				@Override
				 				public void onClick(DialogInterface dialog,int which) {
				  					// Link mode turns DEL into a label and EDIT into the running
				  					// total time, so both are disabled.
				  					link_started = true;
 				  					bt_ct_del.setEnabled(false);
 				  					bt_ct_edit.setEnabled(false);

					                final int color = getBaseContext().getResources().getColor(R.color.colorPrimary);

									bt_ct_add.setText("ADD");
									bt_ct_del.setTextColor(color);
									bt_ct_edit.setTextColor(color);
									bt_ct_del.setText("Link\nTime->");
									bt_ct_edit.setText("0:00\nmin");
									// A row chosen before confirming becomes the first member of
									// the chain.
									if (mSelected>=0)
									{
										mLinkTime = Padapter.getItem(mSelected).nTime;
	 									bt_ct_edit.setText( String.format ( "%d:%02d\nmin", (mLinkTime/60), (mLinkTime%60)) );
	 									mProtList.add(mSelected);
	 									Padapter.getItem(mSelected).lnum = Integer.toString(mProtList.size());
										ctListV.clearChoices();
										mSelected=-1; 
										Padapter.notifyDataSetChanged();
									}
									else showToast(getBaseContext(), "Select protocol to add");
				  					dialog.dismiss();
				  				}
		});

		alertDialogBuilder.setNegativeButton("No",
				  				new DialogInterface.OnClickListener() {
	  				  			  @Override
  				  				  public void onClick(DialogInterface dialog,int which) {
				  					dialog.dismiss();
				  				   }
		});

         alertDialogBuilder.show();
	  }




	//Button "Cancel" click handler
	public void onCancelButtonClick(View view) {
		Intent resIntent = new Intent();
		setResult(RESULT_CANCELED,resIntent);
		// Empties the rows shared with ctArray before closing.
		Padapter.clear();
		finish();
	}

	// Button "Delete" click handler
	public void onDeleteButtonClick(View view) {
		if (mSelected>=0)
	{
		ctListV.clearChoices();
		// Both files go: a copy with the same name in the public
		// Documents/Protocols/ConstTprotocols folder, and the internal file.
		String proto_file_name = Padapter.getItem(mSelected).fl.getName();
		File pcrt = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		File fl = new File (pcrt + File.separator + "Protocols"+File.separator+"ConstTprotocols" + File.separator+ proto_file_name);
		if (fl.exists() ) {   //Case copy in Documents exists
			fl.delete();
		}
		Padapter.getItem(mSelected).fl.delete();
		Padapter.remove(Padapter.getItem(mSelected));
		mSelected=-1;
 	}
		else showToast(getBaseContext(), "Select protocol to delete");

	}

	// Button "Load" click handler
	public void onLoadButtonClick(View view) {
		// Either a single chosen row or a non-empty chain is enough to load.
		if (mSelected>=0 || mProtList.size()>0)
		{
  		// Result 134 is set only when last_protocol was written; the screen closes either way.
  		if (mProtocolFolder != null && SaveLastFile("last_protocol") )
	  		setResult(134,new Intent());
 		Padapter.clear();
		finish();
		}
		else showToast(getBaseContext(), "Select protocol to load");
	}

	// Button "Edit" click handler
	public void onEditButtonClick(View view) {
		if (mSelected>=0)
		{
		 		Intent resIntent = new Intent();
		 		// The returned name is relative to the Protocols folder.
		 		resIntent.putExtra("com.seltarel.pcr4stem.FILE_NAME", "ConstTprotocols"+File.separator + Padapter.getItem(mSelected).fl.getName());
		 		setResult(133,resIntent);
		 		Padapter.clear();
				finish();
		}
		else showToast(getBaseContext(), "Select protocol to edit");
	}


// showToast with large fonts
 public static void showToast(Context con, String message) {

	    int duration = Toast.LENGTH_LONG;
	    String os_version = Build.VERSION.RELEASE;
 		Toast toast = Toast.makeText(con, message, duration);

	    // The release string is compared as text, not as a number, so "6.0" passes because it
	    // sorts after "5.1".
	    if (os_version.compareTo("5.1") > 0) {
	        LinearLayout group = (LinearLayout) toast.getView();
	        TextView messageTextView = (TextView) group.getChildAt(0);
	        messageTextView.setTextSize(24);
	    }

	    toast.show();
	}


	public boolean SaveLastFile (String filename)
	{

		try

		{
			File ct = new File(getApplicationContext().getFilesDir().getAbsolutePath() +
 					File.separator + "Protocols" + File.separator +filename);
			//  internal storage 'app/files/Protocols/filename'

   			if (ct.exists()) ct.delete();
			FileOutputStream fos = new FileOutputStream(ct);

   			int counter=1;
			int selectedProto;
			// With no chain, the single chosen row is written as one line; otherwise every chain
			// member is written in order, first to last.
			if (mProtList.size() == 0) {
				selectedProto = mSelected;
			}
			else {
				selectedProto = mProtList.get(0);
				counter = mProtList.size();
 			}
			// Each line takes the form name,0,enzim,temp0,time0,temp1,-1; for example,
			// "A,0,E,65,600,30,-1".
			for (int i = 0; i < counter; ++i)
			{
 				// name,0,ENZIM,temprH,timeH,tempSusp,-1
				String msg = ctArray.get(selectedProto).name+",0,";
				msg += ctArray.get(selectedProto).enzim+",";
				msg += Integer.toString(ctArray.get(selectedProto).CycleTemprArr[0]) + ",";
				msg += Integer.toString(ctArray.get(selectedProto).CycleTimeArr[0]) + ",";
				msg += Integer.toString(ctArray.get(selectedProto).CycleTemprArr[1]) + ",-1\r\n";

				fos.write(msg.getBytes());
				// Moves to the next chain position for the following pass.
				if ((i+1) < counter) selectedProto = mProtList.get(i+1);
			}
			
			fos.flush();
			fos.close();



		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}


		/**
		 * Binds each ctRecord to one inflated row, reusing convertView when the list supplies one.
		 */
		private class CTArrayAdapter extends ArrayAdapter<ctRecord> {

			public CTArrayAdapter(Context context) {
			super (context, lay, ctArray);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ctRecord item = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(lay, null);
			}

			((TextView) convertView.findViewById(R.id.ct_name)).setText(item.name);
			((TextView) convertView.findViewById(R.id.ct_enzim)).setText(item.enzim);
			((TextView) convertView.findViewById(R.id.ct_prot)).setText(item.prot);
			((TextView) convertView.findViewById(R.id.ct_date)).setText(item.date);
			((TextView) convertView.findViewById(R.id.text_lnum)).setText(item.lnum);


			return convertView;
		}
	}



	/**
	 * One protocol parsed from the first line of its file, plus display strings and the lnum chain
	 * number.
	 */
	public static class ctRecord {
		public String name;
		public int Mode;
		public String enzim;
		public String prot;
		public int[]  CycleTemprArr = new int[2];
		public int[]  CycleTimeArr = new int[2];
		public String date;
 		/**
 		 * Two spaces means the row is not in the chain.
 		 */
 		public String lnum="  ";
 		public File fl;
  		public int nTime;

		//////////////////////////////////
 		public ctRecord (File fl) {
  			this.fl = fl;
 			// If the read fails, this default has Mode 5, so CtFromStr resets the record and the
 			// row shows "noname".
 			String s="noname,5,0,";
			try {

				BufferedReader fBr = new BufferedReader(new FileReader(fl.getAbsolutePath()));
 				s = fBr.readLine();

			fBr.close();
			} catch(IOException e){
				e.printStackTrace();
			}
			// An empty file makes readLine return null, and short or non-numeric lines throw while
			// parsing; all of these end in Reset.
			try {
				CtFromStr(s, fl.lastModified());
			} catch (RuntimeException e) { // an empty file, or fields missing or not numbers
				Reset();
			}
   			
 		}
 		//////////////////////////////////
		public ctRecord (String n, String en, String pr, String d) {
			fl=null;
			Reset();
			name = n;
			enzim =en;
			prot = pr;
			date = d;
		}
		public void CtFromStr(String s, long ldate)
		{

			// The line needs at least seven comma-separated fields; only fields 0 to 6 are read.
			String cellsStr[] = s.split(",");
			name = cellsStr[0];
			Mode = Integer.parseInt(cellsStr[1]);
			
			// Only Mode 0 is accepted here.
			if ( (Mode != 0) ) { // Case invalid file content
				Reset();
				return;
			}
			enzim = cellsStr[2];
			
			// i<<1 steps two fields per stage: i=0 reads fields 3 and 4, and i=1 reads fields 5
			// and 6.
			for (int i =0; i < 2; ++i) {
				CycleTemprArr[i] = Integer.parseInt ( cellsStr[3+(i<<1)] );
				// Temperatures must be 1 to 99.
				if (CycleTemprArr[i] <= 0 || CycleTemprArr[i] > 99) {   // CT validation
					Reset();
					return;
				}
				CycleTimeArr[i] = Integer.parseInt ( cellsStr[4+(i<<1)] );
				if (CycleTimeArr[i] < -1 || CycleTemprArr[i] > 999) {
 					Reset();
					return;
				}
 			}
			
			
			SetDate(ldate);
			FormatFields();

		}
		/**
		 * Uses the file's modification time; KK gives a 0–11 hour with an AM/PM marker.
		 */
		protected void SetDate(long ldate) {
			Date d = new Date(ldate);
			date = new SimpleDateFormat("dd/MM/yyyy  KK:mm a").format(d);
			nTime = countTotalTime();
 		}


		protected void FormatFields ( )
		{
			// Builds the row summary from the first temperature and time and the hold temperature.
			prot = String.format( "Incubate: %d\u00B0C, %d sec\nHold: %d\u00B0C",CycleTemprArr[0],CycleTimeArr[0],CycleTemprArr[1]);
 			}

		/**
		 * Zeros the temperatures and sets the times to -1, nTime to 0 and a placeholder date;
		 * name, enzim and prot are left as they are.
		 */
		protected void Reset ( )

		{
			for (int i=0; i<2; i++)
			{
			CycleTemprArr[i]=0;
				CycleTimeArr[i]=-1;
			}
			Mode=0;
			nTime=0;
 			date = "01/01/1970\n 0:00 AM";
		}




	/**
	 * Adds the first stage's time to the temperature differences from 25 to temp0 and from temp0
	 * to temp1, each divided by 3.9, then truncates the sum.
	 */
	public int countTotalTime ( )

	{
		// For temp0 65, time0 600 and temp1 30: 600 + 40/3.9 + 35/3.9 ≈ 619.2, which truncates to
		// 619.
		return (int)(float)((float)(CycleTimeArr[0]+ Math.abs(25-CycleTemprArr[0])/3.9) + Math.abs(CycleTemprArr[0]-CycleTemprArr[1])/3.9);
	}
	}




}
