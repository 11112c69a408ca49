/*
 * Shows a list of PCR programs in a dialog-sized window and lets the user highlight one of them.
 * onCreate reads three string extras, picks phone or regular layouts, splits the program list on
 * '#' into pcrRecord rows kept in a static list that the adapter shares, and checks the row named
 * by the 1-based CONNECTED extra. Each pcrRecord parses one comma-separated program, checks its
 * ranges, estimates its run time and builds the display text that pcrArrayAdapter copies into item
 * views. The cancel button returns RESULT_CANCELED.
 */
package com.seltarel.pcr4stem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ShowList extends Activity {
	public final static String PROT_LIST = "com.seltarel.pcr4stem.PROT_LIST";
	int  mSelected = -1;
	
	public String currp, plist, dsize;
	public List<Integer> mProtList = new ArrayList<Integer>();
	ListView pcrListV;
	/**
	 * Static, so every instance of this activity uses one list; onCreate clears it before
	 * refilling.
	 */
	private static final List<pcrRecord> pcrArray = new ArrayList<pcrRecord>();
	ArrayAdapter<pcrRecord> Padapter;
	/**
	 * Item layout id chosen in onCreate; the adapter reads it both in its constructor and when
	 * inflating rows.
	 */
	public int lay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Состояние выбранной программы при просмотре списка
		Intent intent = getIntent();
		currp = intent.getStringExtra("com.seltarel.pcr4stem.CONNECTED");
		dsize = intent.getStringExtra("com.seltarel.pcr4stem.DISP_SMALL");
		plist = intent.getStringExtra(PROT_LIST);
		// CONNECTED is 1-based, so "3" selects row index 2; a non-numeric value throws
		// NumberFormatException.
		mSelected = Integer.parseInt(currp)-1;
		if (dsize.equals("1")){
			setContentView(R.layout.show_list_ph);
			lay = R.layout.pcr_item_ph;
		} else {
			setContentView(R.layout.show_list);
			lay = R.layout.pcr_item;
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		if (dsize.equals("1")) {
			getWindow().setLayout((int)(width*.95), (int)(height*.4));
		}
		else {
			getWindow().setLayout((int)(width*.95), (int)(height*.3));
		}
		// The transparent background leaves only the layout's own drawing visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
		setFinishOnTouchOutside(false);
		pcrListV = (ListView)findViewById(R.id.show_lst_pcr);
		pcrListV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a checked row clears every other choice and checks only that row.
				if (pcrListV.isItemChecked(position)){
					view.setSelected(true);
					pcrListV.clearChoices();
					pcrListV.setSelection(position);
					pcrListV.setItemChecked(position, true);
				}
				Padapter.notifyDataSetChanged();
			}   
		});
		Padapter = new pcrArrayAdapter(this);
		Padapter.setNotifyOnChange(true);
		pcrListV.setAdapter(Padapter); 
		pcrArray.clear(); 	
        // Each '#'-separated part becomes one record numbered from 1; only the last gets LastLine
        // 1, so only it shows a Hold line.
        String[] parts = plist.split("#");
        for(int i = 0; i < parts.length;i++) {
		    if (i<parts.length-1) {
		    	// Records go straight into pcrArray, the list the adapter was built on, so they
		    	// become its rows.
		    	pcrArray.add(new pcrRecord(parts[i],i+1,0));
		    }
		    else {
		    	pcrArray.add(new pcrRecord(parts[i],i+1,1));
		    }
		}
		pcrListV.setSelection(mSelected);
		pcrListV.setItemChecked(mSelected, true);
	}
	public void onCancelButtonClick(View view) {
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        // Clearing the adapter also empties the shared static pcrArray.
        Padapter.clear();
        finish();
    }
	public static void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        String version = Build.VERSION.RELEASE; // e.g. myVersion := "1.6"
        // The release string is compared as text, and the message text grows to 24 only when it
        // sorts after "5.1".
        if (version.compareTo("5.1") > 0) {
            LinearLayout linearLayout = (LinearLayout) toast.getView();
            View child = linearLayout.getChildAt(0);
            TextView messageTextView = (TextView) child;
            messageTextView.setTextSize(24);
        }
        toast.show();
    }
	public static class pcrRecord {
		
		public String name, date,stage1,stage2,stage3,lnum ="  ";
		public int CyclesNum, Mode, LastLine;
		public int[] CycleTemprArr= new int[6];
		public int[] CycleTimeArr= new int[6];
		
		/**
		 * The record number is passed in as i and shown as lnum.
		 */
		public pcrRecord(String line, int i,  int ll) {
			date = " ";
			LastLine = ll;
			lnum = String.valueOf(i);
			PcrFromStr(line);
		}

		public pcrRecord(String name, String s1, String s2, String s3, String h1) {
			LastLine = 0;
			Reset();
			this.name = name;
			this.stage1 = s1;
			this.stage2 = s2;
			this.stage3 = s3;
			this.date = h1;
		}												//Создание программы полимеразы из строки
		/**
		 * Expects name,mode,cycles and then six temperature,time pairs, 15 fields in all. Mode
		 * must be 1, cycles 1 to 999, each temperature 1 to 99 and each time -1 to 7200; the first
		 * value out of range calls Reset and stops, keeping the name but leaving the stage texts
		 * unset.
		 */
		public void PcrFromStr(String line){
			String[] parts = line.split(",");
			name = parts[0];												//name
			Mode = Integer.parseInt(parts[1]);
			if (Mode != 1) {
				Reset();
				return;
			}
			CyclesNum = Integer.parseInt(parts[2]);							//Number of cycles
				if ((CyclesNum <= 0)||(CyclesNum > 999)){ 
					Reset();
					return;
				}
			for (int i=0;i<6;i++){
				CycleTemprArr[i] = Integer.parseInt(parts[3+2*i]);
				if ((CycleTemprArr[i] <= 0)||(CycleTemprArr[i] > 99)){
					Reset();
					return;
				}
				CycleTimeArr[i] = Integer.parseInt(parts[1+3+2*i]);
				if ((CycleTimeArr[i] < -1)||(CycleTimeArr[i] > 7200)){
					Reset();
					return;
				}
			}
			SetDate();
			FormatFields();
		}
		protected void SetDate() {//Вычисляем примерное время работы программы
			int k = countTotalTime();
			// For example, 125 seconds gives "T: 2:05 min".
			date = String.format("\nT: %d:%02d min", k/60, k%60);
			
		}
		protected void FormatFields(){
			if (CycleTimeArr[0] !=0){
			stage1 = String.format("Initial denature:\n%d°C, %d sec", CycleTemprArr[0], CycleTimeArr[0]);
			} else stage1 = "";
			if (CyclesNum !=0){
			stage2 = String.format("Cycles: %d\nDenature: %d°C, %d sec\nAnneal: %d°C, %d sec\nExt: %d°C, %d sec", 
					CyclesNum, CycleTemprArr[1],CycleTimeArr[1],CycleTemprArr[2],CycleTimeArr[2],CycleTemprArr[3],CycleTimeArr[3]);
			} else stage2 = "";
			if (CycleTimeArr[4] !=0){
			stage3 = String.format("Final Ext: %d°C, %d sec\n", CycleTemprArr[4],CycleTimeArr[4]);
			} else stage3 = "";
			// Only the last record, where LastLine is 1, gets the hold temperature appended.
			if (LastLine != 0) stage3 += String.format("Hold: %d°C", CycleTemprArr[5]);
		}
		public int countTotalTime(){
			float TotalTime = 0, TnT1=0;
			
			if ((CycleTemprArr[1] != 0)||(CycleTimeArr[2] != 0)||(CycleTimeArr[3] != 0)) {
				// One cycle is the three step times plus ramps estimated as the temperature change
				// divided by 3.9, plus a fixed overhead. With 95°C 30 s, 55°C 30 s and 72°C 60 s
				// this gives 120 + 40/3.9 + 4.45 + 17/3.9 + 4.2, about 143.3 s.
				TnT1 = (float)((float)(CycleTimeArr[1] + CycleTimeArr[2] + CycleTimeArr[3] + (Math.abs(CycleTemprArr[1]-CycleTemprArr[2])/3.9+4.45f)) + (Math.abs(CycleTemprArr[3]-CycleTemprArr[2])/3.9+4.2f));
				// The ramp from extension back to denaturation comes between cycles, so it is
				// counted cycles minus 1 times.
				TotalTime = TnT1 * CyclesNum + (Math.abs(CycleTemprArr[3]-CycleTemprArr[1])/3.9f+4.4f) * (CyclesNum-1);
				TotalTime += (CycleTimeArr[0]+CycleTimeArr[4]);
				if ((CycleTimeArr[5]<30)&&(CycleTimeArr[5] >= 0)) TotalTime+=CycleTimeArr[5];
				if ((CycleTemprArr[1] != CycleTemprArr[0])&&(CycleTimeArr[0] > 0)) TotalTime+=(float)(Math.abs(CycleTemprArr[1]-CycleTemprArr[0])/3.9+4.4);
				if ((CycleTemprArr[3] != CycleTemprArr[4])&&(CycleTimeArr[4] > 0)) TotalTime+=(float)(Math.abs(CycleTemprArr[3]-CycleTemprArr[4])/3.9);
				if (CycleTimeArr[4] > 0) TotalTime+=(float)(Math.abs(CycleTemprArr[5]-CycleTemprArr[4])/3.9);
				else TotalTime+=(float)(Math.abs(CycleTemprArr[5]-CycleTemprArr[3])/3.9);
				// Adds the ramp from 25°C to the first heated step, which is initial denaturation
				// if it has a time and the cycle's denaturation otherwise.
				if (CycleTimeArr[0] > 0)
					TotalTime+=(float)(Math.abs(25-CycleTemprArr[0])/3.9)+4.4f;
				else 
					TotalTime+=(float)(Math.abs(25-CycleTemprArr[1])/3.9)+4.4f;
			}
			return (int)TotalTime;
		}
		/**
		 * Zeroes every temperature and time, so countTotalTime skips the estimate and the record
		 * shows no stage text.
		 */
		protected void Reset(){
			for (int i=0;i<6;i++){
				CycleTemprArr[i] = 0;
				CycleTimeArr[i] = 0;
			}
			CyclesNum = 0;
			Mode = 1;
			date = "";
		}
	}
	private class pcrArrayAdapter extends ArrayAdapter<pcrRecord> {
		public pcrArrayAdapter(Context context) {
			super(context, lay, pcrArray);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			pcrRecord ct = getItem(position);    
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				// Rows are inflated from lay without a parent; recycled views are simply refilled
				// below.
				convertView = LayoutInflater.from(getContext()).inflate(lay, null);
			}
			// Lookup view for data population
			TextView tvname = (TextView) convertView.findViewById(R.id.text_name);
			TextView s1 = (TextView) convertView.findViewById(R.id.text_stage1);
			TextView s2 = (TextView) convertView.findViewById(R.id.text_stage2);
			TextView s3 = (TextView) convertView.findViewById(R.id.text_stage3);
			TextView date = (TextView) convertView.findViewById(R.id.text_date);
			TextView nlnum = (TextView) convertView.findViewById(R.id.text_lnum);
			// Populate the data into the template view using the data object
			tvname.setText(ct.name);
			s1.setText(ct.stage1);
			s2.setText(ct.stage2);
			s3.setText(ct.stage3);
			date.setText(ct.date);
			nlnum.setText(ct.lnum);
			// Return the completed view to render on screen
			return convertView;
		}
	}
}
