/*
 * KCTBluetoothService registers its KCTConnectListener with the manager as this callback type.
 */
package com.valbelia.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;

/** Stand-in for the watch SDK's connection callback. */
public interface IConnectListener {
    void onConnectState(int state);

    void onConnectDevice(BluetoothDevice device);

    void onScanDevice(BluetoothLeDevice device);

    void onCommand_d2a(byte[] data);
}
