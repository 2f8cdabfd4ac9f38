package com.valbelia.bluetooth;

import com.valbelia.bluetooth.callback.IConnectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the watch SDK's Bluetooth manager: there is no watch here. It keeps what it was
 * asked (packets sent, scan, DFU request) and the registered listener, through which a run plays
 * the watch.
 */
public class KCTBluetoothManager {
    private static final KCTBluetoothManager instance = new KCTBluetoothManager();

    public IConnectListener listener;
    public final List<byte[]> sentCommands = new ArrayList<>();
    public boolean scanning;
    public String dfuPath;
    public String dfuAddress;

    public static KCTBluetoothManager getInstance() {
        return instance;
    }

    public void registerListener(IConnectListener listener) {
        this.listener = listener;
    }

    public void scanDevice(boolean scan) {
        scanning = scan;
    }

    public void sendCommand_a2d(byte[] data) {
        sentCommands.add(data);
    }

    public void upgrade_DFU(String path, String address) {
        dfuPath = path;
        dfuAddress = address;
    }
}
