package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.valbelia.bluetooth.KCTService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays React Native and JS: the module comes from CorePackage, and JS's events land in a queue. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTest {
    /** One context for the run, as in an app: the listeners and the database keep the first one. */
    protected static ReactApplicationContext context;
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    protected CoreManager module;

    @Before
    public void startModule() {
        if (context == null)
            context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.jsEventEmitter = (name, data) -> events.add(new Object[]{name, data});
        KCTService.getInstance().activityStatus = 0;
        module = (CoreManager) new CorePackage().createNativeModules(context).get(0);
    }

    /** The next event JS receives, which must be the one named. */
    protected WritableMap next(String name) throws InterruptedException {
        Object[] event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no " + name + " event", event);
        assertEquals(name, event[0]);
        return (WritableMap) event[1];
    }

    protected void assertNoEvent() {
        assertTrue("unexpected " + events, events.isEmpty());
    }
}
