/*
 * Runs a local HTTPS server built on the JDK's HttpServer and launches AppGlue against it through
 * debug.xml properties. Each test checks which requests are made, which dialogs appear and which
 * files land on disk. The handler answers a script path with a resource address, and a /res/ path
 * with the resource itself, either a zip or plain text. Counters make the next answers fail with
 * 500, and a latch can hold resource answers back. The droidapp tests click through the ask,
 * failure and cancel dialogs before the engine starts, while the gist tests wait for the engine,
 * then drive a Gist and read its onContentDownloaded calls from the engine log.
 */
package com.raltevik.crt.ext.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.Launch;
import com.raltevik.crt.ext.PlatformDetector;
import com.raltevik.crt.ext.R;
import com.raltevik.gist.Gist;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** CreatAppRunner's droidapp resources and Gist's content, each fetched from an https server started here. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {
    HttpServer server;
    String base;
    /**
     * Every request path in arrival order, failed ones included; the list is synchronised because
     * handler threads add to it while the test reads it.
     */
    final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    // failing answers still to give (500), then 200
    volatile int scriptFailures, resourceFailures;
    // when set, resource answers wait for it
    volatile CountDownLatch gate;
    // the scheme of the resource addresses that scripts answer
    volatile String answerScheme = "https://";
    // the server's key and certificate, made once with the JDK's keytool; the client trusts it
    static SSLContext tls;
    final SSLSocketFactory defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void serve() throws Exception {
        // Platform detection reads this extension list during each launch.
        System.setProperty("gl.extensions", "GL_OES_rgb8_rgba8 GL_IMG_texture_compression_pvrtc");
        // The key pair is made only once per JVM and kept in the static field for later tests.
        if (tls == null) {
            // Only a unique name is needed here; the empty file is deleted and keytool creates the
            // keystore at that path.
            File store = File.createTempFile("server", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                    "-keystore", store.getPath(), "-storepass", "secret").start();
            assertEquals(0, keytool.waitFor());
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, "secret".toCharArray());
            }
            store.delete();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "secret".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same keystore also serves as the trust store, so the client accepts the server's
            // self-signed certificate.
            tmf.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        // HttpsURLConnection instances created after this call use this factory by default, so
        // connections made during launch trust the server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system pick a free port, which is read back below into base.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        base = "127.0.0.1:" + server.getAddress().getPort();
        // a script answers the resource address; a resource is a zip of sub/<name>.txt, or the text of its name
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The path is recorded before any wait or failure, so held and failed requests are
            // counted too.
            paths.add(path);
            boolean resource = path.startsWith("/res/");
            byte[] body;
            if (resource) {
                // A held request blocks its pool thread until the gate opens; an interrupt ends it
                // without an answer.
                if (gate != null) {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Strips "/res/": for /res/common.dat the name is common.dat, answered as a zip
                // whose entry sub/common.dat.txt holds "common.dat".
                String name = path.substring(5);
                if (name.startsWith("textures")) {
                    // Texture resources are answered with the bare name as text, without a zip.
                    body = name.getBytes();
                } else {
                    ByteArrayOutputStream zip = new ByteArrayOutputStream();
                    try (ZipOutputStream out = new ZipOutputStream(zip)) {
                        out.putNextEntry(new ZipEntry("sub/" + name + ".txt"));
                        out.write(name.getBytes());
                    }
                    body = zip.toByteArray();
                }
            } else {
                body = (answerScheme + base + "/res" + path + "\n").getBytes();
            }
            // Post-decrement: with a count of 2, the first two answers are 500 and later ones 200,
            // and the count then stays at or below zero. The body is sent with either status.
            boolean fail = resource ? resourceFailures-- > 0 : scriptFailures-- > 0;
            ex.sendResponseHeaders(fail ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // A cached pool gives each request its own thread, so a request held at the gate does not
        // block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stop() {
        // Opens the gate so that held handler threads can finish before the server stops.
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
        System.clearProperty("gl.extensions");
    }

    /**
     * Writes one debug property, or two when key2 is not null, and launches with them.
     */
    private AppGlue launch(String key, String value, String key2, String value2) {
        Properties debug = new Properties();
        debug.setProperty(key, value);
        if (key2 != null) {
            debug.setProperty(key2, value2);
        }
        return Launch.start(debug).get();
    }

    /**
     * Waits up to 10 s for the latest dialog to be showing with the title of titleId, then returns
     * that dialog.
     */
    private static AlertDialog awaitDialog(int titleId) {
        String title = RuntimeEnvironment.getApplication().getString(titleId);
        Launch.idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the looper lets the work posted by the click run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(String dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    // lets a download thread that was cancelled run to its end
    private static void joinDownloads() throws InterruptedException {
        // Joins each thread named Downloader for up to 5 s, then idles the main looper for
        // anything those threads posted.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Downloader")) {
                t.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void droidappResourcesAreInPlaceBeforeTheEngineStarts() throws Exception {
        long mark = Launch.engineMark();
        AppGlue app = launch("droidapp", base, null, null);
        // Accepting the internet question starts the download, shown by a progress dialog.
        click(awaitDialog(R.string.custom_ask_inet_head), AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        Launch.idleUntil(() -> Launch.engineSince(mark).contains("onCreate0()"), 10000);
        // The first native script path requested; its name records which CPU variant was chosen.
        String nativeScript = paths.stream().filter(p -> p.startsWith("/native_")).findFirst().get();
        assertTrue(nativeScript, nativeScript.matches("/native_22_arm(v6|v7_neon|v7_norm)\\.dat"));
        // common.dat is unzipped into the external-or-internal dir and the native script's zip
        // into the internal dir, while the texture file is stored unzipped.
        assertEquals("common.dat", read(PlatformDetector.externalOrInternalFilesDir, "sub/common.dat.txt"));
        assertEquals(nativeScript.substring(1),
                read(PlatformDetector.internalFilesDir, "sub" + nativeScript + ".txt"));
        assertEquals("textures.powervr.gaz", read(PlatformDetector.externalOrInternalFilesDir, "textures.powervr.gaz"));
        // A completed download records version code 1.
        assertEquals(1, app.getPreferences(0).getInt("resources_versionCode", 0));
    }

    @Test
    public void sameVersionStartsAtOnceUnlessForced() {
        // With version 1 already recorded, the launch starts the engine at once and makes no
        // request.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppGlue.class.getName(), 0)
                .edit().putInt("resources_versionCode", 1).commit();
        long mark = Launch.engineMark();
        launch("droidapp", base, null, null);
        assertTrue(Launch.engineSince(mark).contains("onCreate0()"));
        assertTrue(paths.isEmpty());

        long mark2 = Launch.engineMark();
        // force_droidapp makes it ask and download again despite the same version, for six
        // requests in all.
        launch("droidapp", base, "force_droidapp", "true");
        click(awaitDialog(R.string.custom_ask_inet_head), AlertDialog.BUTTON_POSITIVE);
        Launch.idleUntil(() -> Launch.engineSince(mark2).contains("onCreate0()"), 10000);
        assertEquals(6, paths.size());
    }

    @Test
    public void failuresAskAgainAndNoVetoes() {
        long mark = Launch.engineMark();
        // The first two script requests fail: the first failure dialog is answered with retry, and
        // the second with give up, which finishes the activity.
        scriptFailures = 2;
        AppGlue app = launch("droidapp", base, null, null);
        click(awaitDialog(R.string.custom_ask_inet_head), AlertDialog.BUTTON_POSITIVE);
        click(awaitDialog(R.string.runner_fail_head), AlertDialog.BUTTON_POSITIVE);
        click(awaitDialog(R.string.runner_fail_head), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, paths.size());
        assertTrue(app.isFinishing());

        scriptFailures = 0;
        // Now the first two requests for /res/common.dat fail, and the downloader's own failure
        // dialog offers the same retry and give up.
        resourceFailures = 2;
        app = launch("droidapp", base, null, null);
        click(awaitDialog(R.string.custom_ask_inet_head), AlertDialog.BUTTON_POSITIVE);
        click(awaitDialog(R.string.downloader_fail_head), AlertDialog.BUTTON_POSITIVE);
        click(awaitDialog(R.string.downloader_fail_head), AlertDialog.BUTTON_NEGATIVE);
        // paths still holds the requests from the earlier launch, so only this resource path is
        // counted.
        assertEquals(2, paths.stream().filter(p -> p.equals("/res/common.dat")).count());
        assertTrue(app.isFinishing());
        assertFalse(Launch.engineSince(mark).contains("onCreate0()"));

        // a retry after a failed connect leaves no download view to take back from the game
        resourceFailures = 0;
        // One script failure followed by a retry that succeeds, so the engine starts.
        scriptFailures = 1;
        long started = Launch.engineMark();
        app = launch("droidapp", base, null, null);
        click(awaitDialog(R.string.custom_ask_inet_head), AlertDialog.BUTTON_POSITIVE);
        click(awaitDialog(R.string.runner_fail_head), AlertDialog.BUTTON_POSITIVE);
        Launch.idleUntil(() -> Launch.engineSince(started).contains("onCreate0()"), 10000);
        ViewGroup content = app.findViewById(android.R.id.content);
        // No shown child group of the content view may still hold a ProgressBar as its first
        // child.
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            assertFalse(view.isShown() && view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof ProgressBar);
        }
        // Back now reaches the engine as onKey0(4, 0), where 4 is KEYCODE_BACK and 0 is
        // ACTION_DOWN, instead of finishing the activity.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Launch.engineSince(started).contains("onKey0(4, 0)"));
        assertFalse(app.isFinishing());
    }

    @Test
    public void plainHttpResourceAddressIsRefused() {
        answerScheme = "http://";
        AppGlue app = launch("droidapp", base, null, null);
        click(awaitDialog(R.string.custom_ask_inet_head), AlertDialog.BUTTON_POSITIVE);
        click(awaitDialog(R.string.runner_fail_head), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[/common.dat]", paths.toString());
        assertTrue(app.isFinishing());
    }

    @Test
    public void backDuringDownloadCancelsIt() throws Exception {
        long mark = Launch.engineMark();
        // Resource answers are held so that the download is still running when back is pressed.
        gate = new CountDownLatch(1);
        AppGlue app = launch("droidapp", base, null, null);
        click(awaitDialog(R.string.custom_ask_inet_head), AlertDialog.BUTTON_POSITIVE);
        Launch.idleUntil(() -> paths.contains("/res/common.dat"), 10000);

        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Confirming the cancel finishes the activity.
        click(awaitDialog(R.string.runner_cancel_head), AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.isFinishing());
        // Releasing the held answer lets the cancelled Downloader run to its end; nothing may be
        // written and the engine must not start.
        gate.countDown();
        joinDownloads();
        assertFalse(new File(PlatformDetector.externalOrInternalFilesDir, "sub/common.dat.txt").exists());
        assertFalse(Launch.engineSince(mark).contains("onCreate0()"));
    }

    /**
     * Set by launchWithGist so that a test can build a second Gist on the same activity.
     */
    private AppGlue app;

    private Gist launchWithGist() {
        long mark = Launch.engineMark();
        app = launch("gist", "https://" + base, null, null);
        Launch.idleUntil(() -> Launch.engineSince(mark).contains("onCreate0()"), 10000);
        return new Gist(app);
    }

    @Test
    public void gistContentIsDownloadedOnce() throws Exception {
        Gist gist = launchWithGist();
        assertFalse(gist.isContentDownloaded());
        long mark = Launch.engineMark();
        gist.startContentDownload();
        Launch.idleUntil(() -> Launch.engineSince(mark).contains("onContentDownloaded(gist, true)"), 10000);
        // One lookup followed by one resource download.
        assertEquals("[/common.add, /res/common.add]", paths.toString());
        assertEquals("common.add", read(PlatformDetector.externalOrInternalFilesDir, "sub/common.add.txt"));
        assertTrue(gist.isContentDownloaded());
    }

    @Test
    public void gistRetriesTheLookupAndTheDownload() {
        Gist gist = launchWithGist();
        scriptFailures = 1;
        resourceFailures = 1;
        long mark = Launch.engineMark();
        gist.startContentDownload();
        // The first lookup has been made and has failed.
        Launch.idleUntil(() -> paths.size() == 1, 10000);
        // the lookup is asked again 2 s later, the download after the downloader's own 2 s pause
        Launch.idleUntil(() -> {
            // Advances the main looper's clock in 500 ms steps so that delayed retries come due;
            // real time also passes between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return Launch.engineSince(mark).contains("onContentDownloaded(gist, true)");
        }, 10000);
        assertEquals("[/common.add, /common.add, /res/common.add, /res/common.add]", paths.toString());
    }

    @Test
    public void gistCancelDuringLookupRetryStaysCancelled() throws Exception {
        Gist gist = launchWithGist();
        scriptFailures = 1;
        long mark = Launch.engineMark();
        gist.startContentDownload();
        // Waits until the first lookup failure is logged, so the cancel falls inside the retry
        // delay.
        Launch.idleUntil(() -> ShadowLog.getLogsForTag("gist.java").stream().anyMatch(l -> l.msg.startsWith("connecting failed")), 10000);
        gist.cancelContentDownload();
        // Moving the looper 3 s, past the 2 s retry delay, and then waiting a further second gives
        // a retry the chance to run if the cancel had not held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(1000);
        joinDownloads();
        assertEquals("[/common.add]", paths.toString());
        // Drops every log line except the onContentDownloaded ones, so exactly one call with false
        // must remain.
        assertEquals("engine: onContentDownloaded(gist, false)\n",
                Launch.engineSince(mark).replaceAll("(?m)^(?!engine: onContentDownloaded).*\n", ""));
    }

    @Test
    public void gistCancelRefusalAndNoServer() throws Exception {
        Gist gist = launchWithGist();
        gate = new CountDownLatch(1);
        long mark = Launch.engineMark();
        gist.startContentDownload();
        // A second start while one is running adds no request.
        gist.startContentDownload();
        Launch.idleUntil(() -> paths.contains("/res/common.add"), 10000);
        gist.cancelContentDownload();
        // Cancel reports false at once, while the resource answer is still held.
        assertEquals("engine: onContentDownloaded(gist, false)\n", Launch.engineSince(mark));
        gate.countDown();
        joinDownloads();
        assertEquals("[/common.add, /res/common.add]", paths.toString());
        // Letting the held download finish after the cancel brings no second callback.
        assertEquals("engine: onContentDownloaded(gist, false)\n", Launch.engineSince(mark));
        assertFalse(gist.isContentDownloaded());

        // Without a gist address, a new Gist reports false before startContentDownload even
        // returns, since nothing is idled before the check.
        PlatformDetector.debugProperties.remove("gist");
        long mark2 = Launch.engineMark();
        new Gist(app).startContentDownload();
        assertEquals("engine: onContentDownloaded(gist, false)\n", Launch.engineSince(mark2));
    }
}
