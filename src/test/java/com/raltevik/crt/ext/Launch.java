package com.raltevik.crt.ext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.netease.unisdk.DeviceManager;
import com.netease.unisdk.ServerListManager;
import com.raltevik.crt.ext.host.HostDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Test helper: launches AppGlue as the device would, and reads what the engine stand-in logged. */
public class Launch {
    /** Runs AppGlue up to the runner's start: channel init, a pause and resume, platform detection. */
    public static ActivityController<AppGlue> start(Properties debugOrNull) {
        // first-commit statics that outlive a test in the shared sandbox and block a second launch
        ReflectionHelpers.setStaticField(ServerListManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PlatformDetector.class, "_instance", null);
        ReflectionHelpers.setStaticField(AppDialog.class, "_textEdit", null);
        ReflectionHelpers.setStaticField(AppDialog.class, "bScrollBoardShow", false);

        Application app = RuntimeEnvironment.getApplication();
        HostDevice.install(app);
        // PlatformDetector reads debug.xml from the external files dir. A null argument deletes
        // any file an earlier test left.
        File debugXml = new File(app.getExternalFilesDir(null), "debug.xml");
        if (debugOrNull != null) {
            debugXml.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(debugXml)) {
                debugOrNull.storeToXML(out, null);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        } else {
            debugXml.delete();
        }

        ActivityController<AppGlue> controller = Robolectric.buildActivity(AppGlue.class)
                .create().start().resume().visible().windowFocusChanged(true);
        AppGlue glue = controller.get();
        // Detection sets m_nInitPlatFlag to nonzero. The wait allows 10 s, as a launch also waits
        // on its channel init.
        idleUntil(() -> glue.m_nInitPlatFlag != 0, 10000);
        controller.pause().resume();
        idleUntil(() -> glue._appRunner != null, 10000);
        return controller;
    }

    /** Idles the main looper until cond holds; fails after timeoutMs. */
    public static void idleUntil(BooleanSupplier cond, long timeoutMs) {
        // The deadline uses the wall clock, not the looper clock. The condition gets one last
        // check after the deadline passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            try {
                // The sleep lets background threads move on between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Length of the engine log (env ENGINE_LOG) now. */
    public static long engineMark() {
        // This is a length in bytes. ENGINE_LOG must be set, or new File(null) throws
        // NullPointerException.
        return new File(System.getenv("ENGINE_LOG")).length();
    }

    /** What the engine logged since the mark. */
    public static String engineSince(long mark) {
        try (RandomAccessFile f = new RandomAccessFile(System.getenv("ENGINE_LOG"), "r")) {
            // A log that has not grown, or was cut below the mark, reads as empty.
            if (f.length() <= mark) {
                return "";
            }
            // The int cast allows less than 2 GB past the mark.
            byte[] bytes = new byte[(int) (f.length() - mark)];
            f.seek(mark);
            f.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable log reads as empty, so checks on its content fail rather than the
            // read.
            return "";
        }
    }
}
