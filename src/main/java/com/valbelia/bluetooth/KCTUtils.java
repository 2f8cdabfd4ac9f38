package com.valbelia.bluetooth;

import java.util.Locale;

public class KCTUtils {
    /**
     * The address a watch advertises in DFU mode: the saved one with its last byte plus one, FF
     * wrapping to 00. For example, "C1:02:03:04:05:FF" gives "C1:02:03:04:05:00".
     */
    public static String getNewMac(String mac) {
        int split = mac.lastIndexOf(':') + 1;
        int last = (Integer.parseInt(mac.substring(split), 16) + 1) & 0xFF;
        return mac.substring(0, split).toUpperCase(Locale.ENGLISH) + String.format(Locale.ENGLISH, "%02X", last);
    }

    /**
     * The watch's weekday bits in the order JS reads them: padded to 7 digits and reversed, so the
     * first character is the first weekday. For example, "11" gives "1100000".
     */
    public static String repeatCorrection(String bits) {
        String padded = String.format(Locale.ENGLISH, "%7s", bits).replace(' ', '0');
        return new StringBuilder(padded).reverse().toString();
    }
}
