package com.vallelia.bluetooth.datastorage.sleep.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One sleep phase of the night whose sleepId is appDataId. */
@Entity
public class SleepAppItem {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int appDataId;
    public int typeItem;
    public String startItem;
    public String endItem;
}
