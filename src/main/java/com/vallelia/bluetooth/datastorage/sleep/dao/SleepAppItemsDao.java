/*
 * Room queries over the phase items of one night, all keyed by appDataId, the owning night's
 * sleepId: insert one, list them, or delete them all.
 */
package com.vallelia.bluetooth.datastorage.sleep.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.vallelia.bluetooth.datastorage.sleep.entity.SleepAppItem;

import java.util.List;

@Dao
public interface SleepAppItemsDao {
    @Query("DELETE FROM SleepAppItem WHERE appDataId = :appDataId")
    void deleteAllByAppId(int appDataId);

    @Insert
    void insert(SleepAppItem item);

    @Query("SELECT * FROM SleepAppItem WHERE appDataId = :appDataId")
    List<SleepAppItem> getItemsByAppData(int appDataId);
}
