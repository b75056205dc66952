/*
 * Exercises the Bluetooth path of MainActivity against a Robolectric-paired device. pair sets up a
 * bonded device and captures the socket the app will use, and read waits for bytes in that
 * socket's output sink. The tests cover three cases: a start where the connect permission is asked
 * for and later granted, a refused request, and a paired device with another name that receives
 * nothing.
 */
package com.example.freeplan2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

public class BluetoothTest extends AppTest {

    /** Pairs a device of that name and hands back the RFCOMM socket that the app gets. */
    private BluetoothSocket pair(String name) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // Granted only around socket creation and withdrawn at once, so each test decides through
        // launch whether the activity finds the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return socket;
    }

    /**
     * Waits up to about five seconds for length bytes, then requires one read to return exactly
     * that many.
     */
    private static String read(InputStream sink, int length) throws Exception {
        waitFor(() -> {
            try {
                return sink.available() >= length;
            } catch (Exception e) {
                // An error from available counts as not ready yet, so polling goes on.
                return false;
            }
        });
        byte[] bytes = new byte[length];
        assertEquals(length, sink.read(bytes));
        return new String(bytes);
    }

    @Test
    public void startAsksForGrantThenSendsToFreePlan2() throws Exception {
        BluetoothSocket socket = pair("FreePlan2");
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        MainActivity activity = launch(false);
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        // Set-up is still held open while the request is unanswered.
        assertFalse(activity.done);

        // Granting at the application level, without answering the request callback, is enough for
        // set-up to finish.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        waitFor(() -> activity.done);
        activity.findViewById(R.id.b_stars).performClick();
        activity.findViewById(R.id.b_planets).performClick();
        // Ten bytes: the two five-byte commands in click order.
        assertEquals(":PSo#:PPo#", read(sink, 10));

        // Called here so the socket and thread checks run after teardown; the @After call then
        // skips this already destroyed activity.
        destroy();
        assertFalse(socket.isConnected());
        assertEquals(Collections.emptyList(), setUpThreads());
    }

    @Test
    public void refusedGrantEndsSetUpWithoutConnecting() throws Exception {
        BluetoothSocket socket = pair("FreePlan2");
        MainActivity activity = launch(false);
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // Answers request code 1 with a refusal, as the system dialog would.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_DENIED});
        waitFor(() -> activity.done);
        assertTrue(activity.done);
        assertFalse(socket.isConnected());
    }

    @Test
    public void otherDeviceGetsNothing() throws Exception {
        InputStream sink = shadowOf(pair("Headset")).getOutputStreamSink();
        MainActivity activity = start();
        activity.findViewById(R.id.b_stars).performClick();
        // Gives any sender time to write before the sink is checked.
        Thread.sleep(300);
        assertEquals(0, sink.available());
        // With no matching device the command stays queued in btsendstr.
        assertEquals(":PSo#", sent(activity));
    }
}
