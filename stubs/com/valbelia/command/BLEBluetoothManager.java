package com.valbelia.command;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Stand-in for the watch SDK's packet builder, in a plain format of its own: the first byte is
 * the command type, each further byte one value.
 */
public class BLEBluetoothManager {
    private static final byte SET_TIME = 1;
    private static final byte SET_SYSTEM_DATA = 2;

    /** The phone's clock: year since 2000, month, day, hour, minute, second. */
    public static byte[] BLE_COMMAND_a2d_settime_pack() {
        Calendar now = Calendar.getInstance();
        return new byte[]{SET_TIME, (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)};
    }

    /** The phone's settings: 1 for a 24-hour clock, else 0. */
    public static byte[] BLE_COMMAND_a2d_setSystemData_pack(Context context) {
        return new byte[]{SET_SYSTEM_DATA, (byte) (DateFormat.is24HourFormat(context) ? 1 : 0)};
    }
}
