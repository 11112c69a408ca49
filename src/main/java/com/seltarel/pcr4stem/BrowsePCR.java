/*
 * Shows PCR protocol files from the app's private Protocols/PCRprotocols folder in a window sized
 * to the screen, and lets the user load, edit or delete one, or link several into a sequence.
 * onCreate parses each file into a pcrRecord held in a static list, and the adapter renders each
 * record as a row. The checked row is tracked in mSelected. After the user confirms link mode,
 * chosen rows are gathered in mProtList and their times are summed. Loading writes the chosen
 * protocols to a last_protocol file and finishes with result 134; editing finishes with result 133
 * and the file name.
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

public class BrowsePCR extends Activity {

	/**
	 * Backs the adapter directly, so adapter clear/remove also change this list; it is refilled in
	 * every onCreate, and SaveLastFile indexes it by the same positions the adapter uses.
	 */
	private static final List<pcrRecord> pcrArray = new ArrayList<pcrRecord>();
	ArrayAdapter<pcrRecord> Padapter;
	/**
	 * Set only by the confirmation dialog's Yes button and never cleared, so link mode lasts for
	 * the rest of this activity instance.
	 */
	private boolean link_started = false;
	private Button bt_pcr_ld;
	private Button bt_pcr_add;
	private Button bt_pcr_del;
	private Button bt_pcr_edit;

	ListView pcrListV;
	/**
	 * Adapter position of the checked row, or -1 when nothing is checked.
	 */
	int mSelected = -1;
	/**
	 * Sum in seconds of nTime over the rows in mProtList, shown as m:ss on the edit button.
	 */
	int mLinkTime = 0;
	/**
	 * Adapter positions in the order they were linked; a row's index here plus one is its lnum
	 * label.
	 */
	public List<Integer> mProtList = new ArrayList<Integer>();

	String mProtocolFolder;
	/**
	 * Both flags come from the launching intent as strings and are compared with "1", so they must
	 * be present or onCreate throws.
	 */
	public String conn;
	public String dsize;
	public int lay;

	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		conn = intent.getStringExtra("com.seltarel.pcr4stem.CONNECTED");
		dsize = intent.getStringExtra("com.seltarel.pcr4stem.DISP_SMALL");

		// "1" picks the _ph layouts here and, below, a window 90% of screen height instead of 70%.
		if(dsize.equals("1")){
			setContentView(R.layout.browse_pcr_ph);
			lay = R.layout.pcr_item_ph;
		}
		else{
			setContentView(R.layout.browse_pcr);
			lay = R.layout.pcr_item;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		if(dsize.equals("1")){
			// For example, a 1080x1920 screen gives a 1026x1728 window.
			getWindow().setLayout((int) (width*0.95),(int) (height*0.9));
		}
		else{
			getWindow().setLayout((int) (width*0.95),(int) (height*0.7));
		}
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Touching outside does not close the window, so the user leaves only through the buttons.
		setFinishOnTouchOutside(false);

		pcrListV = (ListView)findViewById(R.id.lst_pcr);
		pcrListV.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// If the tapped row is not checked after the click, the selection is dropped;
				// otherwise the single check is reapplied and, in link mode, the add button shows
				// DEL or ADD depending on whether the row is already linked.
				if(!pcrListV.isItemChecked(position)){
					view.setSelected(false);
					pcrListV.clearChoices();
					mSelected = -1;
				}
				else {
					view.setSelected(true);
					pcrListV.clearChoices();
					pcrListV.setSelection(position);
					pcrListV.setItemChecked(position, true);
					mSelected = position;
					if(link_started){
						if(mProtList.contains(mSelected)){
							bt_pcr_add.setText("DEL");
						}
						else{
							bt_pcr_add.setText("ADD");
						}
					}
				}
				// Redraws the rows so the highlight and link numbers match the new state.
				Padapter.notifyDataSetChanged();
			}

		});

		Padapter = new pcrArrayAdapter(this);
		Padapter.setNotifyOnChange(true);
		pcrListV.setAdapter(Padapter);

		//Read PCR directory:
		mProtocolFolder = getApplicationContext().getFilesDir().getAbsolutePath() +
				File.separator + "Protocols" + File.separator + "PCRprotocols";

		final File fileArray[] = new File(mProtocolFolder).listFiles();

		pcrArray.clear();
		for (File aFileArray : fileArray) {
			// A file named last_protocol is not listed as a protocol.
			if(!aFileArray.getName().equals("last_protocol")) {
				pcrArray.add(new pcrRecord(aFileArray));
			}
		}

		bt_pcr_ld = findViewById(R.id.bt_pcr_ld);
		bt_pcr_add = findViewById(R.id.bt_pcr_add);
		bt_pcr_del = findViewById(R.id.bt_pcr_del);
		bt_pcr_edit = findViewById(R.id.bt_pcr_edit);


		// Load and Add need a connection flag of "1"; Delete and Edit stay enabled either way.
		if (conn.equals("1")) {
			bt_pcr_ld.setEnabled(true);
			bt_pcr_add.setEnabled(true);
		}
		else{
			bt_pcr_ld.setEnabled(false);
			bt_pcr_add.setEnabled(false);
		}


	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Outside link mode the first press asks for confirmation; inside it, each press adds or
	 * removes the checked row from the link.
	 */
	public void onAddButtonClick (View v)
	{
		if(!link_started) {
			showDialog();
		}
		else {
			if(mSelected>=0) {
				if (mProtList.contains(mSelected)) {
					// indexOf is needed because remove(int) on a List<Integer> removes by
					// position, not by value.
					mProtList.remove(mProtList.indexOf(mSelected));
					Padapter.getItem(mSelected).lnum = "  ";
					//update numbers
					for(int i=0;i<mProtList.size();i++){
						Padapter.getItem(mProtList.get(i)).lnum = Integer.toString(i+1);
					}
					mLinkTime -= Padapter.getItem(mSelected).nTime;
				} else {
					mProtList.add(mSelected);
					Padapter.getItem(mSelected).lnum = Integer.toString(mProtList.size());

					mLinkTime += Padapter.getItem(mSelected).nTime;
				}

				// For example, 185 seconds shows as "3:05" over "min".
				bt_pcr_edit.setText(String.format("%d:%02d\nmin", mLinkTime / 60,mLinkTime % 60));

				pcrListV.clearChoices();
				mSelected = -1;
				Padapter.notifyDataSetChanged();
			}
			else{
				showToast(getBaseContext(), "Select protocol to add");
			}
		}

	}

	/**
	 * Yes turns Delete and Edit into a disabled "Link Time" label and time display, and makes the
	 * checked row, if any, the first link entry.
	 */
	public void showDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage("Do you want to run concatenated PCR protocols?");
		alert.setTitle("Linked Protocol");

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				link_started = true;
				bt_pcr_del.setEnabled(false);
				bt_pcr_edit.setEnabled(false);
				bt_pcr_add.setText("ADD");
				int cl = getBaseContext().getResources().getColor(R.color.colorPrimary);
				bt_pcr_del.setTextColor(cl);
				bt_pcr_del.setText("Link\nTime->");
				bt_pcr_edit.setText("0:00\nmin");
				bt_pcr_edit.setTextColor(cl);

				if(mSelected>=0) {

					mLinkTime = Padapter.getItem(mSelected).nTime;
					bt_pcr_edit.setText(String.format("%d:%02d\nmin", mLinkTime / 60,mLinkTime % 60));

					mProtList.add(mSelected);
					Padapter.getItem(mSelected).lnum = Integer.toString(mProtList.size());

					pcrListV.clearChoices();
					mSelected = -1;
					Padapter.notifyDataSetChanged();
				}
				else{
					showToast(getBaseContext(),"Select protocol to add");
				}
				dialog.dismiss();
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert.show();
	}

	public void onCancelButtonClick(View v)
	{
		// Padapter.clear also empties the shared static pcrArray.
		setResult(RESULT_CANCELED,new Intent());
		Padapter.clear(); //clear programs list
		this.finish();
	}

	/**
	 * Deletes the protocol file, plus a same-named copy under the public
	 * Documents/Protocols/PCRprotocols folder if one exists, then drops the row.
	 */
	public void onDeleteButtonClick (View v)
	{
		if(mSelected>=0) {
			pcrListV.clearChoices();
			String fn = Padapter.getItem(mSelected).fl.getName();

			File storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			File exportFile = new File(storagePath + File.separator + "Protocols" + File.separator + "PCRprotocols", fn);
			if(exportFile.exists())
				exportFile.delete();

			Padapter.getItem(mSelected).fl.delete();
			Padapter.remove(Padapter.getItem(mSelected));

			mSelected = -1;
		}
		else{
			showToast(getBaseContext(), "Select protocol to delete");
		}
	}

	public void onLoadButtonClick (View v)
	{
		// Needs either a checked row or a non-empty link. If SaveLastFile fails, the activity
		// finishes without setting a result, so the caller gets RESULT_CANCELED.
		if(mSelected>=0 || mProtList.size()>0) {
			if(mProtocolFolder!=null){
				if(SaveLastFile("last_protocol")) {
					setResult(134, new Intent());
				}
			}
			Padapter.clear(); //clear programs list
			this.finish();
		}
		else{
			showToast(getBaseContext(), "Select protocol to load");
		}
	}

	public void onEditButtonClick (View v)
	{
		if(mSelected>=0) {
			Intent readIntent = new Intent();
			readIntent.putExtra("com.seltarel.pcr4stem.FILE_NAME", "PCRprotocols" + File.separator + Padapter.getItem(mSelected).fl.getName());
			setResult(133,readIntent);
			Padapter.clear(); //clear programs list
			this.finish();
		}
		else{
			showToast(getBaseContext(), "Select protocol to edit");
		}
	}

	public static void showToast(Context c,String value){
		Toast toast = Toast.makeText(c, value, Toast.LENGTH_LONG);
		// Compares the release as text, so "6.0" enlarges the message while "5.0" does not. The
		// toast view must be a LinearLayout whose first child is the message.
		if(Build.VERSION.RELEASE.compareTo("5.1")>0) {
			LinearLayout group = (LinearLayout) toast.getView();
			TextView messageTextView = (TextView) group.getChildAt(0);
			messageTextView.setTextSize(24);
		}

		toast.show();
	}

	/**
	 * Writes into Protocols/, one level above the listing folder. With an empty link, only the
	 * checked row is written; otherwise each linked row is written in link order. Returns false on
	 * any IOException.
	 */
	public boolean SaveLastFile(String fname) //write last_protocol: selected or linked protocols
	{
		try {
			String mProtocolFolder = getApplicationContext().getFilesDir().getAbsolutePath()
					+File.separator + "Protocols" + File.separator;
			File exportFile = new File(mProtocolFolder + fname);
			if(exportFile.exists())
				exportFile.delete();

			FileOutputStream fstream1 = new FileOutputStream(exportFile);

			int listNum = mProtList.size();
			int prIndex = 0;

			if(listNum==0){
				//only current protocol
				listNum = 1;
				prIndex = mSelected;
			}
			else{
				prIndex = mProtList.get(0);
			}

			//loop by protocols in list:
			for(int p=0;p<listNum;p++) {
				// Each line is name, mode 1, cycle count, then six temperature,time pairs, each
				// followed by a comma, ending in CRLF; for example "A,1,30,95,180,...,\r\n".
				String str1 = pcrArray.get(prIndex).name + ",1,"
						+ Integer.toString(pcrArray.get(prIndex).CyclesNum) + ",";
				for (int i = 0; i < 6; i++) {
					str1 += Integer.toString(pcrArray.get(prIndex).CycleTemprArr[i]) + ",";
					str1 += Integer.toString(pcrArray.get(prIndex).CycleTimeArr[i]) + ",";
				}
				str1 += "\r\n";
				fstream1.write(str1.getBytes());

				// Moves to the next linked index only while more lines remain.
				if(p<listNum-1) {
					prIndex = mProtList.get(p + 1);
				}
			}
			fstream1.flush();
			fstream1.close();

			return true;

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}


	/**
	 * One protocol parsed from the first line of a file. Judging by FormatFields, array slot 0 is
	 * initial denature, 1 to 3 are the cycle steps, 4 is final extension and 5 is hold.
	 */
	public static class pcrRecord{
		public File fl;
		public String name;
		public String stage1;
		public String stage2;
		public String stage3;
		public String date;
		/**
		 * Link position text; two spaces when the row is not linked.
		 */
		public String lnum = "  ";
		/**
		 * Estimated run time in seconds from countTotalTime.
		 */
		public int nTime;

		//parameters:
		public int Mode;
		public int CyclesNum;

		public int[] CycleTemprArr = new int[6];
		public int[] CycleTimeArr = new int[6];

		//from protocol file:
		public pcrRecord(File file) {
			fl = file;
			//Here read file:
			String s = "noname,5,0,"; //mode 5 - no correct parameters
			try {
				BufferedReader br = new BufferedReader(new FileReader(file.getAbsolutePath()));
				s = br.readLine();
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			//set last modif time to protocol date
			try {
				// An empty file makes readLine return null, and split then throws; that case and
				// missing or non-numeric fields all end in Reset.
				PcrFromStr(s,file.lastModified());
			} catch (RuntimeException e) { // an empty file, or fields missing or not numbers
				Reset();
			}

		}
		/**
		 * Builds a display-only record with no backing file and zeroed parameters.
		 */
		public pcrRecord(String name1, String st1,String st2,String st3, String date1) {
			fl = null;
			Reset();
			name = name1;
			stage1 = st1;
			stage2 = st2;
			stage3 = st3;
			date = date1;
		}
		/**
		 * Only mode 1 with 1 to 999 cycles is accepted, and every one of the six temperatures must
		 * be 1 to 99 with a time from -1 to 7200. Any failure resets the record, but name keeps
		 * the parsed value. Date and stage texts are set only on success.
		 */
		public void PcrFromStr(String s,long lastModified){
			String[] temp;
			String delimiter = ","; // Comma separated data file
			temp = s.split(delimiter); //save data to temp variable

			name = temp[0];
			Mode = Integer.parseInt(temp[1]);

			if(Mode==1) {
				CyclesNum = Integer.parseInt(temp[2]);
				//read parameters:
				if(CyclesNum>0 && CyclesNum<=999) {
					for (int i = 0; i < 6; i++) {
						CycleTemprArr[i] = Integer.parseInt(temp[3 + 2 * i]);

						if(CycleTemprArr[i]>0 && CycleTemprArr[i]<=99) {

							CycleTimeArr[i] = Integer.parseInt(temp[3 + 2 * i + 1]);

							if(CycleTimeArr[i]<-1 || CycleTimeArr[i]>7200){
								//error
								Reset();
								return;
							}
						}
						else{ //error
							Reset();
							return;
						}

					}
				}
				else{
					Reset();
					return;
				}
				SetDate(lastModified);
				FormatFields();
			}
			else{
				Reset();
			}

		}

		/**
		 * Rounds to minutes, rounding up only when the remainder is over 30: 150 seconds gives 2
		 * min, 151 gives 3.
		 */
		protected void SetDate(long lastModified){
			Date d = new Date(lastModified);
			// KK is the 0-11 hour, paired with the AM/PM marker.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy\n KK:mm a");
			date = sdf.format(d);

			nTime = countTotalTime();
			//round time
			int nRoundTime = nTime/60;
			if((nTime%60)>30){
				nRoundTime++;
			}
			date += String.format("\n\ntime=%dmin",nRoundTime);
		}

		/**
		 * Each stage text is blank when its time, or the cycle count, is zero; hold is appended
		 * when slot 5's time is non-zero, e.g. -1.
		 */
		protected void FormatFields(){
			if (CycleTimeArr[0] != 0)
				stage1 = String.format("Initial denature:\n%d°C, %d sec",
						CycleTemprArr[0], CycleTimeArr[0]);
			else
				stage1 = "";

			if (CyclesNum != 0 )
				stage2 = String.format("Cycles: %d\nDenature: %d°C, %d sec\nAnneal: %d°C, %d sec\nExt: %d°C, %d sec",
						CyclesNum, CycleTemprArr[1], CycleTimeArr[1],
						CycleTemprArr[2], CycleTimeArr[2], CycleTemprArr[3], CycleTimeArr[3]);
			else
				stage2 = "";

			if (CycleTimeArr[4] != 0)
				stage3 = String.format("Final Ext: %d°C, %d sec\n",
						CycleTemprArr[4], CycleTimeArr[4]);
			else
				stage3 = "";
			if (CycleTimeArr[5] != 0)
				stage3 += String.format("Hold: %d°C", CycleTemprArr[5]);
		}

		/**
		 * Zeroes the parameters but leaves name and the stage texts as they were; mode is set back
		 * to 1.
		 */
		protected void Reset(){
			for(int i=0;i<6;i++){
				CycleTemprArr[i] = 0;
				CycleTimeArr[i] = 0;
			}
			CyclesNum = 0;
			Mode = 1;
			nTime = 0;
			date = "01/01/1970\n 0:00 AM";
		}

		/**
		 * Sums step times plus temperature differences divided by 3.9 with fixed offsets, then
		 * truncates to whole seconds. Example per cycle: temperatures 95, 55, 72 with times 30,
		 * 30, 60 give 120 + (40/3.9 + 4.45) + (17/3.9 + 4.2), about 143.3.
		 */
		public int countTotalTime(){
			float fTime = 0;
			// The estimate stays 0 unless this condition holds, which is always true for records
			// that passed PcrFromStr, since their temperatures are non-zero.
			if(CycleTemprArr[1] !=0 || CycleTimeArr[2]!=0 || CycleTimeArr[3]!=0)
			{
				fTime = (float) (CycleTimeArr[1] + CycleTimeArr[2]
						+ CycleTimeArr[3] + (Math.abs(CycleTemprArr[1] - CycleTemprArr[2]) / 3.9 + 4.45f));
				fTime = (float) (fTime + (Math.abs(CycleTemprArr[3] - CycleTemprArr[2]) / 3.9 + 4.2f));
				fTime *= CyclesNum;
				// The transition from extension back to denature is counted once fewer than the
				// cycles.
				fTime += (Math.abs(CycleTemprArr[3] - CycleTemprArr[1]) / 3.9f + 4.4f) * (CyclesNum - 1);
				fTime += CycleTimeArr[0] + CycleTimeArr[4];

				// Hold time counts only from 0 to 29 seconds, so a -1 hold adds nothing.
				if (CycleTimeArr[5] < 30 && CycleTimeArr[5] >= 0)
					fTime += CycleTimeArr[5];

				//calculate possible heating:
				if (CycleTemprArr[1] != CycleTemprArr[0] && CycleTimeArr[0] > 0) {  // Initial heat:
					fTime += (float) (4.4 + Math.abs(CycleTemprArr[1] - CycleTemprArr[0]) / 3.9);
				}

				if (CycleTemprArr[3] != CycleTemprArr[4] && CycleTimeArr[4]>0) {  // Extension heat
					fTime += (float) (Math.abs(CycleTemprArr[3] - CycleTemprArr[4]) / 3.9);
				}

				if (CycleTimeArr[4]>0)
					fTime += (float) (Math.abs(CycleTemprArr[5] - CycleTemprArr[4]) / 3.9);
				else
					fTime += (float) (Math.abs(CycleTemprArr[5] - CycleTemprArr[3]) / 3.9);

				//ramp from room temperature
				float fT = (CycleTimeArr[0] > 0)
						? (float) (Math.abs(25 - CycleTemprArr[0]) / 3.9)
						: (float) (Math.abs(25 - CycleTemprArr[1]) / 3.9);

				// Adds the ramp from 25 to the first heated step, which is slot 0 when it has a
				// time, else slot 1.
				fTime += fT + 4.4f;
			}
			return (int)fTime;
		}
	}

	/**
	 * Inflates rows from lay and reuses recycled views, refreshing every text field each time.
	 */
	private class pcrArrayAdapter extends ArrayAdapter<BrowsePCR.pcrRecord> {

		public pcrArrayAdapter(Context context) {
			super(context, lay, pcrArray);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			pcrRecord rec = getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(lay, null);
			}

			TextView txt_name = (TextView) convertView.findViewById(R.id.text_name);
			txt_name.setText(rec.name);

			TextView txt_stage1 = (TextView) convertView.findViewById(R.id.text_stage1);
			txt_stage1.setText(rec.stage1);

			TextView txt_stage2 = (TextView) convertView.findViewById(R.id.text_stage2);
			txt_stage2.setText(rec.stage2);

			TextView txt_stage3 = (TextView) convertView.findViewById(R.id.text_stage3);
			txt_stage3.setText(rec.stage3);

			TextView txt_date = convertView.findViewById(R.id.text_date);
			txt_date.setText(rec.date);

			TextView txt_lnum = convertView.findViewById(R.id.text_lnum);
			txt_lnum.setText(rec.lnum);

			return convertView;
		}
	}

}
