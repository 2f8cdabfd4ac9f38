package com.facebook.react.bridge;

import java.util.List;

/** Stand-in for React Native's ReactPackage: the app lists it, React Native asks it for modules. */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
