/*
 * Base for the Robolectric tests: each launch goes through the package's launcher intent and
 * records its controller, start waits on the activity's done flag, and sent drains the activity's
 * btsendstr queue. After each test, the recorded activities that are still alive are paused,
 * stopped and destroyed. Then any live threads of MainActivity's first anonymous class ($1) are
 * joined. waitFor idles the main looper between short sleeps, so work posted by other threads runs
 * while the test waits.
 */
package com.example.freeplan2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does, and ends what each start leaves running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /**
     * Polls up to 500 times with 10 ms sleeps, so it gives up after about five seconds without
     * failing; callers assert the outcome themselves.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last idle runs tasks posted just as the condition turned true.
        ShadowLooper.idleMainLooper();
    }

    /** Starts MainActivity from the launcher intent, with the Bluetooth grant given or not. */
    MainActivity launch(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        if (grant) {
            // Granting before setup lets the activity find the permission already held; without it
            // the activity takes its request path.
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Recorded so destroy can end it even if the test never does.
        started.add(controller);
        return controller.get();
    }

    MainActivity start() throws InterruptedException {
        MainActivity activity = launch(true);
        waitFor(() -> activity.done);
        return activity;
    }

    /** Hands back the commands queued for the planetarium since the last call, as its sender does. */
    static String sent(MainActivity activity) {
        String commands = activity.btsendstr;
        activity.btsendstr = "";
        return commands;
    }

    static int color(MainActivity activity, int id) {
        return activity.getResources().getColor(id);
    }

    static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Ends the started activities as the system does, and waits until their set-up threads are over. */
    @After
    public void destroy() throws InterruptedException {
        for (ActivityController<MainActivity> controller : started) {
            if (!controller.get().isDestroyed()) {
                // The isDestroyed check lets a test call destroy itself without the later @After
                // run ending the same activity twice.
                controller.pause().stop().destroy();
            }
        }
        for (Thread thread : setUpThreads()) {
            // Waits at most two seconds per thread and does not fail if one is still running;
            // callers check setUpThreads themselves.
            thread.join(2000);
        }
    }

    static List<Thread> setUpThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals(MainActivity.class.getName() + "$1") && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }
}
