package com.facebook.react.bridge;

/** Stand-in for React Native's Arguments: plain Java maps and arrays instead of native ones. */
public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }
}
