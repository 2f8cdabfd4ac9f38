/*
 * Exposes the watch and sleep-store features to JavaScript as the native module "CoreManager". The
 * constructor puts the context and this module on the KCTService singleton, builds the Bluetooth
 * service, then sets up the sleep store and registers this module as its callback. Sleep reads
 * answer later through the two callbacks, which pass each result on as a "sleep" or
 * "history-sleep" event. startActivity and updateFirmware only set shared fields that the
 * listeners act on later.
 */
package com.reactlibrary;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.valbelia.bluetooth.KCTBluetoothService;
import com.valbelia.bluetooth.KCTService;
import com.vallelia.bluetooth.datastorage.IDODataService;
import com.vallelia.bluetooth.datastorage.IDODataStorage;

/** The module JS calls: it starts both watch sides and sends their results to JS as events. */
public class CoreManager extends ReactContextBaseJavaModule implements IDODataService {
    public final KCTBluetoothService bluetoothService;

    public CoreManager(ReactApplicationContext reactContext) {
        super(reactContext);
        // KCTConnectListener reads this context when its class loads, so it is set first.
        KCTService.getInstance().context = reactContext;
        // This is set before the Bluetooth service is built, so events that the listeners raise
        // already have a module to go through.
        KCTService.getInstance().coreManager = this;
        bluetoothService = new KCTBluetoothService();
        IDODataStorage.init(reactContext);
        IDODataStorage.registerCallbacks(this);
    }

    @Override
    public String getName() {
        return "CoreManager";
    }

    public void sendEvent(String eventName, WritableMap params) {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @Override
    public void onGetSleepData(WritableMap data) {
        sendEvent("sleep", data);
    }

    @Override
    public void onGetHistorySleep(WritableMap data) {
        sendEvent("history-sleep", data);
    }

    @ReactMethod
    public void getSleepData(String date) {
        IDODataStorage.getSleepData(date);
    }

    @ReactMethod
    public void getHistorySleep() {
        IDODataStorage.getHistorySleep();
    }

    @ReactMethod
    public void deleteAllDbData() {
        IDODataStorage.deleteAllDbData(getReactApplicationContext());
    }

    @ReactMethod
    public void startActivity() {
        // The value 1 marks that an activity was asked for. WatchTest sees it back at 0 once the
        // activity completes.
        KCTService.getInstance().activityStatus = 1;
    }

    @ReactMethod
    public void updateFirmware(String path) {
        KCTService.getInstance().updateFirmwarePath = path;
    }
}
