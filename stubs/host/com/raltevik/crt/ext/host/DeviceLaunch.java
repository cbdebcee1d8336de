/*
 * Stands in for a device launching the app (used by DeviceLauncher; not a test): AppGlue is
 * created, started, resumed, shown and focused; once the channel init has set up the server list
 * and its download has ended, it is paused and resumed (as when the user comes back to it), which
 * starts the platform detection and so the runner, the engine and the game view. When the game view
 * has had its surface calls, the activity is paused, stopped and destroyed, and AppGlue exits the
 * process. The device has the app installed with a signing certificate (HostDevice) and a store
 * (BillingStore). The log goes to stdout; the engine stand-in prints its own lines there.
 */
package com.raltevik.crt.ext.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.raltevik.crt.ext.AppGlue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceLaunch {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        HostDevice.install(RuntimeEnvironment.getApplication());
        BillingStore.install(RuntimeEnvironment.getApplication());

        ActivityController<AppGlue> controller = Robolectric.buildActivity(AppGlue.class)
                .create().start().resume().visible().windowFocusChanged(true);
        AppGlue glue = controller.get();
        idleUntil(() -> ReflectionHelpers.<Integer>getField(glue, "m_nInitPlatFlag") != 0,
                "the channel init and the server list");

        System.out.println("DeviceLaunch: the user leaves the app and comes back");
        controller.pause().resume();
        idleUntil(() -> glue.getAppView() != null && glue.getAppView().getWidth() > 0, "the game view");

        // the GL thread runs its events in order: this one comes after the surface calls
        CountDownLatch surfaceDone = new CountDownLatch(1);
        glue.getAppView().queueEvent(surfaceDone::countDown);
        idleUntil(() -> surfaceDone.getCount() == 0, "the surface calls");

        System.out.println("DeviceLaunch: the user closes the app");
        controller.pause().stop().destroy();
    }

    private static void idleUntil(BooleanSupplier cond, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            TimeUnit.MILLISECONDS.sleep(10);
        }
    }
}
