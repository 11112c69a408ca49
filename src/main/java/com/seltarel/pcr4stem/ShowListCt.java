/*
 * Shows a list of incubation programs in a dialog-sized window and lets the user highlight one of
 * them, in the same way as the PCR list. onCreate reads the CONNECTED, DISP_SMALL and PROT_LIST
 * extras, splits the list on '#' into ctRecord rows in a static list that CTArrayAdapter shares,
 * and checks the 1-based CONNECTED row. Each ctRecord parses one comma-separated program of an
 * incubation step and a hold step, checks its ranges and builds the time and step text. Cancel
 * returns RESULT_CANCELED.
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

public class ShowListCt extends Activity {
	public final static String PROT_LIST = "com.seltarel.pcr4stem.PROT_LIST";
	int mSelected = -1;
	public String currp, plist, dsize;
	public List<Integer> mProtList = new ArrayList<Integer>();
	ListView ctListV;
	/**
	 * Static and shared by every instance; onCreate clears it before adding the parsed records.
	 */
	private static final List<ctRecord> ctArray = new ArrayList<ctRecord>();
	ArrayAdapter<ctRecord> Padapter;
	public int lay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Состояние выбранной программы при просмотре списка
		Intent intent = getIntent();
		currp = intent.getStringExtra("com.seltarel.pcr4stem.CONNECTED");
		dsize = intent.getStringExtra("com.seltarel.pcr4stem.DISP_SMALL");
		plist = intent.getStringExtra(PROT_LIST);
		// The extra is 1-based, so "1" checks the first row.
		mSelected = Integer.parseInt(currp)-1;
		if (dsize.equals("1")){
			setContentView(R.layout.show_list_ph);
			lay = R.layout.ct_item_ph;
		} else {
			setContentView(R.layout.show_list);
			lay = R.layout.ct_item;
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
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
		// Touches outside the window do not close it, so it ends only through the cancel button.
		setFinishOnTouchOutside(false);
		ctListV = (ListView)findViewById(R.id.show_lst_pcr);
		ctListV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Keeps a single checked row: a checked tap clears the others and rechecks only
				// the tapped row.
				if (ctListV.isItemChecked(position)){
					view.setSelected(true);
					ctListV.clearChoices();
					ctListV.setSelection(position);
					ctListV.setItemChecked(position, true);
				}
				Padapter.notifyDataSetChanged();
			}   
		});
		Padapter = new CTArrayAdapter(this);
		Padapter.setNotifyOnChange(true);
		ctListV.setAdapter(Padapter); 
		ctArray.clear(); 	
        String[] parts = plist.split("#");
        // Records are numbered from 1, and only the last one gets LastLine 1, which adds the hold
        // line to its text.
        for(int i = 0; i < parts.length;i++) {
		    if (i<parts.length-1) {
		    	ctArray.add(new ctRecord(parts[i],i+1,0));
		    	}
		    else{
		    	ctArray.add(new ctRecord(parts[i],i+1,1));
		    	}
		}
		ctListV.setSelection(mSelected);
		ctListV.setItemChecked(mSelected, true);
	}
	public void onCancelButtonClick(View view) {
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        // Empties the adapter and with it the shared static ctArray.
        Padapter.clear();
        finish();
    }
	public static void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        String version = Build.VERSION.RELEASE; // e.g. myVersion := "1.6"
        if (version.compareTo("5.1") > 0) {
            LinearLayout linearLayout = (LinearLayout) toast.getView();
            View child = linearLayout.getChildAt(0);
            TextView messageTextView = (TextView) child;
            messageTextView.setTextSize(24);
        }
        toast.show();
    }
	public static class ctRecord {
		
		public String name, date,prot,enzim,lnum ="  ";
		public int Mode, LastLine;
		public int[] CycleTemprArr= new int[2];
		public int[] CycleTimeArr= new int[2];
		
		public ctRecord(String line, int i,  int ll) {
			date = " ";
			LastLine = ll;
			lnum = String.valueOf(i);
			CtFromStr(line);
		}

		public ctRecord(String name, String s1, String s2, String h1) {
			LastLine = 0;
			Reset();
			this.name = name;
			this.enzim = s1;
			this.prot = s2;
			this.date = h1;
		}												//Создание ct-программы из строки
		/**
		 * Expects name,mode,enzyme text and then two temperature,time pairs, 7 fields in all. Mode
		 * must be 0, temperatures 1 to 99 and times -1 to 999; the first value out of range calls
		 * Reset and returns, keeping name and enzim but leaving prot unset.
		 */
		public void CtFromStr(String line){
			String[] parts = line.split(",");
			name = parts[0];												//name
			Mode = Integer.parseInt(parts[1]);
			if (Mode != 0) {
				Reset();
				return;
			}
		enzim = parts[2];
			for (int i=0;i<2;i++){
				CycleTemprArr[i] = Integer.parseInt(parts[3+2*i]);
				if ((CycleTemprArr[i] <= 0)||(CycleTemprArr[i] > 99)){
					Reset();
					return;
				}
				CycleTimeArr[i] = Integer.parseInt(parts[1+3+2*i]);
				if ((CycleTimeArr[i] < -1)||(CycleTimeArr[i] > 999)){
					Reset();
					return;
				}
			}
			SetDate();
			FormatFields();
			return;
		}												//Вычисляем примерное время работы программы
		protected void SetDate() {
			int k = countTotalTime();
			date = String.format("T: %d:%02d min", k/60, k%60);
		}
		protected void FormatFields(){
			prot = String.format("Incubate: %d°C, %d sec", CycleTemprArr[0],CycleTimeArr[0]);
			if (LastLine != 0) prot += String.format("\nHold: %d°C", CycleTemprArr[1]);
		}
		/**
		 * Adds the incubation time to ramps estimated as the temperature change divided by 3.9,
		 * from 25°C to the incubation step and then to the hold. With 37°C for 600 s and a 4°C
		 * hold this gives 600 + 12/3.9 + 33/3.9, about 611 s, shown as "T: 10:11 min".
		 */
		public int countTotalTime(){
			float TotalTime;
			TotalTime = (float)((float)(CycleTimeArr[0] + Math.abs(25-CycleTemprArr[0])/3.9) +
					Math.abs(CycleTemprArr[0]-CycleTemprArr[1])/3.9);
			return (int)TotalTime;
		}
		/**
		 * Sets both times to -1, unlike the PCR record, which zeroes them, and resets Mode to 0.
		 */
		protected void Reset(){
			for (int i=0;i<2;i++){
				CycleTemprArr[i] = 0;
				CycleTimeArr[i] = -1;
				}
			Mode = 0;
			date = "";
		}
	}
	private class CTArrayAdapter extends ArrayAdapter<ctRecord> {
		public CTArrayAdapter(Context context) {
			super(context, lay, ctArray);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			ctRecord ct = getItem(position);    
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(lay, null);
			}
			// Lookup view for data population
			TextView tvname = (TextView) convertView.findViewById(R.id.ct_name);
			TextView s1 = (TextView) convertView.findViewById(R.id.ct_enzim);
			TextView s2 = (TextView) convertView.findViewById(R.id.ct_prot);
			TextView date = (TextView) convertView.findViewById(R.id.ct_date);
			// The number view uses the same id as in the PCR item layout.
			TextView nlnum = (TextView) convertView.findViewById(R.id.text_lnum);
			// Populate the data into the template view using the data object
			tvname.setText(ct.name);
			s1.setText(ct.enzim);
			s2.setText(ct.prot);
			date.setText(ct.date);
			nlnum.setText(ct.lnum);
			// Return the completed view to render on screen
			return convertView;
		}
	}
}
