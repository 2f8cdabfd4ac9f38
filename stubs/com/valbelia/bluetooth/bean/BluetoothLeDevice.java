package com.valbelia.bluetooth.bean;

import android.bluetooth.BluetoothDevice;

/** Stand-in for the watch SDK's scan result: a device and its signal strength. */
public class BluetoothLeDevice {
    private final BluetoothDevice device;
    private final int rssi;

    public BluetoothLeDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
}
