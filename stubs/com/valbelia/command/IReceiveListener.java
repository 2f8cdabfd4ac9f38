package com.valbelia.command;

/** Stand-in for the watch SDK's callback of parsed watch data. */
public interface IReceiveListener {
    void onReceive(int commandType, boolean success, Object... objects);
}
