/*
 * Runs ApkLoader.startCheck against a local server that serves apk.config under /g0 and the
 * package bytes under /dl/, honouring a Range start offset. Each download request is recorded as
 * its path plus its Range header, so tests can assert what was fetched and whether a download
 * resumed. Files land in ApkLoader's private static PARENT_PATH, which setUp reads by reflection
 * and tearDown empties, so no file outlives a test.
 */
package com.netease.ntunisdk.base.update.apk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.netease.ntunisdk.base.update.common.TaskExecutor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ApkLoaderTest {
    /**
     * These bytes are the served package; their length (25) is the config size and their MD5 is
     * the expected hash.
     */
    private final byte[] apk = "PK-new-game-build-2-bytes".getBytes();
    private final List<String> downloads = new CopyOnWriteArrayList<>();
    private volatile String config;
    /**
     * When set, the server announces the full remaining length but writes only 10 bytes, so the
     * client receives a short body.
     */
    private volatile boolean cut;
    private HttpServer server;
    private String base;
    private Activity activity;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/g0/apk.config", ex -> reply(ex, 200, config.getBytes("UTF-8")));
        server.createContext("/dl/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            downloads.add(ex.getRequestURI().getPath() + " " + range);
            // Strips the non-digits from the header, so "bytes=10-" gives an offset of 10; with no
            // header the download starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A ranged request gets 206 and only the length of the remainder.
            ex.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            ex.getResponseBody().write(apk, from, cut ? 10 : apk.length - from);
            ex.close(); // a cut body ends the exchange early
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Wi-Fi is active by default; the test that switches to mobile expects no download.
        network(ConnectivityManager.TYPE_WIFI);
        Field f = ApkLoader.class.getDeclaredField("PARENT_PATH");
        f.setAccessible(true);
        dir = (File) f.get(null);
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Leftover _tmp files from a cut download would otherwise let the next test resume instead
        // of starting fresh.
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private void network(int type) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** apk.config for this package (versionCode 1) with one entry */
    private String entry(int any, int must, String name, String hash) {
        // The config is keyed by package name; entry(2, 1, "game-2.apk", h) lists one build with
        // any 2, must 1, size 25 and an MD5 hash h.
        return "{\"com.netease.mgzz.uc\":[{\"any\":" + any + ",\"size\":" + apk.length + ",\"must\":" + must
                + ",\"diff\":0,\"apk_name\":\"" + name + "\",\"hash_type\":\"md5\",\"hash_value\":\"" + hash + "\"}]}";
    }

    private String md5() throws Exception {
        // %032x pads the hex to 32 digits, restoring any leading zeros the BigInteger drops.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
    }

    /** the install dialog startCheck led to, or null */
    private AlertDialog check() throws Exception {
        ShadowAlertDialog.reset();
        // The check runs on TaskExecutor; the test waits up to 30 seconds for a task queued on the
        // same executor, then idles the main looper so any dialog posted by the check shows.
        ApkLoader.startCheck(activity, base + "/g0", base + "/dl");
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerApkIsDownloadedCheckedAndOffered() throws Exception {
        // must 1 makes the install dialog non-cancelable and must 0 makes it cancelable.
        config = entry(2, 1, "game-2.apk", md5());
        AlertDialog d = check();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "game-2.apk").toPath()));
        // Once the hash matches, the _tmp file is gone and only the final file remains.
        assertFalse(new File(dir, "game-2.apk_tmp").exists());

        config = entry(2, 0, "game-2.apk", md5());
        d = check();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).isCancelable());
        // The second check finds the verified file already on disk, so the server saw a single
        // request with no Range.
        assertEquals(Arrays.asList("/dl/game-2.apk null"), downloads);
    }

    @Test
    public void noDialogWithoutAValidNewerApkOnWifi() throws Exception {
        // any 1 equals the installed versionCode, so nothing is newer and nothing is offered.
        config = entry(1, 0, "game-1.apk", md5());
        assertNull(check());
        config = entry(2, 0, "game-2.apk", "0123456789abcdef0123456789abcdef");
        assertNull(check());
        // A hash mismatch leaves no final file behind.
        assertFalse(new File(dir, "game-2.apk").exists());
        // An absolute path and a name climbing out of the folder are refused without a request.
        config = entry(2, 0, new File(dir, "abs.apk").getPath(), md5());
        assertNull(check());
        config = entry(2, 0, "x/../../up.apk", md5());
        assertNull(check());
        network(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network no download is attempted.
        config = entry(2, 0, "game-3.apk", md5());
        assertNull(check());
        // Only the mismatched-hash entry ever reached the server.
        assertEquals(Arrays.asList("/dl/game-2.apk null"), downloads);
    }

    @Test
    public void cutDownloadIsResumed() throws Exception {
        config = entry(2, 0, "game-2.apk", md5());
        cut = true;
        // The cut download shows no dialog and keeps its first 10 bytes in the _tmp file.
        assertNull(check());
        assertEquals(10, new File(dir, "game-2.apk_tmp").length());
        cut = false;
        assertTrue(check().isShowing());
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "game-2.apk").toPath()));
        // The second request resumes from the kept bytes with bytes=10-, and the joined file
        // equals the full package.
        assertEquals(Arrays.asList("/dl/game-2.apk null", "/dl/game-2.apk bytes=10-"), downloads);
    }
}
