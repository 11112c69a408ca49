package com.seltarel.pcr4stem;

import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Shadows;

/** Bluetooth is off when the app starts, and the user switches it on. */
public class BluetoothOffTest extends AppTestBase {
	@Override
	boolean bluetoothOn() {
		return false;
	}

	@Test
	public void aSearchOnceBluetoothIsOnFindsTheUnit() {
		Connect connect = tab("Connect");
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		click(connect, R.id.toggleButtonBluetoth);
		ListView list = ConnectTest.units(connect);
		StartApp.waitFor(() -> list.getCount() == 1, 10);
	}
}
