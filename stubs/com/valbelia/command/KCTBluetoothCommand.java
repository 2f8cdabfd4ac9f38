package com.valbelia.command;

import android.content.Context;

/**
 * Stand-in for the watch SDK's parser of watch data, in a plain format of its own: the first byte
 * is the command type, each further byte one int value (0 to 255).
 */
public class KCTBluetoothCommand {
    private static final KCTBluetoothCommand instance = new KCTBluetoothCommand();

    public static KCTBluetoothCommand getInstance() {
        return instance;
    }

    public void d2a_command_Parse(Context context, byte[] data, IReceiveListener listener) {
        Object[] values = new Object[data.length - 1];
        for (int i = 1; i < data.length; i++) {
            values[i - 1] = data[i] & 0xFF;
        }
        listener.onReceive(data[0], true, values);
    }
}
