/*
 * Checks the Bluetooth side. Each test plays the watch through the SDK singleton's registered
 * listener or straight through the receive listener, then reads the events JS gets, in order, from
 * ModuleTest's queue. Sent commands, the scanning flag and the DFU fields on the SDK singleton are
 * inspected directly. The main looper is advanced by hand for delayed work. Helpers build named
 * devices through Robolectric and the key/value maps that the SDK hands over.
 */
package com.reactlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.KCTService;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.command.BLEBluetoothManager;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/** Jobs 1-14: a watch played through the SDK stand-in, its events read as JS gets them. */
public class WatchTest extends ModuleTest {
    private final KCTBluetoothManager sdk = KCTBluetoothManager.getInstance();

    /**
     * objects goes on as the whole payload array, so receive(-91, "") delivers one empty string.
     */
    private void receive(int commandType, Object... objects) {
        module.bluetoothService.receiveListener.onReceive(commandType, true, objects);
    }

    /**
     * Gets a device for the address from the default adapter and names it through its Robolectric
     * shadow. A null name leaves the device unnamed.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Pairs alternate arguments into a map. Keys must be Strings and the count must be even, or
     * the cast or the index fails.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * Builds one stored activity. Only the step count varies, so records can be told apart.
     */
    private static HashMap<String, Object> activity(int steps) {
        return map("sportStep", steps, "sportCalorie", 40, "sportDistance", 900, "avgHeart", 110, "type", 2,
                "sportTime", 1800, "day", 3, "month", 4, "year", 2024, "hour", 18, "minute", 5, "second", 9);
    }

    private static HashMap<String, Object> hour(int day, int hour, int step, double calorie, double distance) {
        return map("step", step, "calorie", calorie, "distance", distance, "day", day, "month", 1, "year", 2020, "hour", hour);
    }

    private static Object first(WritableMap map, String key) {
        return ((WritableArray) map.get(key)).get(0);
    }

    @Test
    public void job1_connectionStatesAreMappedForJs() throws Exception {
        // Each pair is a watch state and the state JS gets: 2→1, 3→2, 4→0 and 7→-1. Each pair
        // yields one event, in order.
        int[][] watchToJs = {{2, 1}, {3, 2}, {4, 0}, {7, -1}};
        for (int[] state : watchToJs) {
            sdk.listener.onConnectState(state[0]);
            assertEquals(state[1], next("connect-state-changed").get("state"));
        }
    }

    @Test
    public void job2_connectedWatchIsSavedAndGetsTimeAndSystemDataAfterThreeSeconds() {
        // The list is cleared first because the singleton keeps commands sent by earlier tests.
        sdk.sentCommands.clear();
        sdk.listener.onConnectDevice(device("C1:02:03:04:05:06", "Band"));

        // The connected device's address and name are saved in the "bluetooth" preferences.
        SharedPreferences saved = context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        assertEquals("C1:02:03:04:05:06", saved.getString("address", null));
        assertEquals("Band", saved.getString("addressName", null));
        // At 2.9 s nothing has been sent. The next 0.1 s crosses 3 s, and both commands go out,
        // the time first and then the system data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(sdk.sentCommands.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, sdk.sentCommands.size());
        assertEquals(BLEBluetoothManager.BLE_COMMAND_a2d_settime_pack()[0], sdk.sentCommands.get(0)[0]);
        assertArrayEquals(BLEBluetoothManager.BLE_COMMAND_a2d_setSystemData_pack(context), sdk.sentCommands.get(1));
    }

    @Test
    public void job3_namedScanResultsGoToJsAndUnnamedAreSkipped() throws Exception {
        // The unnamed device yields no event, so the only event is the named one, with its RSSI.
        sdk.listener.onScanDevice(new BluetoothLeDevice(device("C1:02:03:04:05:07", null), -70));
        sdk.listener.onScanDevice(new BluetoothLeDevice(device("C1:02:03:04:05:08", "Band"), -60));

        WritableMap scanned = next("scanned-device");
        assertEquals("Band", scanned.get("name"));
        assertEquals("C1:02:03:04:05:08", scanned.get("deviceId"));
        assertEquals(-60, scanned.get("RSSI"));
        assertNoEvent();
    }

    @Test
    public void job4_firmwareUpgradeStartsWhenTheWatchReappearsAtItsDfuAddress() throws Exception {
        // These are reset so that earlier tests leave no scan or DFU target behind.
        sdk.scanning = false;
        sdk.dfuAddress = null;
        module.updateFirmware("/data/firmware.zip");
        // The connected address ends in FF. The DFU address expected below, C1:02:03:04:05:00, is
        // this address with its last byte plus one, wrapped from FF to 00, as getNewMac computes.
        sdk.listener.onConnectDevice(device("C1:02:03:04:05:FF", "Band"));
        sdk.listener.onCommand_d2a(new byte[]{17});

        // Here a disconnect reaches JS as -2 rather than the 0 seen in job1, and scanning starts.
        sdk.listener.onConnectState(4);
        assertEquals(-2, next("connect-state-changed").get("state"));
        assertTrue(sdk.scanning);

        // The watch at its old address does not start the upgrade. Only the address ending in 00
        // does, even when unnamed, and it passes the path given to updateFirmware.
        sdk.listener.onScanDevice(new BluetoothLeDevice(device("C1:02:03:04:05:FF", "Band"), -50));
        assertNull(sdk.dfuAddress);
        sdk.listener.onScanDevice(new BluetoothLeDevice(device("C1:02:03:04:05:00", null), -50));
        assertEquals("/data/firmware.zip", sdk.dfuPath);
        assertEquals("C1:02:03:04:05:00", sdk.dfuAddress);
        assertNoEvent();
    }

    @Test
    public void job5_job7_rawWatchDataIsParsedIntoLiveHeartRate() throws Exception {
        // JS gets 72, the value of the second byte.
        sdk.listener.onCommand_d2a(new byte[]{-85, 72});
        assertEquals(72, next("heart-rate").get("heartrate"));
    }

    @Test
    public void job6_liveCounts() throws Exception {
        // The payload is steps, then calories and distance as floats. JS gets both as doubles, and
        // 55.5 and 800.25 compare exactly because both are exact in binary.
        receive(-84, 1200, 55.5f, 800.25f);
        assertEquals(1200, next("pedometer").get("pedometer"));
        assertEquals(55.5, next("calories").get("calorie"));
        assertEquals(800.25, next("distance").get("distance"));
    }

    @Test
    public void job8_activityFromStartToCompletion() throws Exception {
        // After startActivity, the next counts give an activity-sync event with no data. The
        // stored list, ended by its marker, and a heart reading then give activity-started.
        module.startActivity();
        receive(-84, 1000, 50f, 700f);
        assertNull(next("activity-sync"));
        receive(-91, activity(10));
        receive(-91, activity(20));
        receive(-91, "");
        receive(-85, 90);
        assertNull(next("activity-started"));

        // Counts after the start are sent as increases over the baseline taken at 1000, 50 and
        // 700: 1250 − 1000 = 250 steps, 60 − 50 = 10 calories, and 900 − 700 = 200 distance.
        receive(-84, 1250, 60f, 900f);
        assertEquals(250, next("pedometer-activity").get("pedometer"));
        assertEquals(10.0, next("calories-activity").get("calorie"));
        assertEquals(200.0, next("distance-activity").get("distance"));
        receive(-85, 100);
        assertEquals(100, next("heart-rate-activity").get("heartrate"));

        // the same count of stored activities: still running
        receive(-91, activity(10));
        receive(-91, activity(20));
        receive(-91, "");
        assertNoEvent();
        // A third stored record is one more activity than at the start, so completion is reported
        // and the status returns to 0.
        receive(-91, activity(10));
        receive(-91, activity(20));
        receive(-91, activity(30));
        receive(-91, "");
        assertNull(next("activity-completed"));
        assertEquals(0, KCTService.getInstance().activityStatus);
    }

    @Test
    public void job9_firmwareInfo() throws Exception {
        // The leading "v" is stripped from the version string.
        receive(19, "v1.2.3", 5, 7);
        WritableMap info = next("firmware-info");
        assertEquals("1.2.3", info.get("version"));
        assertEquals(5, info.get("braceletType"));
        assertEquals(7, info.get("platformCode"));
    }

    @Test
    public void job10_deviceInfoWithWeekdaysInJsOrder() throws Exception {
        // There are ten settings slots. Only the alarm list (0), sedentary (1), monitoring (5),
        // water (7) and gesture (9) are filled, and the rest stay null.
        Object[] settings = new Object[10];
        settings[0] = new ArrayList<>(List.of(map("hour", 7, "minute", 30, "repeat", "11", "type", 1, "enable", true)));
        settings[1] = map("enable", true, "start", 9, "end", 18, "repeat", "1111100", "time", 60, "threshold", 100);
        settings[5] = map("enable", true, "interval", 30, "startHour", 7, "startMin", 5, "endHour", 22, "endMin", 0);
        settings[7] = map("enable", false, "startHour", 8, "startMin", 0, "endHour", 20, "endMin", 30, "repeat", "0", "interval", 60);
        settings[9] = map("hand", 1, "raise", true, "wrist", false);
        receive(47, settings);

        WritableMap info = next("device-info");
        WritableMap monitoring = (WritableMap) info.get("automaticmonitoring");
        // Monitoring times are joined as zero-padded HH:mm, so 7 and 5 give 07:05.
        assertEquals("07:05", monitoring.get("startHour"));
        assertEquals("22:00", monitoring.get("endHour"));
        WritableMap alarm = (WritableMap) first(info, "alarm");
        // repeatCorrection pads to seven digits and reverses: "11" gives "1100000", "1111100"
        // gives "0011111", and "0" gives "0000000".
        assertEquals("1100000", alarm.get("repeat"));
        assertEquals(30, alarm.get("minute"));
        assertEquals("0011111", ((WritableMap) info.get("sedentary")).get("repeat"));
        WritableMap water = (WritableMap) info.get("water");
        assertEquals(8, water.get("start"));
        assertEquals(20, water.get("end"));
        assertEquals("0000000", water.get("repeat"));
        assertEquals(0, ((WritableMap) info.get("gesture")).get("flip"));
    }

    @Test
    public void job11_cameraAndFindDevice() throws Exception {
        // Three single-byte commands give one event each, in the order sent, each with no data.
        sdk.listener.onCommand_d2a(new byte[]{70});
        sdk.listener.onCommand_d2a(new byte[]{71});
        sdk.listener.onCommand_d2a(new byte[]{81});
        assertNull(next("open-camera-mode"));
        assertNull(next("take-a-picture"));
        assertNull(next("find-device"));
    }

    @Test
    public void job12_historyActivityIsSentAtTheEndMarkerThenCleared() throws Exception {
        // Records gather until the "" end marker, which sends them all at once. The date is
        // formatted as dd/MM/yyyy HH:mm:ss, so day 3 and month 4 give 03/04/2024.
        receive(-91, activity(3000));
        receive(-91, activity(4000));
        receive(-91, "");
        WritableArray listed = (WritableArray) next("history-activity").get("historyactivity");
        assertEquals(2, listed.size());
        WritableMap record = (WritableMap) listed.get(1);
        assertEquals(4000, record.get("pedometer"));
        assertEquals(1800, record.get("duration"));
        assertEquals("03/04/2024 18:05:09", record.get("date"));

        // The list was cleared after sending, so a bare end marker sends an empty list.
        receive(-91, "");
        assertTrue(((WritableArray) next("history-activity").get("historyactivity")).isEmpty());
    }

    @Test
    public void job13_historyPedometerGivesEachHoursIncreaseUpToTheCurrentHour() throws Exception {
        Calendar now = Calendar.getInstance();
        // This entry uses today's date and hour, so it is the current hour that ends the run.
        HashMap<String, Object> current = hour(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), 900, 30.0, 600.0);
        current.put("month", now.get(Calendar.MONTH) + 1);
        current.put("year", now.get(Calendar.YEAR));
        receive(-93, List.of(
                hour(1, 9, 300, 10.0, 200.0),
                hour(1, 10, 750, 25.0, 500.0),
                hour(1, 11, 100, 2.0, 50.0),    // lower: skipped, the baseline stays
                hour(1, 12, 800, 26.0, 500.0),  // no distance: not sent, the baseline moves
                current,
                hour(1, 13, 2000, 90.0, 1500.0))); // after the current hour: ignored

        // Each increase is taken against the last accepted hour. 09:00 gives 300 from zero, and
        // 10:00 gives 750 − 300 = 450 steps and 25 − 10 = 15 calories. 12:00 moves the baseline to
        // 800, so the current hour gives 900 − 800 = 100 steps and 600 − 500 = 100 distance.
        WritableArray hours = (WritableArray) next("history-pedometer").get("historypedometer");
        assertEquals(3, hours.size());
        assertEquals(300, ((WritableMap) hours.get(0)).get("pedometer"));
        assertEquals("01/01/2020 10:00:00", ((WritableMap) hours.get(1)).get("date"));
        assertEquals(450, ((WritableMap) hours.get(1)).get("pedometer"));
        assertEquals(15.0, ((WritableMap) hours.get(1)).get("calorie"));
        assertEquals(100, ((WritableMap) hours.get(2)).get("pedometer"));
        assertEquals(100.0, ((WritableMap) hours.get(2)).get("distance"));

        // A bare "" payload is still answered, with an empty list.
        receive(-93, "");
        assertTrue(((WritableArray) next("history-pedometer").get("historypedometer")).isEmpty());
    }

    @Test
    public void job14_historyHeartRate() throws Exception {
        // Date parts are zero-padded into dd/MM/yyyy HH:mm:ss, so day 2, month 3 and 04:05:06 give
        // 02/03/2024 04:05:06.
        receive(-92, List.of(map("heart", 64, "day", 2, "month", 3, "year", 2024, "hour", 4, "minute", 5, "second", 6)));
        WritableMap heart = (WritableMap) first(next("history-heart-rate"), "historyheartrate");
        assertEquals(64, heart.get("heart"));
        assertEquals("02/03/2024 04:05:06", heart.get("date"));

        // After a bare end marker the list comes back empty.
        receive(-92, "");
        assertTrue(((WritableArray) next("history-heart-rate").get("historyheartrate")).isEmpty());
    }
}
