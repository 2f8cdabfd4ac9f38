package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Stand-in for React Native's ReactApplicationContext: the application's context, and the JS
 * event emitter that whoever plays JS sets in {@link #jsEventEmitter}.
 */
public class ReactApplicationContext extends ContextWrapper {
    public DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsEventEmitter);
    }
}
