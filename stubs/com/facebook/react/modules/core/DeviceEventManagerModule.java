package com.facebook.react.modules.core;

/** Stand-in for React Native's DeviceEventManagerModule: only its JS event emitter. */
public class DeviceEventManagerModule {
    /** Hands each event to whoever plays JS. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
