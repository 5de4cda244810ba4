/*
 * Checks the Bluetooth sync screen under Robolectric's Bluetooth shadows, after setUp grants the
 * screen's permissions and turns location on. One test bonds a single device, presses scan, then
 * presses send twice. The first send connects, and the second writes a nine-byte packet that the
 * socket shadow captures. The other test removes Bluetooth support and checks the message shown.
 * Both read the screen's controller field directly.
 */
package gmin.app.reservations.ts.free.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.location.LocationManager;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import java.io.DataInputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BTmainActivityTest {
    Application app;

    /** The screen's permissions are granted and location is on, as a user's first run leaves them. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    @Test
    public void scanThenSendWritesTheSyncPacketToThePairedDevice() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Only this one device is bonded, so it is the only paired device the screen can use.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BTmainActivity screen = Robolectric.buildActivity(BTmainActivity.class).setup().get();

        screen.findViewById(R.id.btnscan).performClick();
        // Scanning must leave the adapter discovering.
        assertTrue(adapter.isDiscovering());
        screen.findViewById(R.id.btnsend).performClick();
        // The connection is polled with sleeps rather than looper idling, up to 100 × 20 ms, about
        // two seconds, before the assertion.
        for (int i = 0; i < 100 && !screen.controller.isConnected(); i++) {
            Thread.sleep(20);
        }
        assertTrue(screen.controller.isConnected());
        // This second press, made once connected, is the one that writes the packet.
        screen.findViewById(R.id.btnsend).performClick();

        byte[] packet = new byte[9];
        // The socket shadow's output sink holds what the screen wrote; readFully waits for nine
        // bytes or throws EOFException if the stream ends first.
        new DataInputStream(shadowOf(screen.controller.socket).getOutputStreamSink()).readFully(packet);
        assertArrayEquals(new byte[] {2, 0, 0, 0, 0, 0x04, (byte) 0xD6, 0x15, 0x6A}, packet);
    }

    @Test
    public void scanWithoutBluetoothShowsNoBluetoothMessage() {
        // Bluetooth support is switched off before the screen is built.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BTmainActivity screen = Robolectric.buildActivity(BTmainActivity.class).setup().get();

        screen.findViewById(R.id.btnscan).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.progress_text);
        assertEquals(app.getString(R.string.txt_btlbl), message.getText().toString());
        // On the no-support path the screen shows the message and leaves controller null.
        assertNull(screen.controller);
    }
}
