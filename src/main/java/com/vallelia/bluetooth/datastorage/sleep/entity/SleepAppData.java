package com.vallelia.bluetooth.datastorage.sleep.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One sleep night. Dates are "yyyy-MM-dd HH:mm:ss"; consumptionDate is epoch millis once read. */
@Entity
public class SleepAppData {
    @PrimaryKey
    public int sleepId;
    public String start;
    public String end;
    public String date;
    public String consumptionDate;
    public int deepSleepMinutes;
    public int lightSleepMinutes;
    public int totalSleepMinutes;
}
