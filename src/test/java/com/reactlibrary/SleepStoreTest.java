/*
 * Checks the sleep store from end to end. Nights enter through IDODataStorage.addSleepData on a
 * worker thread, as a watch sync would. They are read back through the module's "sleep" and
 * "history-sleep" events, or straight from the Room database file. Method names sort into the run
 * order, so job18, which deletes the file, comes after the other jobs. Each test closes its own
 * Room handle afterwards.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.vallelia.ble.data.manage.database.HealthSleep;
import com.vallelia.ble.data.manage.database.HealthSleepItem;
import com.vallelia.bluetooth.datastorage.AppDatabase;
import com.vallelia.bluetooth.datastorage.IDODataStorage;
import com.vallelia.bluetooth.datastorage.sleep.HelpersFunctions;
import com.vallelia.bluetooth.datastorage.sleep.dao.SleepAppDataDao;
import com.vallelia.bluetooth.datastorage.sleep.entity.SleepAppData;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Jobs 15-18 on a real Room database; job 18 removes it, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SleepStoreTest extends ModuleTest {

    /** The watch SDK's sync: a night ending on day at 07:00, and its phases of [status, minutes]. */
    private static void sync(int day, int total, int light, int deep, int[]... phases) throws InterruptedException {
        HealthSleep night = new HealthSleep();
        night.year = 2023;
        night.month = 5;
        night.day = day;
        night.endHour = 7;
        night.totalSleepMinutes = total;
        night.lightSleepMinutes = light;
        night.deepSleepMinutes = deep;
        List<HealthSleepItem> items = new ArrayList<>();
        for (int[] phase : phases) {
            HealthSleepItem item = new HealthSleepItem();
            item.sleepStatus = phase[0];
            item.offsetMinute = phase[1];
            items.add(item);
        }
        // The worker is joined before sync returns, so the night is stored by the time the caller
        // reads.
        Thread worker = new Thread(() -> IDODataStorage.addSleepData(night, items));
        worker.start();
        worker.join();
        Thread.sleep(2); // the store keys a night by the millisecond it was added
    }

    /** The same database file, opened by the test to look into it. */
    private AppDatabase store;

    /**
     * The handle is opened lazily by the db_name resource, with main-thread queries allowed
     * because tests query on the JUnit thread. JUnit makes a new instance for each test, so each
     * test gets its own handle, which closeStore closes.
     */
    private SleepAppDataDao nights() {
        if (store == null)
            store = Room.databaseBuilder(context, AppDatabase.class, context.getString(R.string.db_name))
                    .allowMainThreadQueries().build();
        return store.SleepAppDataDao();
    }

    @After
    public void closeStore() {
        if (store != null)
            store.close();
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, for work the store does in the background. It
     * then checks once more, so a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Consumes exactly one history-sleep event and returns the night whose start string equals
     * start, or null if none does.
     */
    private WritableMap historyNight(String start) throws InterruptedException {
        module.getHistorySleep();
        for (Object night : (WritableArray) next("history-sleep").get("historysleep")) {
            WritableMap sleep = (WritableMap) ((WritableMap) night).get("sleep");
            if (start.equals(sleep.get("start")))
                return sleep;
        }
        return null;
    }

    @Test
    public void job15_nightsAreStoredAndReplacedByTheSameStartWithItemsWithinTheNight() throws Exception {
        // Each night ends on its day at 07:00. So 480 minutes gives the start 2023-05-09 23:00:00
        // for day 10, and 420 minutes gives 2023-05-11 00:00:00 for day 11.
        sync(10, 480, 300, 120, new int[]{1, 60}, new int[]{2, 420}, new int[]{3, 30});
        sync(10, 480, 280, 140, new int[]{2, 60}, new int[]{1, 400}, new int[]{3, 20}, new int[]{1, 1});
        sync(11, 420, 300, 100, new int[]{1, 30});

        assertEquals(1, nights().getSleepAppByStartDate("2023-05-09 23:00:00").size());
        WritableArray items = (WritableArray) historyNight("2023-05-09 23:00:00").get("items");
        // Offsets add up from 23:00. At 60 the first phase ends at 00:00, at 60+400 the second
        // ends at 06:40, and at 480 the third ends at 07:00. The fourth would end at 481, which is
        // 07:01 and past the night's end, so isValidItem drops it.
        assertEquals(3, items.size());
        WritableMap second = (WritableMap) items.get(1);
        assertEquals(1, second.get("typeItem"));
        assertEquals("2023-05-10 00:00:00", second.get("startItem"));
        assertEquals("2023-05-10 06:40:00", second.get("endItem"));
        assertEquals("2023-05-10 07:00:00", ((WritableMap) items.get(2)).get("endItem"));
        assertEquals("2023-05-11 07:00:00", historyNight("2023-05-11 00:00:00").get("end"));
    }

    @Test
    public void job15_aNightThatFailsToStoreLeavesTheStoreUsable() throws Exception {
        // The keys of the next 5 s are taken, so the night's insert fails on its key.
        List<SleepAppData> taken = new ArrayList<>();
        for (long millis = System.currentTimeMillis(), end = millis + 5000; millis < end; millis++) {
            SleepAppData night = new SleepAppData();
            night.sleepId = (int) millis;
            taken.add(night);
        }
        SleepAppDataDao nights = nights();
        // The 5000 rows go in one transaction, so they land quickly, well inside the window of
        // milliseconds they cover.
        store.runInTransaction(() -> taken.forEach(nights::insert));
        sync(12, 480, 300, 120);
        // The rows are removed again, so later tests see only real nights.
        store.runInTransaction(() -> taken.forEach(nights::delete));
        // The failed sync left no row. 07:00 on day 12 less 480 minutes is the start 2023-05-11
        // 23:00:00.
        assertTrue(nights.getSleepAppByStartDate("2023-05-11 23:00:00").isEmpty());

        // The store still answers after the failure. A date with no night gives an empty sleep
        // map.
        module.getSleepData("2023-05-12");
        assertTrue(((WritableMap) next("sleep").get("sleep")).isEmpty());
    }

    @Test
    public void job16_sleepOfADateWithWakeMinutesOrEmpty() throws Exception {
        sync(20, 480, 300, 120);
        module.getSleepData("2023-05-20");
        WritableMap sleep = (WritableMap) next("sleep").get("sleep");
        assertEquals(480, sleep.get("totalSleepMinutes"));
        assertEquals(120, sleep.get("deepSleepMinutes"));
        assertEquals(300, sleep.get("lightSleepMinutes"));
        // wakeUpMinutes is what the total leaves after deep and light sleep: 480 − 120 − 300 = 60.
        assertEquals(60, sleep.get("wakeUpMinutes"));

        // A date with no stored night still gets a sleep event, carrying an empty map.
        module.getSleepData("1999-01-01");
        assertTrue(((WritableMap) next("sleep").get("sleep")).isEmpty());
    }

    @Test
    public void job17_historyStampsNightsAndPurgesThoseStampedOver30DaysAgo() throws Exception {
        // 400 minutes before 07:00 on day 25 is 00:20, the start that is looked up below.
        sync(25, 400, 300, 80, new int[]{2, 90});
        String start = "2023-05-25 00:20:00";
        SleepAppDataDao nights = nights();
        assertEquals(1, ((WritableArray) historyNight(start).get("items")).size());
        // Reading the history stamps consumptionDate in the background, so the test polls for the
        // stamp.
        await(() -> nights.getSleepAppByStartDate(start).get(0).consumptionDate != null);

        SleepAppData night = nights.getSleepAppByStartDate(start).get(0);
        // Backdates the stamp by 31 days, past the 30-day limit that isOldAppData checks.
        nights.addConsumptionDate("" + (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)), night.sleepId);
        // The aged night is still listed in this read and is removed afterwards in the background.
        assertNotNull(historyNight(start));
        await(() -> nights.getSleepAppByStartDate(start).isEmpty());
    }

    @Test
    public void job18_deleteAllDbDataRemovesTheDatabaseFileAndLaterNightsGoToANewOne() throws Exception {
        sync(28, 300, 200, 100);
        assertTrue(context.getDatabasePath(context.getString(R.string.db_name)).exists());
        module.deleteAllDbData();
        assertFalse(context.getDatabasePath(context.getString(R.string.db_name)).exists());

        // A later sync creates the file again. 300 minutes before 07:00 on day 29 is 02:00.
        sync(29, 300, 200, 100);
        assertEquals(1, nights().getSleepAppByStartDate("2023-05-29 02:00:00").size());
    }

    @Test
    public void nightsStampedWithin30DaysStay() {
        long day = TimeUnit.DAYS.toMillis(1);
        // One minute inside 30 days is not old, and one minute past it is, because the check is
        // strictly greater than 30 days in millis.
        assertFalse(HelpersFunctions.isOldAppData("" + (System.currentTimeMillis() - 30 * day + 60000), 30));
        assertTrue(HelpersFunctions.isOldAppData("" + (System.currentTimeMillis() - 30 * day - 60000), 30));
    }
}
