/*
 * Drives the whole module once from end to end and prints every event JS would receive. It builds
 * the module through CorePackage with a printing emitter. It plays connection and watch data
 * through the SDK's registered listener and the receive listener. It then stores one night from a
 * worker thread and asks for that date's sleep and for the history, waiting for each answer on a
 * semaphore.
 */
package com.reactlibrary;

import com.facebook.react.bridge.ReactApplicationContext;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.vallelia.ble.data.manage.database.HealthSleep;
import com.vallelia.ble.data.manage.database.HealthSleepItem;
import com.vallelia.bluetooth.datastorage.IDODataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * React Native's part, played on the Robolectric application: a watch plays through the SDK
 * stand-in, a sleep night is stored and read, and each event that JS receives is printed.
 * Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Semaphore sleepReads = new Semaphore(0);
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Each event whose name contains "sleep" releases one permit, so each tryAcquire below
        // waits for one sleep answer.
        reactContext.jsEventEmitter = (name, data) -> {
            System.out.println("JS got " + name + ": " + data);
            if (name.contains("sleep"))
                sleepReads.release();
        };
        CoreManager module = (CoreManager) new CorePackage().createNativeModules(reactContext).get(0);

        IConnectListener watch = KCTBluetoothManager.getInstance().listener;
        watch.onConnectState(3);
        watch.onCommand_d2a(new byte[]{-85, 76});
        // Command type -92 with a list of heart maps is answered with a "history-heart-rate"
        // event, as WatchTest job14 checks.
        module.bluetoothService.receiveListener.onReceive(-92, true, List.of(
                Map.of("heart", 61, "day", 1, "month", 3, "year", 2024, "hour", 2, "minute", 0, "second", 0),
                Map.of("heart", 58, "day", 1, "month", 3, "year", 2024, "hour", 3, "minute", 0, "second", 0)));

        HealthSleep night = new HealthSleep();
        night.year = 2024;
        night.month = 3;
        night.day = 1;
        night.endHour = 6;
        night.endMinute = 30;
        // Without increaseDay, getStartDateForAppData puts the start at 06:30 less 450 minutes,
        // which is 2024-02-29 23:00:00.
        night.totalSleepMinutes = 450;
        night.lightSleepMinutes = 270;
        night.deepSleepMinutes = 150;
        HealthSleepItem deep = new HealthSleepItem();
        deep.sleepStatus = 2;
        deep.offsetMinute = 150;
        Thread sync = new Thread(() -> IDODataStorage.addSleepData(night, List.of(deep)));
        sync.start();
        // The thread is joined before the reads, so the night is stored before getSleepData asks
        // for it.
        sync.join();
        module.getSleepData("2024-03-01");
        // tryAcquire gives up after 5 s without failing, so a missing answer only leaves nothing
        // printed.
        sleepReads.tryAcquire(5, TimeUnit.SECONDS);
        module.getHistorySleep();
        sleepReads.tryAcquire(5, TimeUnit.SECONDS);
    }
}
