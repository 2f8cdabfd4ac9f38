/*
 * Forwards Bluetooth connection events to the JavaScript side and drives the firmware-upgrade
 * (DFU) flow. onConnectState turns the raw state into a JS value and sends it as
 * "connect-state-changed". onConnectDevice saves the device address and name in the "bluetooth"
 * preferences and queues time and system-data commands for 3 seconds later. onScanDevice reads
 * that saved address: in DFU mode it starts the upgrade on the matching device, otherwise it
 * reports named devices as "scanned-device". The isDFU flag, set through setDFU, picks the branch
 * in both onConnectState and onScanDevice.
 */
package com.valbelia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.command.BLEBluetoothManager;
import com.valbelia.command.KCTBluetoothCommand;

public class KCTConnectListener implements IConnectListener {
    private final static String TAG = KCTConnectListener.class.getSimpleName();
    /**
     * Captured once when the class is loaded, so the KCTService instance must already hold its
     * context by then; a context set later is never seen here.
     */
    private final static Context mContext = KCTService.getInstance().context;
    private KCTReceiveListener receiveCallback;
    /**
     * When true, state 4 triggers a rescan and scan results start a firmware upgrade instead of
     * being reported.
     */
    private boolean isDFU;
    /**
     * Holds the raw state last passed to onConnectState, not the mapped JS value.
     */
    public int stateDevice;
    public void setDFU(boolean DFU){
        this.isDFU = DFU;
    }

    public boolean getDFU(){
        return this.isDFU;
    }

    public KCTConnectListener(KCTReceiveListener _receiveCallback) {
        receiveCallback = _receiveCallback;
    }

    @Override
    public void onConnectState(int state) {
        WritableMap params =  Arguments.createMap();
        // States other than 2, 3 and 4 are sent as -1.
        int jsState = -1;
        // Stored before mapping, so unknown codes are kept here even though JS receives -1.
        this.stateDevice = state;
        // maps the device connection state to the value sent to JS
        switch (state) {
            case 2: {
                jsState = 1;
                break;
            }

            case 3: {
                jsState = 2;
                break;
            }

            case 4: {
                    // In DFU mode the disconnect-like state is reported as -2. The thread sleeps 2
                    // seconds, then starts a scan whose results reach the DFU branch of
                    // onScanDevice. The event is sent only after the sleep and the scan call
                    // return.
                    if (isDFU){
                        jsState = -2;
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        KCTBluetoothManager.getInstance().scanDevice(true);//scan device

                    }else{
                        jsState = 0;
                    }
                break;
            }
        }

        // Example: state 3 maps through the switch to jsState 2, so JS receives {"state": 2}.
        params.putInt("state", jsState);
        KCTService.getInstance().coreManager.sendEvent("connect-state-changed", params);
    }

    @Override
    public void onConnectDevice(BluetoothDevice device) {
        // Posted to the main looper with a 3000 ms delay: first the set-time pack is sent, then
        // the system-data pack. The preference write below runs at once, before either command.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] a2d_settime_pack = BLEBluetoothManager.BLE_COMMAND_a2d_settime_pack();
                KCTBluetoothManager.getInstance().sendCommand_a2d(a2d_settime_pack);
                byte[] a2d_setSystemData_pack = BLEBluetoothManager.BLE_COMMAND_a2d_setSystemData_pack(mContext);
                KCTBluetoothManager.getInstance().sendCommand_a2d(a2d_setSystemData_pack);
                
            }
        }, 3000);

        SharedPreferences.Editor editor = mContext.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit();
        editor.putString("address", device.getAddress());
        editor.putString("addressName",device.getName());
        // commit writes synchronously, so the address is stored before a later DFU scan reads it.
        editor.commit();
    }

    @Override
    public void onScanDevice(BluetoothLeDevice leDevice) {
        if (isDFU){
            String savedAddress = mContext.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("address", "");
            // With no saved address there is nothing to match, so no upgrade is started.
            if(!TextUtils.isEmpty(savedAddress))
            {
                // The scanned address is compared with the output of KCTUtils.getNewMac, not with
                // the saved address. That converted address is also what upgrade_DFU receives.
                String address = KCTUtils.getNewMac(savedAddress);
                if (address.equals(leDevice.getDevice().getAddress())){
                    Log.i(TAG,"address = " + leDevice.getDevice().getAddress());
                    Log.e(TAG,"upgrade_DFU");
                    String firmwarePath = KCTService.getInstance().updateFirmwarePath;
                    KCTBluetoothManager.getInstance().upgrade_DFU(firmwarePath,address);
                }
            }
        }else{
            BluetoothDevice device = leDevice.getDevice();
            // Devices that report no name are not sent to JS.
            if (device.getName() != null) {
                WritableMap params =  Arguments.createMap();
                params.putString("name", device.getName());
                params.putString("deviceId", device.getAddress());
                params.putInt("RSSI", leDevice.getRssi());
                KCTService.getInstance().coreManager.sendEvent("scanned-device", params);
            }
        }
    }

    @Override
    public void onCommand_d2a(byte[] data) {
        // Parsing is delegated, and the listener from the constructor receives the decoded
        // results.
        KCTBluetoothCommand.getInstance().d2a_command_Parse(mContext, data, receiveCallback);
    }
}
