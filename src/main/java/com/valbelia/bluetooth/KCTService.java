package com.valbelia.bluetooth;

import android.content.Context;

import com.reactlibrary.CoreManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Shared state of the watch side: the context and module that events go through, the activity
 * status (see KCTReceiveListener) and the firmware file to upgrade with.
 */
public class KCTService {
    private static final KCTService instance = new KCTService();

    public Context context;
    public CoreManager coreManager;
    public int activityStatus;
    public int numberOfActivities;
    public ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public String updateFirmwarePath;

    public static KCTService getInstance() {
        return instance;
    }
}
