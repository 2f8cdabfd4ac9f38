package com.valbelia.bluetooth;

/**
 * Joins the listeners to the watch SDK: data parsed from the watch goes to receiveListener, and
 * connection events to connectListener.
 */
public class KCTBluetoothService {
    public final KCTReceiveListener receiveListener;
    public final KCTConnectListener connectListener;

    public KCTBluetoothService() {
        receiveListener = new KCTReceiveListener(this);
        connectListener = new KCTConnectListener(receiveListener);
        KCTBluetoothManager.getInstance().registerListener(connectListener);
    }

    public void setDFUState(boolean DFU) {
        connectListener.setDFU(DFU);
    }
}
