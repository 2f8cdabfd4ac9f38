/*
 * Room database that holds sleep nights and their phase items at schema version 1, with no
 * exported schema. It hands out one DAO for each of its two tables.
 */
package com.vallelia.bluetooth.datastorage;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.vallelia.bluetooth.datastorage.sleep.dao.SleepAppDataDao;
import com.vallelia.bluetooth.datastorage.sleep.dao.SleepAppItemsDao;
import com.vallelia.bluetooth.datastorage.sleep.entity.SleepAppData;
import com.vallelia.bluetooth.datastorage.sleep.entity.SleepAppItem;

@Database(entities = {SleepAppData.class, SleepAppItem.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract SleepAppDataDao SleepAppDataDao();

    public abstract SleepAppItemsDao SleepAppItemsDao();
}
