package com.facebook.react.bridge;

/** Stand-in for React Native's NativeModule: JS finds the module by this name. */
public interface NativeModule {
    String getName();
}
