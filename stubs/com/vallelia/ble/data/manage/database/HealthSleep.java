package com.vallelia.ble.data.manage.database;

/** Stand-in for the watch SDK's sleep night: when it ended and its minutes. */
public class HealthSleep {
    public int year;
    public int month;
    public int day;
    public int endHour;
    public int endMinute;
    public int totalSleepMinutes;
    public int lightSleepMinutes;
    public int deepSleepMinutes;
}
