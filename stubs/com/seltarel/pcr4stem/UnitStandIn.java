package com.seltarel.pcr4stem;

/*
 * Stand-in for the PCR unit, a device that is not rebuilt here: it plays the unit on Robolectric's
 * Bluetooth LE shadows, plainly, and is no model of one. It advertises service
 * 4d494e49-4f4e-4550-4352-2016100001A0 under its name, accepts a connection and speaks the app's
 * messages, ASCII and comma-separated, on three characteristics of that service:
 *   ...01A1 CMD, written by the app: "C,n" command n (0 stop, 1 start, 2 pause at the end of the
 *           extension step, 3 resume, 4 the finished run is dealt with); "P,line" the protocol to
 *           run next, a line as in the protocol files;
 *   ...01A2 FIELDS, read by the app: "firmware revision,state";
 *   ...01A3 STATUS, notified once a second:
 *           "state,stage,cycle,temperature,remaining s,elapsed s,dwell,lid"
 *           state 0 idle, 1 running, 2 pause pending, 3 paused; remaining -1 is forever; dwell 1
 *           while the block moves to the stage's temperature, 0 while it holds it; lid 0 closed.
 * While it runs, the block moves 4 degrees a second toward the stage's temperature and the stage's
 * time counts down once it is there.
 */

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class UnitStandIn {
	public static final String ADDRESS = "00:11:22:33:44:55";

	private final String name;
	private final int rssi, fwrev;
	/** Whether it answers a connection at all. */
	public boolean answers = true;
	/** 0 closed; set by the caller to open the lid. */
	public int lid;
	/** The protocol line it holds, and the commands it was sent. */
	public String protocol;
	public final List<Integer> commands = new ArrayList<Integer>();

	private int state, stage, cycle, remaining = -1, elapsed, dwell;
	private double temperature = 25;
	private boolean fresh;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private final BluetoothGattService service = new BluetoothGattService(MainActivity.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic cmd = new BluetoothGattCharacteristic(MainActivity.CMD,
			BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	private final BluetoothGattCharacteristic fields = new BluetoothGattCharacteristic(MainActivity.FIELDS,
			BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
	private final BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(MainActivity.STATUS,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	private final Handler handler = new Handler(Looper.getMainLooper());
	// when the next status is due: a second after the last one was due, however long the app took
	private long next;

	public UnitStandIn(String name, int rssi, int fwrev) {
		this.name = name;
		this.rssi = rssi;
		this.fwrev = fwrev;
		status.addDescriptor(new BluetoothGattDescriptor(MainActivity.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(cmd);
		service.addCharacteristic(fields);
		service.addCharacteristic(status);
	}

	/** Switches the unit on: it advertises, and takes connections, from now on. */
	public void on() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		Shadows.shadowOf(device).setName(name);
		Shadows.shadowOf(device).setGattConnectionInterceptor(this::connected);
		next = SystemClock.uptimeMillis();
		handler.post(this::tick);
	}

	private void connected(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadow = Shadows.shadowOf(gatt);
		shadow.addDiscoverableService(service);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int s, int newState) {
				app.onConnectionStateChange(g, s, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int s) {
				app.onServicesDiscovered(g, s);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
				app.onDescriptorWrite(g, d, s);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int s) {
				app.onCharacteristicRead(g, c, value, s);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
				received(new String(c.getValue()));
				app.onCharacteristicWrite(g, c, s);
			}
		});
		fields.setValue(fwrev + "," + state);
		if (answers)
			handler.post(() -> shadow.notifyConnection(ADDRESS));
	}

	private void received(String message) {
		String body = message.substring(2);
		if (message.startsWith("P,")) {
			protocol = body;
			fresh = true;
			return;
		}
		int command = Integer.parseInt(body);
		commands.add(command);
		if (command == 0) {
			state = 0;
		} else if (command == 1 && protocol != null) {
			begin();
		} else if (command == 2 && state == 1) {
			state = 2;
		} else if (command == 3 && state == 3) {
			if (fresh)
				begin();
			state = 1;
		}
		fields.setValue(fwrev + "," + state);
	}

	private String[] items() {
		return protocol.split(",");
	}

	private int mode() {
		return Integer.parseInt(items()[1]);
	}

	// both kinds of line hold a stage's temperature and time at 3+2*stage and 4+2*stage
	private int temperatureOf(int stage) {
		return Integer.parseInt(items()[3 + stage * 2]);
	}

	private int timeOf(int stage) {
		return Integer.parseInt(items()[4 + stage * 2]);
	}

	private void begin() {
		state = 1;
		elapsed = 0;
		fresh = false;
		cycle = 0;
		enter(mode() == 1 && timeOf(0) <= 0 ? 1 : 0);
	}

	private void enter(int next) {
		stage = next;
		if (mode() == 1 && stage == 1)
			cycle++;
		boolean last = mode() == 0 ? stage == 1 : stage == 5;
		remaining = last ? -1 : timeOf(stage);
	}

	// the stage after this one
	private int after() {
		if (mode() == 0 || stage == 0 || stage == 1 || stage == 2 || stage == 4)
			return stage + 1;
		if (cycle < Integer.parseInt(items()[2]))
			return 1;
		return timeOf(4) > 0 ? 4 : 5;
	}

	private void tick() {
		if (state == 1 || state == 2) {
			elapsed++;
			double target = temperatureOf(stage);
			temperature += Math.max(-4, Math.min(4, target - temperature));
			dwell = temperature == target ? 0 : 1;
			if (dwell == 0 && remaining > 0 && --remaining == 0) {
				boolean pauses = state == 2 && (mode() == 0 ? stage == 0 : stage >= 3);
				enter(after());
				if (pauses)
					state = 3;
			}
			fields.setValue(fwrev + "," + state);
		}
		advertise();
		notifyStatus();
		handler.postAtTime(this::tick, next += 1000);
	}

	// advertising: the active scans whose filters match see the unit
	private void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter.getBluetoothLeScanner() == null)
			return;
		ShadowBluetoothLeScanner scanner = Shadows.shadowOf(adapter.getBluetoothLeScanner());
		ScanResult result = new ScanResult(adapter.getRemoteDevice(ADDRESS), record(), rssi, 0);
		for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<ShadowBluetoothLeScanner.ScanParams>(scanner.getActiveScans())) {
			for (ScanFilter filter : scan.scanFilters()) {
				if (filter.matches(result)) {
					scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
					break;
				}
			}
		}
	}

	// advertising data: the service's 128-bit UUID and the complete name
	private ScanRecord record() {
		ByteArrayOutputStream ad = new ByteArrayOutputStream();
		ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		uuid.putLong(MainActivity.SERVICE.getLeastSignificantBits()).putLong(MainActivity.SERVICE.getMostSignificantBits());
		ad.write(17);
		ad.write(0x07);
		ad.write(uuid.array(), 0, 16);
		ad.write(name.length() + 1);
		ad.write(0x09);
		ad.write(name.getBytes(), 0, name.length());
		return ScanRecord.parseFromBytes(ad.toByteArray());
	}

	private void notifyStatus() {
		if (gatt == null || !Shadows.shadowOf(gatt).isConnected())
			return;
		status.setValue(state + "," + stage + "," + cycle + "," + Math.round(temperature) + "," + remaining + ","
				+ elapsed + "," + dwell + "," + lid);
		app.onCharacteristicChanged(gatt, status);
	}
}
