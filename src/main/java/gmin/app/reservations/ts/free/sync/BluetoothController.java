/*
 * Keeps a list of candidate devices and at most one open RFCOMM socket. startDiscovery has to run
 * before connect: it refills the list with the bonded devices and registers a receiver that
 * appends each newly found device, skipping duplicates. connect then takes the first entry.
 * connect and write go onto the single worker thread, so a write queued after a connect runs once
 * that connect attempt has ended. A write that finds no socket is dropped. stop unregisters the
 * receiver and can also close the socket.
 */
package gmin.app.reservations.ts.free.sync;

import app.ui.DatabaseHelper;
import app.ui.SettingsStore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bluetooth side of BTmainActivity: discovery collects the paired devices and the ones found
 * nearby, connect opens a serial (RFCOMM) link to the first of them, and write sends a packet on
 * it. Connecting and writing run on one background thread, in the order they were asked for.
 */
@SuppressLint("MissingPermission")
public class BluetoothController {
    /**
     * Fixed service UUID passed to createRfcommSocketToServiceRecord for every connect.
     */
    private static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Null when the system returns no BluetoothManager; stop checks for that before using it.
     */
    final BluetoothAdapter adapter;
    private final Context context;
    /**
     * Guarded by its own monitor, because the found-device receiver adds to it while connect reads
     * from it.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private BroadcastReceiver foundReceiver;
    /**
     * volatile because the worker thread replaces it while isConnected and stop read it from the
     * caller's thread.
     */
    volatile BluetoothSocket socket;

    public BluetoothController(Activity activity, DatabaseHelper dbHelper, SettingsStore prefs) {
        // Only the application context is kept, and the receiver is registered and unregistered on
        // it.
        this.context = activity.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager == null ? null : manager.getAdapter();
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public boolean isConnected() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    public void startDiscovery(Activity activity) {
        synchronized (devices) {
            devices.clear();
            devices.addAll(adapter.getBondedDevices());
        }
        // Registered once; later calls reuse it until stop clears it.
        if (foundReceiver == null) {
            foundReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    synchronized (devices) {
                        if (device != null && !devices.contains(device)) {
                            devices.add(device);
                        }
                    }
                }
            };
            ContextCompat.registerReceiver(context, foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND),
                    ContextCompat.RECEIVER_EXPORTED);
        }
        // A scan already running is cancelled, so the new scan starts over.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
    }

    /**
     * Connects to the first device the discovery reported; without one nothing happens.
     */
    public void connect() {
        final BluetoothDevice device;
        synchronized (devices) {
            if (devices.isEmpty()) {
                return;
            }
            device = devices.get(0);
        }
        worker.execute(() -> {
            adapter.cancelDiscovery();
            BluetoothSocket s = null;
            try {
                s = device.createRfcommSocketToServiceRecord(serialPortUuid);
                s.connect();
                // The new socket is stored before the old one is closed, and only after connect
                // succeeds, so a failed attempt never replaces a working link.
                BluetoothSocket old = socket;
                socket = s;
                if (old != null) {
                    try {
                        old.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException e) {
                // On failure the half-made socket is closed and the current socket, if there is
                // one, stays in place.
                e.printStackTrace();
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }

    public void write(byte[] packet) {
        // The bytes are copied at call time, so changing the caller's array afterwards does not
        // change what gets sent.
        final byte[] data = packet.clone();
        worker.execute(() -> {
            // The socket is read when the task runs, so any connect queued before this write has
            // finished by then.
            BluetoothSocket s = socket;
            if (s == null) {
                return;
            }
            try {
                s.getOutputStream().write(data);
                s.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Ends discovery; the link is closed too unless keepConnection is set.
     */
    public void stop(Context ctx, boolean keepConnection) {
        // Any exception from unregistering is swallowed and the field is cleared, so a second stop
        // skips this step.
        if (foundReceiver != null) {
            try {
                context.unregisterReceiver(foundReceiver);
            } catch (Exception e) {
            }
            foundReceiver = null;
        }
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        // With keepConnection set, the socket stays open and still usable by later writes.
        if (!keepConnection && socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
    }
}
