/*
 * Room queries over stored nights: exact or LIKE matches on the start and end strings, whole-table
 * reads, single inserts and deletes, and stamping a night's consumptionDate by its sleepId.
 */
package com.vallelia.bluetooth.datastorage.sleep.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.vallelia.bluetooth.datastorage.sleep.entity.SleepAppData;

import java.util.List;

@Dao
public interface SleepAppDataDao {
    @Query("SELECT * FROM SleepAppData WHERE start = :start")
    List<SleepAppData> getSleepAppByStartDate(String start);

    /**
     * The caller supplies any wildcards. With "yyyy-MM-dd HH:mm:ss" dates, a pattern such as
     * "2023-05-20%" matches every night that starts that day.
     */
    @Query("SELECT * FROM SleepAppData WHERE start LIKE :pattern")
    List<SleepAppData> getSleepAppDataByStartDate(String pattern);

    @Query("SELECT * FROM SleepAppData WHERE `end` LIKE :pattern")
    List<SleepAppData> getSleepAppDataByEndDate(String pattern);

    @Query("SELECT * FROM SleepAppData")
    List<SleepAppData> getAll();

    @Insert
    void insert(SleepAppData data);

    @Delete
    void delete(SleepAppData data);

    @Query("UPDATE SleepAppData SET consumptionDate = :date WHERE sleepId = :sleepId")
    void addConsumptionDate(String date, int sleepId);
}
