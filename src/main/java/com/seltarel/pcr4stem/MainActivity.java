/*
 * Hosts the app's tabs and keeps the one Bluetooth LE link to the unit. CreateGattService
 * connects, and the callback discovers the service and switches on STATUS notifications;
 * mDiscovered, which gates every command, is set once that descriptor write is answered. Commands
 * are queued by Write and sent one at a time by WriteNext, each answered write releasing the next.
 * Each status notification is posted to the UI thread, where onStatus updates the shared unit
 * state and run log, hands the chain on to its next protocol when Run asked for it, and refreshes
 * the Run tab if it is showing. LoadFile and SetProtocol turn a protocol file into the
 * current-protocol fields that the tabs read.
 */
package com.seltarel.pcr4stem;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The app's start: a tab host for Connect, Config and, while a unit is connected, Run. It holds the
 * Bluetooth LE link to the unit, the unit's last reported state, the protocol chain and the run
 * log that the tabs read.
 *
 * The unit's messages, ASCII and comma-separated on the CMD, FIELDS and STATUS characteristics of
 * its service, are described at the top of stubs/UnitStandIn.java.
 */
public class MainActivity extends TabActivity {
	/**
	 * SERVICE holds the three characteristics. CCCD is the standard Client Characteristic
	 * Configuration descriptor, written in onServicesDiscovered to switch on STATUS notifications.
	 */
	public static final UUID SERVICE = UUID.fromString("4d494e49-4f4e-4550-4352-2016100001A0"),
		CMD = UUID.fromString("4d494e49-4f4e-4550-4352-2016100001A1"),
		FIELDS = UUID.fromString("4d494e49-4f4e-4550-4352-2016100001A2"),
		STATUS = UUID.fromString("4d494e49-4f4e-4550-4352-2016100001A3"),
		CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// display: screens under disp_thresh inches across get the phone layouts
	public double disp_size, disp_thresh = 6.5;
	public float disp_xdpi;

	// link
	public volatile boolean mConnecting, mConnected, mDiscovered, mInitRead;
	/**
	 * Set by Disconnect. While it is true, a disconnected event in the callback leaves the cleanup
	 * to Disconnect.
	 */
	public boolean mForceDisconnect;
	public String mDeviceName, mDeviceAddress;
	/**
	 * The firmware revision: the first field of the FIELDS read, filled in by
	 * onCharacteristicRead.
	 */
	public int FWrev;
	private BluetoothGatt mGatt;
	/**
	 * Commands waiting for the CMD characteristic, oldest first. It is guarded by this object's
	 * lock together with mWriting.
	 */
	private final LinkedList<String> mWrites = new LinkedList<String>();
	/**
	 * True while one write is in flight and its onCharacteristicWrite has not come back yet.
	 */
	private boolean mWriting;

	// unit state, from its notifications
	public int mCurState, mCurStage, mCurrTempr, mCurrCycle, mRemTime, mRunTime, mPrevTime, mDwell, mLidInd;
	/**
	 * mStopped starts true, so the first non-zero state reported begins a new run in onStatus.
	 * mJustStopped marks a stop that was not a chain hand-over.
	 */
	public boolean mStopped = true, mJustStopped, mFirstRun;

	// current protocol, and the chain: mProtList holds the lines last first, so it runs from
	// mProtList.size()-1 down to 0
	public int Mode = 1, CyclesNum;
	/**
	 * Temperature and time by stage. A PCR protocol fills all six pairs; a Mode 0 protocol uses
	 * slot 0 for its constant temperature and slot 1 for the hold.
	 */
	public int[] CycleTemprArr = new int[6], CycleTimeArr = new int[6];
	/**
	 * mEnzim is only filled for a Mode 0 protocol; SetProtocol empties it for any other mode.
	 */
	public String mProtocolName = "", mEnzim = "";
	public List<String> mProtList = new ArrayList<String>();
	/**
	 * The index in mProtList of the protocol now loaded. It starts at size()-1 and counts down as
	 * the chain advances.
	 */
	public int mCurrProt;
	/**
	 * mRestart: Run wants the next protocol once the unit reports state 3 or 0. mReload: a
	 * hand-over is under way, so the start it causes is not taken for a new run in onStatus.
	 */
	public boolean mRestart, mReload;

	/**
	 * True while the Run tab is absent or hidden; AddRunTab and RemoveTab flip it.
	 */
	public boolean mNoRun = true;
	/**
	 * Tab indicator views in the order they were added, so index n is tab n: 0 Connect, 1
	 * Protocol, and 2 Run once it is added.
	 */
	private final List<View> mTabs = new ArrayList<View>();
	public File mOutputFolder;
	/**
	 * Static, so the samples outlive this activity instance. The log is cleared when a new run
	 * starts and appended to on every report of state 1 or 2.
	 */
	public static List<logRecord> logArray = new ArrayList<logRecord>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		disp_xdpi = dm.xdpi;
		// Diagonal in inches: each side in pixels is divided by its dpi and the two are combined
		// with hypot. For example, 1080x1920 at 420 dpi gives 2.57 and 4.57 inches, about 5.2
		// across, which is under 6.5.
		disp_size = Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);

		// Creates both protocol folders in app storage, where LoadFile reads, and in public
		// Documents. mkdirs just returns false for a folder that already exists.
		File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		for (String dir : new String[]{"PCRprotocols", "ConstTprotocols"}) {
			new File(getFilesDir(), "Protocols" + File.separator + dir).mkdirs();
			new File(docs, "Protocols" + File.separator + dir).mkdirs();
		}
		mOutputFolder = new File(docs, "OutputLogs");
		// mOutputFolder stays null when the log folder neither exists nor can be made, so anything
		// that uses it must check for null.
		if (!mOutputFolder.isDirectory() && !mOutputFolder.mkdirs())
			mOutputFolder = null;

		// Android 12 and later need the Bluetooth scan and connect permissions. From 6.0 up to 11,
		// an LE scan needs fine location instead. Below 6.0 nothing is asked at run time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 1);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

		// Connect becomes tab 0 and Protocol tab 1; AddRunTab adds Run later, as tab 2.
		AddTab("Connect", Connect.class);
		AddTab("Protocol", Config.class);
	}

	/**
	 * Uses its own TextView as the indicator and keeps it in mTabs, so the tab can later be hidden
	 * through its visibility instead of being removed.
	 */
	private void AddTab(String tag, Class<?> cls) {
		TextView tab = new TextView(this);
		tab.setText(tag);
		tab.setGravity(Gravity.CENTER);
		tab.setPadding(0, 24, 0, 24);
		mTabs.add(tab);
		TabHost host = getTabHost();
		host.addTab(host.newTabSpec(tag).setIndicator(tab).setContent(new Intent(this, cls)));
	}

	/**
	 * Adds the Run tab only when mTabs has no entry n yet; later calls just show the hidden
	 * indicator again. With n = 2 and two tabs present, size 2 <= 2, so Run is added.
	 */
	public void AddRunTab(int n) {
		if (mTabs.size() <= n)
			AddTab("Run", Run.class);
		mTabs.get(n).setVisibility(View.VISIBLE);
		mNoRun = false;
	}

	/**
	 * Hides the tab rather than removing it. If that tab is showing, the host first switches to
	 * tab 0 so the user is not left on a hidden tab.
	 */
	public void RemoveTab(int n) {
		if (mTabs.size() <= n)
			return;
		if (getTabHost().getCurrentTab() == n)
			getTabHost().setCurrentTab(0);
		mTabs.get(n).setVisibility(View.GONE);
		mNoRun = true;
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		// Shows the unit name and firmware only once mDiscovered is set.
		builder.setMessage(mDiscovered ? mDeviceName + "\nFirmware revision " + FWrev : "No unit connected");
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	/** Reads Protocols/name, one protocol a line, and makes its first protocol current. */
	public boolean LoadFile(String name) {
		// Each line is inserted at the front, so the file's first protocol ends up last, at
		// size()-1, where the chain starts; blank lines are skipped. For example, a file holding A
		// then B gives [B, A] with mCurrProt 1, which points at A.
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(getFilesDir(), "Protocols" + File.separator + name)));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.trim().length() > 0)
					lines.add(0, line.trim());
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// An empty file is refused the same way, keeping the old chain.
		if (lines.isEmpty())
			return false;
		mProtList = lines;
		mCurrProt = lines.size() - 1;
		SetProtocol(mCurrProt);
		return true;
	}

	/**
	 * Parses one comma-separated line into the current-protocol fields, and field 1 picks the
	 * layout. A bad number throws NumberFormatException and a short line throws
	 * ArrayIndexOutOfBoundsException; neither is caught here, so both reach the caller.
	 */
	private void SetProtocol(int n) {
		String[] items = mProtList.get(n).split(",");
		mProtocolName = items[0];
		Mode = Integer.parseInt(items[1]);
		// Digest A,0,,37,600,4,-1 gives an empty mEnzim (split keeps the empty third field), 37 C
		// for 600 s in slot 0, and 4 C with time -1 in slot 1.
		if (Mode == 0) {
			// name,0,enzyme,temperature,time,hold temperature,-1
			mEnzim = items[2];
			CyclesNum = 0;
			CycleTemprArr[0] = Integer.parseInt(items[3]);
			CycleTimeArr[0] = Integer.parseInt(items[4]);
			CycleTemprArr[1] = Integer.parseInt(items[5]);
			CycleTimeArr[1] = Integer.parseInt(items[6]);
		} else {
			// name,1,cycles, then six temperature,time pairs
			mEnzim = "";
			CyclesNum = Integer.parseInt(items[2]);
			for (int i = 0; i < 6; i++) {
				CycleTemprArr[i] = Integer.parseInt(items[3 + i * 2]);
				CycleTimeArr[i] = Integer.parseInt(items[4 + i * 2]);
			}
		}
	}

	/** Sends last_protocol's first protocol to the unit and shows it on the Run tab. */
	public void LoadProtocol() {
		// If last_protocol can't be read, nothing is sent and the tabs are left alone.
		if (!LoadFile("last_protocol"))
			return;
		// The P, prefix followed by the protocol line hands a protocol to the unit. Write drops it
		// when no discovered link exists.
		Write("P," + mProtList.get(mCurrProt));
		mRestart = false;
		mReload = false;
		// Switches to the Run tab (index 2) only if it is shown, then refreshes it if it is the
		// activity on screen.
		if (!mNoRun)
			getTabHost().setCurrentTab(2);
		if (getCurrentActivity() instanceof Run) {
			((Run) getCurrentActivity()).updateParams();
			((Run) getCurrentActivity()).UpdateButtons();
		}
	}

	/** After a run: the chain starts again at its first protocol, on the unit too. */
	public void ResetList() {
		// Both chain flags are cleared first, so the next status report is not taken for a
		// hand-over.
		mRestart = false;
		mReload = false;
		if (mProtList.isEmpty())
			return;
		mCurrProt = mProtList.size() - 1;
		SetProtocol(mCurrProt);
		Write("P," + mProtList.get(mCurrProt));
	}

	/** 0 stop, 1 start, 2 pause, 3 resume, 4 the finished run is dealt with. */
	public void SendCommand(int n) {
		// Commands share one queue with protocols, so a command written right after a P line
		// reaches the unit after it.
		Write("C," + n);
	}

	public void DelLastLog() {
		if (!logArray.isEmpty())
			logArray.remove(logArray.size() - 1);
	}

	public void CreateGattService() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// mDeviceAddress must be set first. autoConnect false makes a direct attempt. Results
		// arrive on mGattCallback off the UI thread, which is why onCharacteristicChanged posts to
		// it.
		mGatt = manager.getAdapter().getRemoteDevice(mDeviceAddress).connectGatt(this, false, mGattCallback);
	}

	public void startReadFields() {
		// Needs the service to be discovered; the answer arrives in onCharacteristicRead.
		if (mGatt != null)
			mGatt.readCharacteristic(mGatt.getService(SERVICE).getCharacteristic(FIELDS));
	}

	public void Disconnect() {
		// Set before disconnecting, so the STATE_DISCONNECTED callback leaves the cleanup to this
		// method.
		mForceDisconnect = true;
		if (mGatt != null) {
			mGatt.disconnect();
			mGatt.close();
		}
		ClearLink();
	}

	/**
	 * Synchronized with Write and WriteNext, so a reset can't interleave with queueing from
	 * another thread. Pending commands are dropped.
	 */
	private synchronized void ClearLink() {
		mGatt = null;
		mConnecting = false;
		mConnected = false;
		mDiscovered = false;
		mWrites.clear();
		mWriting = false;
	}

	// GATT takes one write at a time: the next goes out when the last is answered
	private synchronized void Write(String s) {
		// Commands sent with no link, or before discovery finishes, are dropped, not kept for
		// later.
		if (mGatt == null || !mDiscovered)
			return;
		mWrites.add(s);
		// Starts the pump only when it is idle; otherwise onCharacteristicWrite sends this command
		// after the one in flight.
		if (!mWriting)
			WriteNext();
	}

	/**
	 * Takes the oldest command. An empty queue or a lost link turns mWriting false, and so does a
	 * write the stack refuses; the pump then waits for the next Write, and anything still queued
	 * stays behind.
	 */
	private synchronized void WriteNext() {
		String s = mWrites.poll();
		mWriting = s != null && mGatt != null;
		if (mWriting) {
			BluetoothGattCharacteristic c = mGatt.getService(SERVICE).getCharacteristic(CMD);
			c.setValue(s);
			if (!mGatt.writeCharacteristic(c))
				mWriting = false;
		}
	}

	/** One status notification: state,stage,cycle,temperature,remaining,elapsed,dwell,lid. */
	void onStatus(String status) {
		// Runs on the UI thread. For example, 1,2,5,94,1200,300,15,1 gives state 1, stage 2, cycle
		// 5, 94 C, 1200 s left, 300 s elapsed on the unit, dwell 15 and lid 1.
		String[] f = status.trim().split(",");
		int state = Integer.parseInt(f[0]);
		// Leaving state 0 starts a new run and clears the log, unless the start belongs to a chain
		// hand-over (mReload).
		if (mStopped && state != 0 && !mReload) {
			// a new run
			logArray.clear();
			mFirstRun = true;
		}
		// A stop that Run did not set up as a hand-over raises mJustStopped for the tabs and drops
		// any hand-over in progress.
		if (!mStopped && state == 0 && !mRestart) {
			mJustStopped = true;
			mReload = false;
		}
		mCurState = state;
		mStopped = state == 0;
		mCurStage = Integer.parseInt(f[1]);
		mCurrCycle = Integer.parseInt(f[2]);
		mCurrTempr = Integer.parseInt(f[3]);
		mRemTime = Integer.parseInt(f[4]);
		// Adds mPrevTime, the total at the last hand-over, so the log keeps counting across linked
		// protocols. If the first protocol ended at 700 s, a report of 30 s gives 730.
		mRunTime = mPrevTime + Integer.parseInt(f[5]);
		mDwell = Integer.parseInt(f[6]);
		mLidInd = Integer.parseInt(f[7]);
		// Samples are logged only for reported states 1 and 2.
		if (state == 1 || state == 2)
			logArray.add(new logRecord(mRunTime, mCurrTempr));
		// Run sets mRestart at the end of a protocol, and the hand-over waits until the unit
		// reports state 3 or 0.
		if (mRestart && (state == 3 || state == 0))
			NextProtocol();
		if (getCurrentActivity() instanceof Run) {
			Run run = (Run) getCurrentActivity();
			run.refreshState();
			run.refreshContent();
			run.UpdateButtons();
		}
	}

	// The chain's hand-over: Run has paused or stopped the unit at the end of a protocol.
	private void NextProtocol() {
		// Keeps the elapsed total as the new base and steps down to the next line of mProtList. It
		// then sends that line, followed by command 3 (resume) if the reported state is 3, or
		// command 1 (start) if it is 0.
		mPrevTime = mRunTime;
		mCurrProt--;
		SetProtocol(mCurrProt);
		Write("P," + mProtList.get(mCurrProt));
		// Raised before the start command, so the state change that command causes is not taken
		// for a new run.
		mReload = true;
		SendCommand(mCurState == 3 ? 3 : 1);
		// Cleared after sending, so the next report of state 3 or 0 doesn't hand over again.
		mRestart = false;
		if (getCurrentActivity() instanceof Run)
			((Run) getCurrentActivity()).updateParams();
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Discovery starts as soon as the link is up; mDiscovered waits for the notification
			// descriptor write.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnected = true;
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED && !mForceDisconnect) {
				// link lost
				gatt.close();
				ClearLink();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERVICE);
			// Without the unit's service, the link stays connected but is never discovered, so
			// Write drops every command.
			if (service == null)
				return;
			BluetoothGattCharacteristic c = service.getCharacteristic(STATUS);
			gatt.setCharacteristicNotification(c, true);
			BluetoothGattDescriptor d = c.getDescriptor(CCCD);
			d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// Writing ENABLE_NOTIFICATION_VALUE to the STATUS descriptor makes the unit send
			// notifications; setCharacteristicNotification only turns on local delivery.
			gatt.writeDescriptor(d);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Marks the link usable for Write once the notification setup is answered.
			mConnecting = false;
			mDiscovered = true;
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			// FIELDS reads as firmware,state,... and only the first two fields are used. For
			// example, 413,0 gives FWrev 413 and a stopped unit.
			String[] f = new String(c.getValue()).trim().split(",");
			FWrev = Integer.parseInt(f[0]);
			mCurState = Integer.parseInt(f[1]);
			mStopped = mCurState == 0;
			mInitRead = true;
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			// Every answered write sends the next queued command; status is not looked at.
			WriteNext();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			// Copies the bytes into a String here, before posting to the UI thread, where onStatus
			// parses them.
			final String status = new String(c.getValue());
			runOnUiThread(new Runnable() {
				public void run() {
					onStatus(status);
				}
			});
		}
	};

	/** One sample of the run log: seconds from the start of the run, and degrees C. */
	public static class logRecord {
		public int time, tempr;

		public logRecord(int time, int tempr) {
			this.time = time;
			this.tempr = tempr;
		}

		/**
		 * One CSV line; for example, a sample at 730 s and 94 C gives 730,94.
		 */
		public String GetRecord() {
			return time + "," + tempr + "\n";
		}
	}
}
