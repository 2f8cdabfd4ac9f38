/*
 * Stores sleep records and their items in a Room database and returns them to callers through a
 * registered IDODataService. init must run first to build db and the semaphore, and
 * registerCallbacks must set callback before the getter methods run, since their background
 * threads report through it. A single-permit semaphore wraps every database call except the one in
 * needIncreaseDay, so those calls run one at a time. This also lets deleteAllDbData swap db only
 * while no guarded call uses it. addSleepData replaces any record with the same start and then
 * adds its items; getHistorySleep returns every record and then stamps or purges old ones.
 */
package com.vallelia.bluetooth.datastorage;

import android.content.Context;

import androidx.room.Room;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.vallelia.ble.data.manage.database.HealthSleep;
import com.vallelia.ble.data.manage.database.HealthSleepItem;
import com.vallelia.bluetooth.datastorage.sleep.HelpersFunctions;
import com.vallelia.bluetooth.datastorage.sleep.entity.SleepAppData;
import com.vallelia.bluetooth.datastorage.sleep.entity.SleepAppItem;
import com.reactlibrary.R;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

public class IDODataStorage {
    private static final String TAG = IDODataStorage.class.getSimpleName();
    
    // if the data is older than 30 days, will be deleted from the database
    private final static int MAX_TIME_IN_DB = 30;
    /**
     * Set by registerCallbacks and read from the background threads of getSleepData and
     * getHistorySleep.
     */
    private static IDODataService callback;
    private static AppDatabase db;
    /**
     * One permit, so only one guarded database call runs at a time across all threads.
     */
    private static Semaphore semaphore;

    public static void init(Context context) {
        // db is built only on the first call, while the semaphore is created again on every call.
        if(db == null)
            db = Room.databaseBuilder(context,
                    AppDatabase.class, context.getString(R.string.db_name)).build();
        semaphore = new Semaphore(1);
    }

    public static void registerCallbacks(IDODataService _callback) {
        callback = _callback;
    }

    /**
     * Removes the database file named by db_name and builds the database again on a new file. Does
     * nothing when context is null.
     */
    public static void deleteAllDbData(Context context) {
        if (context != null) {
            try {
                // Held across close, delete and rebuild so no guarded call uses db while it is
                // closed. If the acquire is interrupted, nothing is deleted.
                semaphore.acquire();
                try {
                    db.close();
                    context.deleteDatabase(context.getString(R.string.db_name));
                    db = Room.databaseBuilder(context,
                            AppDatabase.class, context.getString(R.string.db_name)).build();
                } finally {
                    semaphore.release();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    public static void addSleepData(HealthSleep healthSleep, List<HealthSleepItem> sleepItemList) {
        if (healthSleep == null)
            return;

        SleepAppData sleepAppData = new SleepAppData();
        try {
            sleepAppData.start =  HelpersFunctions.getStartDateForAppData(healthSleep, false);
            // date and end both get the same formatted string, which getSleepData later searches
            // by.
            sleepAppData.date = sleepAppData.end = HelpersFunctions.getDateFormat( HelpersFunctions.getCalendarInstanceForAppData(healthSleep, false));
            // Keeps only the low 32 bits of the millisecond clock, so the value can be negative.
            // Items link back to this record through appDataId.
            sleepAppData.sleepId = (int) new Date().getTime();
            sleepAppData.deepSleepMinutes = healthSleep.deepSleepMinutes;
            sleepAppData.lightSleepMinutes = healthSleep.lightSleepMinutes;
            sleepAppData.totalSleepMinutes = healthSleep.totalSleepMinutes;

            semaphore.acquire();
            try {
                // Any earlier record with the same start string is deleted together with its
                // items. The new record is then inserted within the same semaphore hold.
                List<SleepAppData> sameStartData = db.SleepAppDataDao().getSleepAppByStartDate(sleepAppData.start);
                if (sameStartData != null && sameStartData.size() > 0) {
                    for (SleepAppData oldData : sameStartData) {
                        db.SleepAppDataDao().delete(oldData);
                        db.SleepAppItemsDao().deleteAllByAppId(oldData.sleepId);
                    }
                }

                db.SleepAppDataDao().insert(sleepAppData);
            } finally {
                semaphore.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted acquire leaves the record unsaved, so no items are added.
            return;
        }

        // Runs after the permit is released; each item insert takes the permit on its own.
        addSleepDataItems(sleepAppData, sleepItemList);
    }

    private static void addSleepDataItems(SleepAppData sleepAppData, List<HealthSleepItem> sleepItems) {
        if (sleepAppData == null || sleepItems == null || sleepItems.size() <= 0) {
            return;
        }

        // Item offsets are cumulative. For example, offsets 30 and 45 give running sums 30 then
        // 75. Each end is derived from the record start and the running sum, and each start also
        // uses the item's own offset.
        int lastOffsetMinute = 0;
        for (HealthSleepItem healthSleepItem : sleepItems) {
            SleepAppItem sleepAppItem = new SleepAppItem();

            sleepAppItem.appDataId = sleepAppData.sleepId;
            sleepAppItem.typeItem = healthSleepItem.sleepStatus;

            lastOffsetMinute += healthSleepItem.offsetMinute;
            sleepAppItem.endItem = HelpersFunctions.getEndDateForItem(sleepAppData.start, lastOffsetMinute);
            sleepAppItem.startItem = HelpersFunctions.getStartDateForItem(sleepAppData.start, lastOffsetMinute, healthSleepItem.offsetMinute);

            try {
                // Items rejected against the record end are not stored, but their offset is
                // already added to the running sum, so later items keep their positions.
                if (HelpersFunctions.isValidItem(sleepAppItem, sleepAppData.end)) {
                    semaphore.acquire();
                    try {
                        db.SleepAppItemsDao().insert(sleepAppItem);
                    } finally {
                        semaphore.release();
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    public static void getSleepData(String searchKey) {
        // Wraps searchKey in % wildcards so that getSleepAppDataByEndDate can match it anywhere
        // within the end string.
        String dateSearchKey = "%" + searchKey + "%";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WritableMap sleepMap = Arguments.createMap();
                    WritableMap responseObject = Arguments.createMap();

                    semaphore.acquire();
                    List<SleepAppData> appData;
                    try {
                        appData = db.SleepAppDataDao().getSleepAppDataByEndDate(dateSearchKey);
                    } finally {
                        semaphore.release();
                    }

                    // Only the first match is used. Wake minutes are total minus light and deep,
                    // e.g. 480 - (300 + 120) = 60. With no match, "sleep" is an empty map.
                    if (appData != null && appData.size() > 0) {
                        sleepMap.putInt("totalSleepMinutes", appData.get(0).totalSleepMinutes);
                        sleepMap.putInt("deepSleepMinutes", appData.get(0).deepSleepMinutes);
                        sleepMap.putInt("lightSleepMinutes", appData.get(0).lightSleepMinutes);
                        sleepMap.putInt("wakeUpMinutes", appData.get(0).totalSleepMinutes - (appData.get(0).lightSleepMinutes + appData.get(0).deepSleepMinutes));
                    }

                    responseObject.putMap("sleep", sleepMap);
                    // Invoked on this background thread, not on the caller's.
                    callback.onGetSleepData(responseObject);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public static void getHistorySleep() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    semaphore.acquire();
                    List<SleepAppData> appDataList;
                    try {
                        appDataList = db.SleepAppDataDao().getAll();
                    } finally {
                        semaphore.release();
                    }

                    WritableMap responseObject = Arguments.createMap();
                    // An empty table gives a response map with no "historysleep" key.
                    if (appDataList.size() == 0) {
                        callback.onGetHistorySleep(responseObject);

                    } else {
                        responseObject.putArray("historysleep", formatHistoryObject(appDataList));
                        callback.onGetHistorySleep(responseObject);

                        // Runs after the callback, so the response can still include records that
                        // are purged here.
                        addConsumptionData(appDataList);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Produces one {date, sleep:{start, end, items}} entry per record, taking the permit once per
     * record. A record whose acquire is interrupted is left out.
     */
    private static WritableArray formatHistoryObject(List<SleepAppData> appDataList) {
        WritableArray result = Arguments.createArray();

        for (SleepAppData appData : appDataList) {
            WritableArray items = Arguments.createArray();

            try {
                semaphore.acquire();
                List<SleepAppItem> appItems;
                try {
                    appItems = db.SleepAppItemsDao().getItemsByAppData(appData.sleepId);
                } finally {
                    semaphore.release();
                }

                for (SleepAppItem item : appItems) {
                    WritableMap itemObject = Arguments.createMap();
                    itemObject.putInt("typeItem", item.typeItem);
                    itemObject.putString("endItem", item.endItem);
                    itemObject.putString("startItem", item.startItem);
                    items.pushMap(itemObject);
                }

                WritableMap sleepObject = Arguments.createMap();
                sleepObject.putArray("items", items);
                sleepObject.putString("end", appData.end);
                sleepObject.putString("start", appData.start);

                WritableMap dataObject = Arguments.createMap();
                dataObject.putMap("sleep", sleepObject);
                dataObject.putString("date", appData.date);

                result.pushMap(dataObject);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    // set the consumption date to AppData for the old one
    // (to delete them after x days from present, depending on MAX_TIME_IN_DB)
    private static void addConsumptionData(List<SleepAppData> appData) {
        try {
            semaphore.acquire();
            try {
                for (SleepAppData data : appData) {
                    // The first time a record appears in history, it is stamped with the current
                    // milliseconds as a string. On later calls it is deleted with its items once
                    // HelpersFunctions.isOldAppData judges the stamp older than MAX_TIME_IN_DB.
                    if(data.consumptionDate == null)
                        db.SleepAppDataDao().addConsumptionDate("" + new Date().getTime(), data.sleepId);
                    else {
                        if( HelpersFunctions.isOldAppData(data.consumptionDate, MAX_TIME_IN_DB)) {
                            db.SleepAppDataDao().delete(data);
                            db.SleepAppItemsDao().deleteAllByAppId(data.sleepId);
                        }
                    }
                }
            } finally {
                semaphore.release();
            }
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Takes the part of the start string before the first space and finds records whose start
     * contains it. Returns true only when the first match's start differs from the full start
     * string. Any exception gives false.
     */
    private static boolean needIncreaseDay(HealthSleep healthSleep) {
        try {
            String startDate =  HelpersFunctions.getStartDateForAppData(healthSleep, false);
            String date = startDate.split(" ")[0];

            List<SleepAppData> listAppData = db.SleepAppDataDao().getSleepAppDataByStartDate("%" + date + "%");

            if(listAppData.size() > 0) {
                if(!listAppData.get(0).start.equals(startDate))
                    return true;
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
