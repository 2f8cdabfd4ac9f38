/*
 * Turns results from the wristband command layer into React Native events, choosing the handling
 * by an integer command type. Live pedometer and heart-rate readings and history-activity listings
 * also drive an activity state machine held in KCTService's shared activityStatus field. Once
 * activityStatus is 1, the next pedometer reading stores baselines and moves to 2;
 * history-activity entries are then counted until an empty-string terminator moves to 3; the next
 * heart-rate reading moves to 4, where pedometer values are sent as deltas from the baselines. In
 * state 4, each completed history listing is compared with the count taken in state 2, and a
 * change resets everything to 0. Other command types forward firmware details, device settings,
 * camera and find-device presses, and per-hour pedometer and heart-rate history.
 */
package com.valbelia.bluetooth;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.valbelia.command.IReceiveListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Gets every command result through onReceive. It keeps its own state between calls (the pending
 * activity list, a per-listing count and the baselines), while the activity status, the
 * stored-activity count and the scheduler live on the KCTService singleton.
 */
public class KCTReceiveListener implements IReceiveListener {
    /**
     * Joins the two simple class names, giving "KCTBluetoothService::KCTReceiveListener".
     */
    private static final String TAG = KCTBluetoothService.class.getSimpleName() + "::" + KCTReceiveListener.class.getSimpleName();

    /**
     * Used only by command 17, to switch the service into DFU state.
     */
    private KCTBluetoothService bluetoothService;

    /**
     * History-activity entries gathered in state 0 until an empty-string terminator sends them all
     * as one event; it is cleared after each send.
     */
    private List<Map<String, Object>> activityList = new ArrayList<Map<String, Object>>();
    /**
     * Entries counted during one history listing in state 4, compared at the terminator with the
     * count KCTService collected in state 2, then reset to 0.
     */
    private int numberOfActivities;

    /**
     * Baselines taken from the first pedometer reading in state 1 and subtracted from readings in
     * state 4; they are set back to null when an activity completes.
     */
    private Integer initialActivityPedometer;
    private Float initialActivityCalorie;
    private Float initialActivityDistance;

    public KCTReceiveListener(KCTBluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    // activityStatus: 0 idle, 1 activity requested, 2 syncing history, 3 history synced, 4 activity running
    @Override
    public void onReceive(int commandType, boolean success, Object... objects) {
        // Results reported as failed are dropped, so no event is sent for any command type.
        if (success) {
            switch (commandType) {
                case -84: {
                    // Casting from Object needs objects[0] to be an Integer and objects[1] and
                    // objects[2] to be Floats, or a ClassCastException is thrown.
                    int pedometer = (int) objects[0];
                    float calorie = (float) objects[1];
                    float distance = (float) objects[2];

                    switch (KCTService.getInstance().activityStatus) {
                        // When idle, each running total goes out as its own event holding a single
                        // key.
                        case 0: {
                            WritableMap pedometerParam = Arguments.createMap();
                            pedometerParam.putInt("pedometer", pedometer);

                            WritableMap calorieParam = Arguments.createMap();
                            calorieParam.putDouble("calorie", calorie);

                            WritableMap distanceParam = Arguments.createMap();
                            distanceParam.putDouble("distance", distance);

                            KCTService.getInstance().coreManager.sendEvent("pedometer", pedometerParam);
                            KCTService.getInstance().coreManager.sendEvent("calories", calorieParam);
                            KCTService.getInstance().coreManager.sendEvent("distance", distanceParam);

                            Log.i(TAG, "pedometer = " + pedometer + " ; calorie = " + calorie + " ;  distance = " + distance);
                            break;
                        }
                        // Only the first reading after an activity request sets the baselines,
                        // because the state changes to 2 right away; later readings are ignored
                        // until state 4.
                        case 1: {
                            initialActivityPedometer = pedometer;
                            initialActivityCalorie = calorie;
                            initialActivityDistance = distance;
                            KCTService.getInstance().activityStatus = 2;
                            KCTService.getInstance().coreManager.sendEvent("activity-sync", null);

                            Log.i(TAG, "Start sync history and heartrate data...");
                            break;
                        }
                        case 2:
                        case 3: {
                            Log.i(TAG, "Waiting for history and heartrate data...");
                            break;
                        }
                        case 4: {
                            // Example: baseline 1200 steps and current reading 1450 sends 250 as
                            // pedometer-activity; calorie and distance are handled the same way.
                            int activityPedometer = pedometer - initialActivityPedometer;
                            float activityCalorie = calorie - initialActivityCalorie;
                            float activityDistance = distance - initialActivityDistance;

                            WritableMap pedometerActivityParam = Arguments.createMap();
                            pedometerActivityParam.putInt("pedometer", activityPedometer);

                            WritableMap calorieActivityParam = Arguments.createMap();
                            calorieActivityParam.putDouble("calorie", activityCalorie);

                            WritableMap distanceActivityParam = Arguments.createMap();
                            distanceActivityParam.putDouble("distance", activityDistance);

                            Log.i(TAG, "++ACTIVITY++ pedometer = " + activityPedometer + " ; calorie = " + activityCalorie + " ;  distance = " + activityDistance);

                            KCTService.getInstance().coreManager.sendEvent("pedometer-activity", pedometerActivityParam);
                            KCTService.getInstance().coreManager.sendEvent("calories-activity", calorieActivityParam);
                            KCTService.getInstance().coreManager.sendEvent("distance-activity", distanceActivityParam);
                            break;
                        }
                        default:
                            // A status outside 0 to 4 throws IllegalStateException out of
                            // onReceive; the heart-rate and history-activity branches do the same.
                            throw new IllegalStateException();
                    }
                    break;
                }
                case -85: {
                    // The reading must be an Integer; the map below is built before the state is
                    // checked, but it is only sent in states 0 and 4.
                    int heartRate = (int) objects[0];
                    Log.i(TAG, "heartrate: " + heartRate);

                    WritableMap heartRateParam = Arguments.createMap();
                    heartRateParam.putInt("heartrate", heartRate);

                    switch (KCTService.getInstance().activityStatus) {
                        // Only idle readings reach the plain heart-rate event; in states 1 and 2
                        // readings are logged and dropped.
                        case 0: {
                            KCTService.getInstance().coreManager.sendEvent("heart-rate", heartRateParam);
                            // falls through to the log below
                        }
                        case 1:
                        case 2: {
                            Log.i(TAG, "Nothing to do here...");
                            break;
                        }
                        // State 3 means history is synced, and the first heart-rate reading after
                        // that starts the activity; that reading itself is not sent as
                        // heart-rate-activity.
                        case 3: {
                            Log.i(TAG, "Activity started!");
                            KCTService.getInstance().activityStatus = 4;
                            KCTService.getInstance().coreManager.sendEvent("activity-started", null);
                            break;
                        }
                        case 4: {
                            KCTService.getInstance().coreManager.sendEvent("heart-rate-activity", heartRateParam);
                            break;
                        }
                        default:
                            throw new IllegalStateException();
                    }
                    break;
                }
                case 17: {
                    Log.i(TAG, "ota");
                    // Only flips the bluetooth service into DFU state; nothing is sent to the
                    // JavaScript side.
                    bluetoothService.setDFUState(true);

                    break;
                }
                case 19: {
                    Log.i(TAG, "+++FIRMWARE INFO+++");

                    WritableMap firmwareParams = Arguments.createMap();
                    // replaceAll removes every lowercase v, so "v1.2" becomes "1.2"; braceletType
                    // and platformCode must be Integers.
                    firmwareParams.putString("version", ((String) objects[0]).replaceAll("v", ""));
                    firmwareParams.putInt("braceletType", (int) objects[1]);
                    firmwareParams.putInt("platformCode", (int) objects[2]);
                    KCTService.getInstance().coreManager.sendEvent("firmware-info", firmwareParams);
                    Log.i(TAG, "Firmware Info");
                    break;
                }
                case 47: {
                    Log.i(TAG, "+++DEVICE INFO+++");

                    // Reads objects by fixed position: 0 holds the alarm list, 1 sedentary, 5
                    // automatic monitoring, 7 water, and 9 an optional gesture map.
                    WritableMap deviceInfoParams = Arguments.createMap();
                    WritableMap automaticMonitoringParams = Arguments.createMap();
                    WritableArray alarmParams = Arguments.createArray();
                    WritableMap sedentaryParams = Arguments.createMap();
                    WritableMap waterParams = Arguments.createMap();
                    WritableMap gestureParams = Arguments.createMap();

                    HashMap params;

                    // THIS IS AUTOMATIC MONITORING
                    params = (HashMap) objects[5];
                    automaticMonitoringParams.putBoolean("enabled", (boolean) params.get("enable"));
                    automaticMonitoringParams.putInt("interval", (int) params.get("interval"));
                    // %02d pads each part to two digits, so startHour 8 with startMin 5 gives
                    // "08:05"; the values must be integers or String.format throws.
                    automaticMonitoringParams.putString("startHour", String.format(Locale.ENGLISH, "%02d:%02d", params.get("startHour"), params.get("startMin")));
                    automaticMonitoringParams.putString("endHour", String.format(Locale.ENGLISH, "%02d:%02d", params.get("endHour"), params.get("endMin")));

                    // THIS IS ALARM
                    ArrayList<HashMap<String, Object>> alarms = (ArrayList<HashMap<String, Object>>) objects[0];
                    // Each alarm map becomes one entry in the alarm array, in list order; an empty
                    // list sends an empty array.
                    for (int index = 0; index < alarms.size(); ++index) {
                        WritableMap alarmParam = Arguments.createMap();
                        params = alarms.get(index);
                        alarmParam.putInt("hour", (int) params.get("hour"));
                        alarmParam.putInt("minute", (int) params.get("minute"));
                        alarmParam.putString("repeat", KCTUtils.repeatCorrection((String) params.get("repeat")));
                        alarmParam.putInt("type", (int) params.get("type"));
                        alarmParam.putBoolean("enable", (boolean) params.get("enable"));
                        alarmParams.pushMap(alarmParam);
                    }

                    // THIS IS SEDENTARY
                    params = (HashMap) objects[1];
                    sedentaryParams.putBoolean("enable", (boolean) params.get("enable"));
                    sedentaryParams.putInt("start", (int) params.get("start"));
                    sedentaryParams.putInt("end", (int) params.get("end"));
                    sedentaryParams.putString("repeat", KCTUtils.repeatCorrection((String) params.get("repeat")));
                    sedentaryParams.putInt("time", (int) params.get("time"));
                    sedentaryParams.putInt("threshold", (int) params.get("threshold"));

                    // THIS IS WATER
                    params = (HashMap) objects[7];
                    waterParams.putBoolean("enable", (boolean) params.get("enable"));
                    // The water map's startHour and endHour values are sent under the keys start
                    // and end.
                    waterParams.putInt("start", (int) params.get("startHour"));
                    waterParams.putInt("end", (int) params.get("endHour"));
                    waterParams.putString("repeat", KCTUtils.repeatCorrection((String) params.get("repeat")));
                    waterParams.putInt("interval", (int) params.get("interval"));

                    // THIS IS GESTURE
                    if (objects[9] != null) {
                        params = (HashMap) objects[9];
                        gestureParams.putInt("hand", (int) params.get("hand"));
                        gestureParams.putBoolean("raise", (boolean) params.get("raise"));
                        gestureParams.putInt("flip", (boolean) params.get("wrist") ? 1 : 0);
                    }

                    deviceInfoParams.putMap("automaticmonitoring", automaticMonitoringParams);
                    deviceInfoParams.putMap("sedentary", sedentaryParams);
                    deviceInfoParams.putArray("alarm", alarmParams);
                    deviceInfoParams.putMap("gesture", gestureParams);
                    deviceInfoParams.putMap("water", waterParams);

                    // The log line holds the whole payload, alarms and schedules included.
                    Log.i(TAG, "Device Info Return >>> " + deviceInfoParams.toString());

                    KCTService.getInstance().coreManager.sendEvent("device-info", deviceInfoParams);
                    break;
                }
                case 70: {
                    Log.i(TAG, "Open Camera Mode");
                    KCTService.getInstance().coreManager.sendEvent("open-camera-mode", null);
                    break;
                }
                case 71: {
                    Log.i(TAG, "Take a Picture Pressed");
                    KCTService.getInstance().coreManager.sendEvent("take-a-picture", null);
                    break;
                }
                case 81: {
                    Log.i(TAG, "+++FIND DEVICE+++");
                    KCTService.getInstance().coreManager.sendEvent("find-device", null);
                    break;
                }
                // History activity arrives one entry per callback as a HashMap, and an empty
                // string marks the end of a listing; what happens depends on the activity state.
                case -91: {
                    switch (KCTService.getInstance().activityStatus) {
                        case 0: {
                            // Only the terminator flushes: every gathered entry's numeric fields
                            // must be Integers, and the date is built as day/month/year, so hour
                            // 9, minute 5, second 0 ends with "09:05:00".
                            if (objects[0] instanceof String && ((String) objects[0]).equals("")) {
                                Log.i(TAG, "The history data is empty");
                                Log.i(TAG, "Send Aggregated data");

                                WritableMap historyActivityParams = Arguments.createMap();
                                WritableArray activityParams = Arguments.createArray();

                                for (Map<String, Object> item : activityList) {
                                    WritableMap param = Arguments.createMap();

                                    param.putInt("pedometer", (Integer) item.get("sportStep"));
                                    param.putInt("calorie", (Integer) item.get("sportCalorie"));
                                    param.putInt("distance", (Integer) item.get("sportDistance"));
                                    param.putInt("heartrate", (Integer) item.get("avgHeart"));
                                    param.putInt("type", (Integer) item.get("type"));
                                    param.putInt("duration", (Integer) item.get("sportTime"));
                                    param.putString("date", String.format(Locale.ENGLISH, "%02d/%02d/%04d %02d:%02d:%02d", item.get("day"), item.get("month"), item.get("year"), item.get("hour"), item.get("minute"), item.get("second")));

                                    activityParams.pushMap(param);
                                }
                                historyActivityParams.putArray("historyactivity", activityParams);

                                // Clearing here starts the next listing empty; entries from a
                                // listing that never gets its terminator carry over into the next
                                // flush.
                                activityList.clear();

                                Log.i(TAG, ">>> " + historyActivityParams.toString());
                                KCTService.getInstance().coreManager.sendEvent("history-activity", historyActivityParams);
                            } else {
                                HashMap<String, Object> data = (HashMap<String, Object>) objects[0];
                                activityList.add(data);
                                Log.i(TAG, "History Activity - Append data to list.");
                            }
                            break;
                        }
                        // In states 1 and 3, listings are ignored and no entries are gathered.
                        case 1:
                        case 3: {
                            Log.i(TAG, "Nothing to do here...");
                            break;
                        }
                        // During the history sync, each entry adds to KCTService's count; the
                        // terminator moves to state 3, which then waits for a heart-rate reading.
                        case 2: {
                            if (objects[0] instanceof String && ((String) objects[0]).equals("")) {
                                Log.i(TAG, "History data is synced");
                                KCTService.getInstance().activityStatus = 3;
                            } else {
                                KCTService.getInstance().numberOfActivities += 1;
                            }
                            break;
                        }
                        case 4: {
                            if (objects[0] instanceof String && ((String) objects[0]).equals("")) {
                                // A changed activity count means the device has stored the finished activity
                                if (KCTService.getInstance().numberOfActivities != numberOfActivities) {
                                    KCTService.getInstance().activityStatus = 0;
                                    // shutdownNow cancels pending tasks and interrupts running
                                    // ones, and a shut-down executor rejects new work, so a fresh
                                    // single-thread scheduler replaces it for later use.
                                    KCTService.getInstance().scheduler.shutdownNow();
                                    KCTService.getInstance().scheduler = Executors.newSingleThreadScheduledExecutor();
                                    KCTService.getInstance().numberOfActivities = 0;
                                    initialActivityPedometer = null;
                                    initialActivityCalorie = null;
                                    initialActivityDistance = null;

                                    KCTService.getInstance().coreManager.sendEvent("activity-completed", null);
                                    Log.i(TAG, "Activity completed!");
                                }
                                // Reset at every terminator, whether or not the activity
                                // completed, so each listing is counted from zero.
                                numberOfActivities = 0;
                            } else {
                                numberOfActivities += 1;
                            }
                            break;
                        }
                        default:
                            throw new IllegalStateException();
                    }
                    break;
                }
                // History pedometer arrives as a list of hourly running totals, or an empty string
                // when there is none, which sends an empty historypedometer array.
                case -93: {
                    if (objects[0] instanceof String && ((String) objects[0]).equals("")) {
                        Log.i(TAG, "History Pedometer Empty data!");

                        WritableMap emptyMap = Arguments.createMap();
                        emptyMap.putArray("historypedometer", Arguments.createArray());

                        KCTService.getInstance().coreManager.sendEvent("history-pedometer", emptyMap);
                    } else {
                        List<Map<String, Object>> datas = (List<Map<String, Object>>) objects[0];

                        WritableMap historySportParams = Arguments.createMap();
                        WritableArray sportDatas = Arguments.createArray();

                        // The previous totals start at 0, so the first kept entry is sent as its
                        // whole total.
                        int pedometer = 0;
                        double calorie = 0;
                        double distance = 0;

                        Date nowDate;
                        Date sportDate;

                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH");
                            // Formatting and re-parsing with an hour pattern cuts the current time
                            // down to the start of its hour in the default time zone; a parse
                            // failure returns without sending any event.
                            nowDate = sdf.parse(sdf.format(new Date()));
                        } catch (Exception e) {
                            return;
                        }

                        for (Map<String, Object> item : datas) {
                            WritableMap param = Arguments.createMap();

                            int stepTemp = (int) item.get("step");
                            double calorieTemp = (double) item.get("calorie");
                            double distanceTemp = (double) item.get("distance");

                            // Minutes and seconds are always written as zero; the parser below
                            // reads only through the hour and ignores the trailing ":00:00".
                            String dateStr = String.format(Locale.ENGLISH, "%02d/%02d/%04d %02d:%02d:%02d", item.get("day"), item.get("month"), item.get("year"), item.get("hour"), 0, 0);

                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH");
                                sportDate = sdf.parse(dateStr);

                            } catch (Exception e) {
                                return;
                            }

                            // An entry whose step, calorie or distance total falls below the
                            // previous one is skipped without updating the previous totals, so
                            // later entries are still compared with them; if it is the current
                            // hour, the loop ends instead.
                            if (stepTemp < pedometer || calorieTemp < calorie || distanceTemp < distance) {
                                if (sportDate.equals(nowDate))
                                    break;
                                else
                                    continue;
                            }

                            // Per-hour amounts are differences from the last kept entry, so
                            // previous 3000 steps and this entry 3400 send 400.
                            param.putInt("pedometer", stepTemp - pedometer);
                            param.putDouble("calorie", calorieTemp - calorie);
                            param.putDouble("distance", distanceTemp - distance);
                            param.putString("date", dateStr);

                            // Hours with no distance change are left out of the array, yet their
                            // totals still become the new previous values.
                            if (distanceTemp - distance != 0) sportDatas.pushMap(param);

                            // The current hour is the last entry handled; any entries after it in
                            // the list are ignored.
                            if (sportDate.equals(nowDate)) {
                                break;
                            }

                            pedometer = stepTemp;
                            calorie = calorieTemp;
                            distance = distanceTemp;
                        }

                        historySportParams.putArray("historypedometer", sportDatas);

                        KCTService.getInstance().coreManager.sendEvent("history-pedometer", historySportParams);
                        Log.i(TAG, "History run");
                    }
                    break;
                }
                // Heart-rate history is passed through entry by entry with no aggregation; an
                // empty string sends an empty historyheartrate array.
                case -92: {
                    if (objects[0] instanceof String && ((String) objects[0]).equals("")) {
                        Log.i(TAG, "History Heart Empty data!");

                        WritableMap emptyMap = Arguments.createMap();
                        emptyMap.putArray("historyheartrate", Arguments.createArray());

                        KCTService.getInstance().coreManager.sendEvent("history-heart-rate", emptyMap);
                    } else {
                        List<Map<String, Object>> datas = (List<Map<String, Object>>) objects[0];

                        WritableMap historyHeartRateParams = Arguments.createMap();
                        WritableArray heartRateDatas = Arguments.createArray();

                        for (Map<String, Object> item : datas) {
                            WritableMap param = Arguments.createMap();
                            // Each heart value must be an Integer; the timestamp uses the same
                            // day/month/year layout as history activity, with its real minute and
                            // second.
                            param.putInt("heart", (int) item.get("heart"));
                            param.putString("date", String.format(Locale.ENGLISH, "%02d/%02d/%04d %02d:%02d:%02d", item.get("day"), item.get("month"), item.get("year"), item.get("hour"), item.get("minute"), item.get("second")));

                            heartRateDatas.pushMap(param);
                        }

                        historyHeartRateParams.putArray("historyheartrate", heartRateDatas);

                        KCTService.getInstance().coreManager.sendEvent("history-heart-rate", historyHeartRateParams);
                        Log.i(TAG, "History heart");
                    }
                    break;
                }
            }
        }
    }
}
