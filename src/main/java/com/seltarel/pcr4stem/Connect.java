/*
 * Finds BLE devices that advertise one fixed service UUID, lists them with a signal-strength icon
 * and a Connect/Connecting/Disconnect status, and lets a tap connect to or disconnect from one
 * device through the parent MainActivity. Each scan runs on its own thread for SCAN_PERIOD, then
 * posts message 1 so the UI thread unchecks the search toggle. A connect starts the GATT service
 * in MainActivity, plus a polling thread that waits for discovery and an initial field read before
 * posting message 2. That message's handler marks the row and adds the run tab, or reports
 * failure. DevNum holds the list row of the chosen device, or -1.
 */
package com.seltarel.pcr4stem;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class Connect extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "EXTRA_DEVICE_ADDRESS", EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME";
    TextView mMainText;
    private BluetoothAdapter mBluetoothAdapter;

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Scan length in milliseconds: 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * Static, so it survives new instances of this screen. It holds each device already listed, so
     * repeated scan results add only one row per device.
     */
    public static List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    /**
     * Static backing list of the adapter: bltAdapter.clear() and add() change this list, and rows
     * persist across instances.
     */
    private static final List<bltRecord> bltArray = new ArrayList<Connect.bltRecord>();

    /**
     * Written by the scan thread and read on the UI thread; stopScanLeDevice only calls stopScan
     * while it is true.
     */
    private boolean bScanning = false;
    // The thread of the latest scan: only it ends the scan when its period is over.
    private volatile Thread mScanThread;

    ToggleButton toggleButtonBluetoth;
    ProgressBar progressBarBluetoth;
    Switch bltCtrlWathSwitch;
    ListView bltListV;
    Button btnTstAdd;
    ArrayAdapter<bltRecord> bltAdapter;
    /**
     * Row of the device being connected or already connected, or -1 when there is none. It is set
     * only when a connect starts, and cleared by ClearConnection or by a failed connect.
     */
    public int DevNum=-1;
    public MainActivity mMain;
    
    BluetoothLeScanner bleScanner;
    public List<ScanFilter> scanFilters;
    public ScanSettings settings;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	   	// The parent must be the MainActivity that holds the connection flags (mDiscovered,
	   	// mConnected, mConnecting) and the display size. The layout is chosen by the same
	   	// disp_size test that the list rows use.
	   	mMain = (MainActivity)getParent();
	   	if(mMain.disp_size < mMain.disp_thresh){
	   		setContentView(R.layout.connect_ph);
	   	}else{
	   		setContentView(R.layout.connect_tb);
	   	}
		progressBarBluetoth = (ProgressBar)findViewById(R.id.progressBarBluetoth);
		toggleButtonBluetoth = (ToggleButton) findViewById(R.id.toggleButtonBluetoth);
		bltCtrlWathSwitch = (Switch) findViewById(R.id.bltCtrlWathSwitch);
		btnTstAdd = (Button) findViewById(R.id.btnTstAdd);
		mMainText = (TextView) findViewById(R.id.main_info);
 				  		
		// Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        	MainActivity.showToast(this.getApplicationContext(), "BLE not supported");
  			finish();
        }
        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
        	MainActivity.showToast(this.getApplicationContext(), "BLE adapter NULL");
        	finish();
        	return;
        }
		// Asks the system to turn Bluetooth on. The automatic scan at the end of onCreate needs
		// the adapter to be enabled already, so when it was off no scan starts here.
		if (!mBluetoothAdapter.isEnabled()) {
		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		bltListV = (ListView)findViewById(R.id.bltListV);
		
		bltListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				// The connect branch runs only when no connection is in progress or established,
				// and only on a row still marked "Connect".
				if(!mMain.mDiscovered && !mMain.mConnected && !mMain.mConnecting ){// not connected yet
					if  (bltAdapter.getItem(position).bltStatus.equals("Connect")){
						// Get Name and Address
						mMain.mDeviceName = bltAdapter.getItem(position).bltName;
						mMain.mDeviceAddress = bltAdapter.getItem(position).bltAddress;
						// Start service
						mMain.mForceDisconnect = false;
						mMain.mConnecting = true;
						stopScanLeDevice();
						mMain.CreateGattService();
						DevNum = position;
  						WaitConnection();			
						SetMainText("Connecting...");
 						bltAdapter.getItem(position).bltStatus = "Connecting";
						bltCtrlWathSwitch.setEnabled(false);
						// Stop serch
						toggleButtonBluetoth.setChecked(false);
						toggleButtonBluetoth.callOnClick();
						toggleButtonBluetoth.setEnabled(false);
						progressBarBluetoth.setVisibility(View.VISIBLE);
					}else{
						mMain.showToast(getApplicationContext(),"Disconnect device first");
					}
  				}else{// connected
					if (bltAdapter.getItem(position).bltStatus.equals("Disconnect")){
						// Disconnect is allowed only for the tracked row. While a run is still
						// active (neither mStopped nor mJustStopped), the user must confirm in a
						// dialog, and its text depends on whether mProtList holds more than one
						// entry.
						if(DevNum !=-1){
					  		int i = mMain.mProtList.size();
							if(mMain.mStopped ||  mMain.mJustStopped){
								mMain.Disconnect();
								SetMainText("Click Refresh for new search");
		 						ClearConnection(position);
							}else{
 								if(i>1){
							        showDisconnectDialog("Warning!", "Current protocol will continue but links to additional protocols" +
							        		"\nwill be lost.");
								}else{
							        showDisconnectDialog("Warning!", "Current protocol will continue running.");
								}
							}
						}
 					} else{
						mMain.showToast(getApplicationContext(),"Disconnect device first");
					}
				}
				bltAdapter.notifyDataSetChanged();
			}
				
		});

    	
		bltAdapter = new bltArrayAdapter(Connect.this);
		bltListV.setAdapter(bltAdapter);
		
        if(!mMain.mDiscovered && !mMain.mConnected && !mMain.mConnecting && mBluetoothAdapter.isEnabled()){
        	if(bleScanner==null){
        		CreateScaner();
        	}
        	if(bleScanner!=null){
        		StartScan();
        	}
        }
	
	}
	public void showDisconnectDialog(String title, String text) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(text);
		dialog.setTitle(title);
		// Confirming disconnects and resets the row in DevNum, the device chosen at connect time;
		// Cancel changes nothing.
		dialog.setPositiveButton("Disconnect",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mMain.Disconnect();
						SetMainText("Click Refresh for new search");
 						ClearConnection(DevNum);
						dialog.dismiss();
					}
				});
		dialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}
	

	// Creates the BLE scanner, filtered on the device service UUID.
	public void CreateScaner(){
		// The filter limits results to devices that advertise the one service UUID, and
		// low-latency mode reports results faster during the 10-second window. scanFilters is
		// rebuilt on each call.
		scanFilters = new ArrayList<ScanFilter>();
		bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
		ScanFilter.Builder builder = new ScanFilter.Builder();
		builder.setServiceUuid(ParcelUuid.fromString("4d494e49-4f4e-4550-4352-2016100001A0"));
		scanFilters.add(builder.build());
		settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.build();		
 	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	  }
	
	public void SetMainText(String s){
	  	mMainText.setText(s);
	}

	public void ClearConnection(int n){
			// Tab index 2 is removed whenever a connection is dropped or a new search starts.
			mMain.RemoveTab(2);
	  		toggleButtonBluetoth.setEnabled(true);
  			// n == -1 means there is no tracked row, so every row is cleared. Otherwise only that
  			// row returns to "Connect" and DevNum is reset.
  			if(n==-1){
				bltAdapter.clear();
			}else{
				bltAdapter.getItem(n).bltStatus = "Connect";
				DevNum = -1;
			}
	}

	public void onClickBluetothSearch(View view) {
		// Any running scan is stopped first, so a new search never overlaps it. When the toggle is
		// unchecked, this only hides the progress bar.
		stopScanLeDevice();
		if (toggleButtonBluetoth.isChecked()) {
			SetMainText("Click on the name of your device in a list");
	 		mDevices.clear();
			mMain.RemoveTab(2);
 			progressBarBluetoth.setVisibility(View.VISIBLE);
			bltAdapter.clear();
			bltAdapter.notifyDataSetChanged();
			scanLeDevice();
  		} else {
			progressBarBluetoth.setVisibility(View.INVISIBLE);
  		}
	}
	/**
	 * Same as a checked search toggle, except that the progress bar is left as it is; onCreate
	 * uses it for the automatic scan.
	 */
	public void StartScan(){
  			stopScanLeDevice();
			SetMainText("Click on the name of your device in a list");
	 		mDevices.clear();
			mMain.RemoveTab(2);
  			bltAdapter.clear();
			bltAdapter.notifyDataSetChanged();
			scanLeDevice();
	}

	private void WaitConnection() {
		Thread thread = new Thread() {
			public void run() {
				// Two timed waits: up to 100 × 120 ms = 12 s for service discovery, then, after
				// startReadFields, up to 15 × 500 ms = 7.5 s for mInitRead. Message 2 is sent in
				// both outcomes, and the handler judges success from mDiscovered alone, so a read
				// that never finishes still counts as connected.
				int i = 0;
				try {
					while (i < 100 && mMain.mDiscovered != true) {
						i++;
						sleep(120);
					}
					if(mMain.mDiscovered!=true){
	   					Message message=mHandler.obtainMessage();  
	   					message.what=2;
	   					mHandler.sendMessage(message);
	   					return;
					}
					// Cleared before the read starts, so the loop below waits for mInitRead to
					// become true again for this read.
					mMain.mInitRead = false;
					mMain.startReadFields();
					i = 0;
					while (i < 15 &&  mMain.mInitRead!=true) {
						i++;
						sleep(500);
					}

   					Message message=mHandler.obtainMessage();  
   					message.what=2;
   					mHandler.sendMessage(message);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}


	
	/**
	 * Created on the UI thread along with the activity, so the scan and connection threads post
	 * messages 1 and 2 here to change views on the UI thread.
	 */
	Handler mHandler = new Handler() {
  		public void handleMessage(	Message message) { 
  			if(message.what==1){
  				 toggleButtonBluetoth.setChecked(false);
  				 toggleButtonBluetoth.callOnClick();
 			}
			
 			if(message.what==2){
 				// Success: the row shows "Disconnect", and a run tab is added only when
 				// MainActivity has none (mNoRun).
 				if(mMain.mDiscovered){
 					if(DevNum!=-1){
 						bltAdapter.getItem(DevNum).bltStatus = "Disconnect";
 					}
 					if(mMain.mNoRun){// No active tab
 					 	mMain.AddRunTab(2);
 					 }
 				}else{
 					SetMainText("Connection unsuccessful. Power unit off for 5 or more seconds and quit MiniOne PCR app. Turn on power " +
 									"and wait 20 seconds. Launch MiniOne PCR app and connect again.");
 					// Failure: any half-open connection is torn down, and the toggle is enabled
 					// again so the user can search again.
 					if(mMain.mConnected||mMain.mConnecting){
						mMain.Disconnect();
 					}
 					if(DevNum!=-1){
 						bltAdapter.getItem(DevNum).bltStatus = "Connect";
  					}
					DevNum = -1;
		  			toggleButtonBluetoth.setEnabled(true);
  			   	}
				bltAdapter.notifyDataSetChanged();
				progressBarBluetoth.setVisibility(View.INVISIBLE);
 			}
 			super.handleMessage(message); 
 		}
 	};

	// Device scan callback. 

 		private ScanCallback mScanCallback = new ScanCallback() {
 			@Override
 			public void onScanResult(int callbackType, ScanResult result) {
 				super.onScanResult(callbackType, result);
  				if (result != null) {
 					BluetoothDevice device = result.getDevice();
  						 					
 					// indexOf uses BluetoothDevice.equals, which compares addresses. A device seen
 					// again during the scan therefore adds no second row, and its first RSSI
 					// stays.
 					if(mDevices.indexOf(device) == -1 ){
 						mDevices.add(device);
 						bltAdapter.add(new bltRecord(device.getName(), device.getAddress(), result.getRssi(), "Connect"));
 					}
 				}
 			}
 			@Override
 			public void onBatchScanResults(List<ScanResult> results) {
 				// Batch results are only logged, never added to the list.
 				System.out.println("BLE// onBatchScanResults");
 				for (ScanResult result : results) {
 					Log.i("ScanResult - Results", result.toString());
 				}
 			}
 			@Override
 			public void onScanFailed(int errorCode) {
 				System.out.println("BLE// onScanFailed");
 				Log.e("Scan Failed", "Error Code: " + errorCode);
             }
         };

	public void onClickTstAdd(View view) {
		// Adds a fixed test row. Its empty status never equals "Connect" or "Disconnect", so
		// tapping it only shows the toast.
		bltAdapter.add(new bltRecord("EEEEE", "55:55:55:55:55:55", -70, ""));
		bltAdapter.notifyDataSetChanged();
	}

	public void onClickTstClr(View view) {
		mMain.showDialog();
	}

	private void scanLeDevice() {
		// Bluetooth may have been switched on after onCreate, which then made no scanner.
		if(bleScanner==null)
			CreateScaner();
		if (bScanning == true || bleScanner==null)
			return;
		// Stops scanning after a pre-defined scan period.
		Thread thread = new Thread() {
			public void run() {
				// startScan runs on this worker thread, which then sleeps for the whole scan
				// period while results arrive through mScanCallback.
				bleScanner.startScan(scanFilters,settings,mScanCallback);
 				bScanning = true;
 				try {
 					Thread.sleep(SCAN_PERIOD);
 					// If the scan was already stopped, or a newer scan has started since, no
 					// message is sent, and the stop below does nothing.
 					if(bScanning && mScanThread==this){
 						Message message = mHandler.obtainMessage();
 						message.what = 1;
 						mHandler.sendMessage(message);
 					}
				} catch (InterruptedException e) {
						e.printStackTrace();
				}
				if(mScanThread==this)
					stopScanLeDevice();
	 		}
 		};
 		// Recorded before start, so the thread's own check against mScanThread sees itself. A
 		// later call replaces it and makes this thread's end-of-period stop do nothing.
 		mScanThread = thread;
 		thread.start();
		}

	private void stopScanLeDevice() {
		// bleScanner is non-null whenever bScanning is true, since only a started scan sets the
		// flag.
		if(bScanning)
			bleScanner.stopScan(mScanCallback);
		bScanning = false;
	}

	private class bltArrayAdapter extends ArrayAdapter<bltRecord> {
		public bltArrayAdapter(Context context) {
			super(context, R.layout.bt_item_ph, bltArray);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			bltRecord rec = getItem(position);
			// A recycled row keeps the layout it was inflated with; the phone or tablet layout is
			// picked only for new rows, by the same disp_size test as onCreate.
			if (view == null) {
				if(mMain.disp_size < mMain.disp_thresh){
					view = LayoutInflater.from(getContext()).inflate(R.layout.bt_item_ph, null);
		}else{
					view = LayoutInflater.from(getContext()).inflate(R.layout.bt_item_tb, null);
		}

		}
			((TextView) view.findViewById(R.id.textBTName)).setText(rec.bltName);
			// RSSI in dBm is mapped to six icons by descending thresholds: below -85 gives signal,
			// below -80 signal1, below -60 signal2, below -50 signal3, below -30 signal4, and
			// anything else signal5. For example, -70 fails the first two tests and gets signal2.
			if(rec.mRSSI < -85){
				((ImageView)view.findViewById(R.id.im_rssi)).setImageResource(R.drawable.signal);
			}else if(rec.mRSSI<-80){
				((ImageView)view.findViewById(R.id.im_rssi)).setImageResource(R.drawable.signal1);
				}else if(rec.mRSSI<-60){
					((ImageView)view.findViewById(R.id.im_rssi)).setImageResource(R.drawable.signal2);
					}else if(rec.mRSSI<-50){
						((ImageView)view.findViewById(R.id.im_rssi)).setImageResource(R.drawable.signal3);
						}else if(rec.mRSSI<-30){
							((ImageView)view.findViewById(R.id.im_rssi)).setImageResource(R.drawable.signal4);
							}else{
								((ImageView)view.findViewById(R.id.im_rssi)).setImageResource(R.drawable.signal5);
			}
			// Status shows on every item until connected, then only on the selected device
	        if(!mMain.mDiscovered && !mMain.mConnected && !mMain.mConnecting)
	        {
				((TextView) view.findViewById(R.id.status)).setText(rec.bltStatus);
				((TextView) view.findViewById(R.id.status)).setVisibility(View.VISIBLE);
	        }
	        else{
    			if(DevNum==position){
    				((TextView) view.findViewById(R.id.status)).setVisibility(View.VISIBLE);
            		((TextView) view.findViewById(R.id.status)).setText(rec.bltStatus);
    			}else{
    				((TextView) view.findViewById(R.id.status)).setVisibility(View.INVISIBLE);
    			}
	        }
 	        
 			return view;
		}
	}

	public static class bltRecord {
		public String bltName, bltAddress, bltRSSI = "", bltStatus = "";
		public int mRSSI;

		/**
		 * The string form must parse as an int, or Integer.parseInt throws NumberFormatException.
		 * Both constructors keep bltRSSI and mRSSI in step.
		 */
		public bltRecord(String btl_Name, String btl_Address, String btl_RSSI, String btl_Status) {
			bltName = btl_Name;
			bltAddress = btl_Address;
			bltRSSI = btl_RSSI;
			bltStatus = btl_Status;
			mRSSI = Integer.parseInt(btl_RSSI);
		}
		public bltRecord(String btl_Name, String btl_Address, int rssi, String btl_Status) {
			bltName = btl_Name;
			bltAddress = btl_Address;
			bltRSSI = Integer.toString(rssi);
			bltStatus = btl_Status;
			mRSSI = rssi;
		}
	}
}
