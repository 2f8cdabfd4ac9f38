/*
 * Plain holder for device status values as public mutable ints with no logic; MODE_DISABLE (0) and
 * MODE_ENABLE (1) are declared beside mode.
 */
package com.vallelia.bluetooth;

public class IDOInfo {
    public static final int MODE_DISABLE = 0;
    public static final int MODE_ENABLE  = 1;
    public int mode;
    public int battStatus;
    public int energe;
    public int deivceId;
    public int platform;
    public int firmwareVersion;
    public int pairFlag;
    public int bind_confirm_timeout;
    public int bind_confirm_method;
    public int reboot;

}
