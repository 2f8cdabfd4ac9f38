package com.vallelia.bluetooth.datastorage;

import com.facebook.react.bridge.WritableMap;

/** Receives the results of IDODataStorage's reads. */
public interface IDODataService {
    void onGetSleepData(WritableMap data);

    void onGetHistorySleep(WritableMap data);
}
