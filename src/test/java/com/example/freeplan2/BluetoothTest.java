package com.example.freeplan2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

public class BluetoothTest extends AppTest {

    /** Pairs a device of that name and hands back what the app writes to its RFCOMM socket. */
    private InputStream pair(String name) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return sink;
    }

    private static String read(InputStream sink, int length) throws Exception {
        waitFor(() -> {
            try {
                return sink.available() >= length;
            } catch (Exception e) {
                return false;
            }
        });
        byte[] bytes = new byte[length];
        assertEquals(length, sink.read(bytes));
        return new String(bytes);
    }

    @Test
    public void startAsksForGrantThenSendsToFreePlan2() throws Exception {
        InputStream sink = pair("FreePlan2");
        MainActivity activity = launch(false);
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        assertFalse(activity.done);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        waitFor(() -> activity.done);
        activity.findViewById(R.id.b_stars).performClick();
        activity.findViewById(R.id.b_planets).performClick();
        assertEquals(":PSo#:PPo#", read(sink, 10));
    }

    @Test
    public void otherDeviceGetsNothing() throws Exception {
        InputStream sink = pair("Headset");
        MainActivity activity = start();
        activity.findViewById(R.id.b_stars).performClick();
        Thread.sleep(300);
        assertEquals(0, sink.available());
        assertEquals(":PSo#", sent(activity));
    }
}
