/*
 * Drives the AppGlue activity under Robolectric and checks what reaches the native engine, whose
 * calls are read back as "engine: ..." lines from the log file that Launch exposes. Most tests
 * launch through Launch.start, or through started(), which also waits for a laid-out view and a
 * synced GL thread. They take a mark with Launch.engineMark and compare what was logged after it.
 * Lifecycle, keys, touch, the accelerometer, the on-screen keyboard, the mask overlay, activity
 * results and failed launches are each exercised in their own test. All tests share static state
 * in one sandbox, so anything a test changes globally, such as a system property or a renamed
 * library, is put back in a finally block.
 */
package com.raltevik.crt.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.netease.ntunisdk.Sdkuc_9game;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.ServerListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * Robolectric shadows the Android classes, and the main looper only moves when a test idles it,
 * which is why every wait goes through Launch.idleUntil.
 */
@RunWith(RobolectricTestRunner.class)
public class AppGlueTest {
    /** Waits until the view's GL thread has run what was queued before. */
    static void glSync(AppGlue glue) {
        // The latch is counted down by a runnable queued behind earlier GL events. idleUntil keeps
        // the main looper moving meanwhile and fails after 5 s.
        CountDownLatch done = new CountDownLatch(1);
        glue.getAppView().queueEvent(done::countDown);
        Launch.idleUntil(() -> done.getCount() == 0, 5000);
    }

    /**
     * Each search starts one past the previous hit, so a line listed twice must be logged twice. A
     * missing line gives indexOf -1, which is never greater than at (at least -1), so the
     * assertion fails and prints the whole log. Example: for the log "engine: a\nengine: b\n" with
     * lines a and b, a is found at 0 and b at 10.
     */
    static void assertInOrder(String log, String... lines) {
        int at = -1;
        for (String line : lines) {
            int next = log.indexOf("engine: " + line + "\n", at + 1);
            assertTrue(line + " after " + at + " in:\n" + log, next > at);
            at = next;
        }
    }

    /**
     * Launches with no debug properties and waits until the view exists and has a nonzero width,
     * that is, has been laid out. It then syncs the GL thread, so GL work queued up to that point
     * has run before the test reads the log.
     */
    static ActivityController<AppGlue> started() {
        ActivityController<AppGlue> c = Launch.start(null);
        Launch.idleUntil(() -> c.get().getAppView() != null && c.get().getAppView().getWidth() > 0, 5000);
        glSync(c.get());
        return c;
    }

    @Test
    public void launchDetectsPlatformAndStartsEngineWithSurface() {
        // The property is set before launch so detection reads it, and it is cleared in the
        // finally below so no later test sees it.
        System.setProperty("gl.extensions", "GL_OES_depth24 GL_IMG_texture_compression_pvrtc");
        long mark = Launch.engineMark();
        AppGlue glue;
        try {
            glue = started().get();
        } finally {
            System.clearProperty("gl.extensions");
        }
        assertEquals("GL_OES_depth24 GL_IMG_texture_compression_pvrtc",
                PlatformDetector.getInstance().getPlatformInfo().get("glExtensions"));
        // The runner chosen on a plain launch with no debug properties.
        assertSame(CreatAppRunner.class, glue._appRunner.getClass());
        String log = Launch.engineSince(mark);
        int w = glue.getAppView().getWidth(), h = glue.getAppView().getHeight();
        // The log holds two call streams, suffixed 0 and 1, and each is checked for its own order.
        // Stream 1 is also checked for the surface calls, whose sizes come from the view's
        // measured width and height.
        assertInOrder(log, "onCreate0()", "onStart0()", "onResume0()", "onWindowFocusChanged0(true)");
        assertInOrder(log, "onCreate0()", "onStart1()", "onResume1()", "onWindowFocusChanged1(true)",
                "getWindowSurfaceRequirements1(" + w + ", " + h + ", color=4, depth=16, stencil=0, samples=0, state=0, debug=0)",
                "onSurfaceCreated1()", "onSurfaceChanged1(" + w + ", " + h + ", 16, 16, 0, 0, 0, 0)", "onDrawFrame1()");
    }

    @Test
    public void lifecycleReachesEngineHandlersAndChannel() {
        ActivityController<AppGlue> c = Launch.start(null);
        AppGlue glue = c.get();
        // Waits only for the view, not for layout; the handlers must be registered before the
        // lifecycle sequence below so that they record it.
        Launch.idleUntil(() -> glue.getAppView() != null, 5000);
        List<String> calls = new ArrayList<>();
        glue.registerPauseResumeHandler(new AppPauseResumeHandler() {
            public void onPause() { calls.add("pause"); }
            public void onResume() { calls.add("resume"); }
        });
        glue.registerStartStopHandler(new AppStartStopHandler() {
            public void onStart() { calls.add("start"); }
            public void onStop() { calls.add("stop"); }
        });
        // a later server-list download that ends does not start the detection and the runner again
        int toasts = ShadowToast.shownToastCount();
        ServerListManager.hasGetServerList();
        // Waits for the toast that marks the end of the download; the init flag is expected to
        // still read 2 afterwards.
        Launch.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 10000);
        assertEquals(2, glue.m_nInitPlatFlag);
        glSync(glue);
        // The logs are cleared so the channel log read below holds only events from the lifecycle
        // sequence.
        ShadowLog.clear();
        long mark = Launch.engineMark();
        // restart() on a stopped activity runs restart and then start. The handlers therefore see
        // start, while the channel log also gets LIFE_ON_RESTART. The final loss of focus reaches
        // both engine streams but appears in neither the handler calls nor the channel log.
        c.pause().resume().pause().stop().restart().resume().windowFocusChanged(false);
        glSync(glue);
        assertEquals(Arrays.asList("pause", "resume", "pause", "stop", "start", "resume"), calls);
        String log = Launch.engineSince(mark);
        assertInOrder(log, "onPause0()", "onResume0()", "onPause0()", "onStop0()", "onStart0()", "onResume0()", "onWindowFocusChanged0(false)");
        assertInOrder(log, "onPause1()", "onResume1()", "onPause1()", "onStop1()", "onStart1()", "onResume1()", "onWindowFocusChanged1(false)");
        StringBuilder channel = new StringBuilder();
        // Every message under this tag is joined with ';', so the whole sequence is compared at
        // once, including the check that nothing else was logged.
        ShadowLog.getLogsForTag("UCGameSdk").forEach(l -> channel.append(l.msg).append(';'));
        assertEquals("lifeCycle LIFE_ON_PAUSE;lifeCycle LIFE_ON_RESUME;lifeCycle LIFE_ON_PAUSE;lifeCycle LIFE_ON_STOP;"
                + "lifeCycle LIFE_ON_RESTART;lifeCycle LIFE_ON_START;lifeCycle LIFE_ON_RESUME;", channel.toString());
    }

    /**
     * Counts the children of the content view that are a RelativeLayout whose first child is an
     * ImageView made from R.drawable.mask; returns 0 when there are none.
     */
    static int masks(AppGlue glue) {
        ViewGroup root = glue.findViewById(android.R.id.content);
        int n = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof RelativeLayout && ((RelativeLayout) root.getChildAt(i)).getChildAt(0) instanceof ImageView
                    && shadowOf(((ImageView) ((RelativeLayout) root.getChildAt(i)).getChildAt(0)).getDrawable()).getCreatedFromResId() == R.drawable.mask) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void maskShowsOnceFromAnyThreadAndHides() throws Exception {
        AppGlue glue = Launch.start(null).get();
        // Two calls from a thread other than the main one must still give exactly one overlay once
        // the main looper is idled.
        Thread t = new Thread(() -> { AppGlue.showMask(); AppGlue.showMask(); });
        t.start();
        t.join();
        Launch.idleUntil(() -> masks(glue) == 1, 5000);
        AppGlue.hideMask();
        Launch.idleUntil(() -> masks(glue) == 0, 5000);
    }

    @Test
    public void onScreenKeyboardFeedsEngine() {
        // started() is used so the engine already has a running GL thread for the text callbacks.
        AppGlue glue = started().get();
        AppDialog.showOnScreenKeyboard();
        ViewGroup root = glue.findViewById(android.R.id.content);
        // The keyboard field is expected as the last child added to the content view.
        Launch.idleUntil(() -> root.getChildAt(root.getChildCount() - 1) instanceof EditText, 5000);
        EditText edit = (EditText) root.getChildAt(root.getChildCount() - 1);
        assertTrue(edit.isFocused());
        long mark = Launch.engineMark();
        edit.setText("hi");
        // glSync waits for any GL work the text change queued before the log is read.
        glSync(glue);
        assertInOrder(Launch.engineSince(mark), "onScreenKeyboardTextChanged0(hi)", "onScreenKeyboardTextChanged1(hi)");
        AppDialog.setKeyboardText("hello");
        Launch.idleUntil(() -> edit.getText().toString().equals("hello"), 5000);
        // The cursor ends up after the new text; 5 is the length of "hello".
        assertEquals(5, edit.getSelectionStart());
        mark = Launch.engineMark();
        // IME next and the back key each end the text entry, so the end call is expected twice.
        edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertInOrder(Launch.engineSince(mark), "onScreenKeyboardTextEnd()", "onScreenKeyboardTextEnd()");
        AppDialog.hideOnScreenKeyboard();
        Launch.idleUntil(() -> edit.getParent() == null, 5000);
    }

    @Test
    public void keysTouchTiltAndFlingReachEngine() {
        // The accelerometer is added before launch so the activity finds a sensor to register
        // with.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        ActivityController<AppGlue> c = started();
        AppGlue glue = c.get();
        AppView view = glue.getAppView();
        long mark = Launch.engineMark();
        // the engine answers false, so Android gets the key: it tracks back, ignores A
        assertTrue(glue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(glue.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. Each touch
        // is logged as onTouchEvent0 with the action (0 down, 2 move, 1 up), the event time, x and
        // y. The first touch, for example, gives (0, 0, 100, 10, 20, 0).
        view.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // Sensor values {0, 0, 9.5} come out as onAccelerometerEvent0(9.5, 0, 0, 0), so the logged
        // order differs from the sensor's array.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 9.5f}).build());
        // A drag from x 10 to x 300 at a fixed y of 100, over 20 ms, is expected to log the three
        // touches followed by onSwipeEvent0(1).
        view.dispatchTouchEvent(MotionEvent.obtain(200, 200, MotionEvent.ACTION_DOWN, 10, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(200, 210, MotionEvent.ACTION_MOVE, 150, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(200, 220, MotionEvent.ACTION_UP, 300, 100, 0));
        assertEquals("engine: onKey0(4, 0)\nengine: onKey0(29, 1)\nengine: onTouchEvent0(0, 0, 100, 10, 20, 0)\n"
                + "engine: onAccelerometerEvent0(9.5, 0, 0, 0)\nengine: onTouchEvent0(0, 0, 200, 10, 100, 0)\n"
                + "engine: onTouchEvent0(0, 2, 210, 150, 100, 0)\nengine: onTouchEvent0(0, 1, 220, 300, 100, 0)\n"
                + "engine: onSwipeEvent0(1)\n", Launch.engineSince(mark));
        // After pause, the same kind of sensor event must no longer reach the engine.
        c.pause();
        mark = Launch.engineMark();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1, 0, 9.5f}).build());
        assertFalse(Launch.engineSince(mark).contains("onAccelerometerEvent0"));
    }

    @Test
    public void missingEngineLibraryShowsErrorAndOkFinishes() {
        // The engine library file in java.library.path, with its name mapped by the platform from
        // CREAT-module. Renaming it away makes loading fail for this launch only.
        File lib = new File(System.getProperty("java.library.path"), System.mapLibraryName("CREAT-module"));
        File away = new File(lib.getPath() + ".away");
        assertTrue(lib.renameTo(away));
        AppGlue glue;
        try {
            glue = Launch.start(null).get();
        } finally {
            // The library is put back even if the launch throws, so later tests can load it.
            away.renameTo(lib);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot find native library", shadowOf(dialog).getMessage());
        // No view is created when the library is missing.
        assertNull(glue.getAppView());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idleUntil(glue::isFinishing, 5000);
    }

    @Test
    public void activityResultGoesToHandlersUntilHandledAndAlwaysToChannel() {
        AppGlue glue = Launch.start(null).get();
        List<String> calls = new ArrayList<>();
        // calls.add returns true, so handler a returns false and the next handler runs. Handler b
        // returns true, which stops the chain before c.
        glue.addActivityResultHandler((rq, rs, data) -> calls.add("a" + rq) && false);
        glue.addActivityResultHandler((rq, rs, data) -> calls.add("b" + rq));
        glue.addActivityResultHandler((rq, rs, data) -> calls.add("c" + rq));
        // Swaps the SDK singleton through its static field so that the channel's result call is
        // recorded.
        ReflectionHelpers.setStaticField(SdkMgr.class, "sInst", new Sdkuc_9game(glue) {
            @Override
            public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
                calls.add("sdk" + requestCode + "/" + resultCode);
            }
        });
        glue.onActivityResult(7, Activity.RESULT_OK, null);
        // -1 is Activity.RESULT_OK; the SDK gets the result even though handler b had already
        // handled it.
        assertEquals(Arrays.asList("a7", "b7", "sdk7/-1"), calls);
    }

    @Test
    public void runnerVetoFinishesGlue() {
        Properties debug = new Properties();
        debug.setProperty("droidapp", "http://update.example");
        AppGlue glue = Launch.start(debug).get();
        assertSame(CreatAppRunner.class, glue._appRunner.getClass());
        assertEquals("update.example", ((CreatAppRunner) glue._appRunner)._droidApp.address);
        // Cancelling the runner's dialog acts as the veto: the activity finishes and the view is
        // never created.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Launch.idleUntil(glue::isFinishing, 5000);
        assertNull(glue.getAppView());
    }
}
