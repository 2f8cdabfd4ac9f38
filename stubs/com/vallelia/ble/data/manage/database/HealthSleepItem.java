package com.vallelia.ble.data.manage.database;

/** Stand-in for the watch SDK's sleep phase: its status and its length in minutes. */
public class HealthSleepItem {
    public int sleepStatus;
    public int offsetMinute;
}
