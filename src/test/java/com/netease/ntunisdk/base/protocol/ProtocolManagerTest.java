/*
 * Drives ProtocolManager under Robolectric against a local HTTP server that serves a protocol
 * descriptor at /latest.json and its full text at /full.txt. setUp points the SdkMgr COMPACT_URL
 * property at that server and then builds the manager. Each test publishes a protocol, waits until
 * it is saved, and then opens the dialog to page through it and accept, reject or confirm it. The
 * volatile bodies are written by the test thread and read by the server's handler threads, and the
 * hit counters record how often each path was fetched.
 */
package com.netease.ntunisdk.base.protocol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.text.Html;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.protocol.data.ProtocolProvider;
import com.raltevik.crt.ext.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProtocolManagerTest {
    /**
     * Atomic because the server's handler threads increment them; tests compare them before and
     * after init to tell whether a fetch happened.
     */
    private final AtomicInteger latestHits = new AtomicInteger(), textHits = new AtomicInteger();
    private volatile String latest, text;
    private HttpServer server;
    private String base;
    private Activity activity;
    private ProtocolManager manager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so base is built afterwards from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest.json", ex -> reply(ex, latest, latestHits));
        server.createContext("/full.txt", ex -> reply(ex, text, textHits));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Points the descriptor URL that the manager fetches at the local server.
        SdkMgr.init(activity).setPropStr("COMPACT_URL", base + "/latest.json");
        manager = new ProtocolManager(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String body, AtomicInteger hits) throws java.io.IOException {
        hits.incrementAndGet();
        byte[] b = body.getBytes("UTF-8");
        // The exact byte length goes in the header, so the client reads the whole body and then
        // the exchange closes.
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 600 times at 50 ms, about 30 seconds, idling the main looper each round so
        // work posted to the UI thread runs; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void serve(int id, int version, String fullText) {
        // Id is the version and VersionId.Id is the protocol id; serve(4, 2, t) gives
        // {"Id":2,"VersionId":{"Id":4},"FullTextUrl":"<base>/full.txt"}.
        latest = "{\"Id\":" + version + ",\"VersionId\":{\"Id\":" + id + "},\"FullTextUrl\":\"" + base + "/full.txt\"}";
        text = fullText;
    }

    /** serves a new protocol (id, version, text) and lets init fetch and save it */
    private void publish(int id, int version, String fullText) throws Exception {
        serve(id, version, fullText);
        manager.init();
        // The protocol counts as saved only once ProtocolProvider returns exactly the served text.
        await(() -> fullText.equals(ProtocolProvider.getProtocolText(activity)));
    }

    private Dialog show(String uid, boolean force) throws Exception {
        // Clearing first keeps a dialog from an earlier call from being taken as the new one.
        ShadowDialog.reset();
        manager.showProtocol(uid, force);
        await(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String page(Dialog d) throws Exception {
        // Reads the view's private mLayout by reflection, so the result is the text laid out in
        // the view, which is one page, rather than what getText would give.
        Field f = d.findViewById(R.id.unisdk_protocol_tv).getClass().getDeclaredField("mLayout");
        f.setAccessible(true);
        return ((Layout) f.get(d.findViewById(R.id.unisdk_protocol_tv))).getText().toString();
    }

    private static String pageNo(Dialog d) {
        return ((TextView) d.findViewById(R.id.unisdk_protocol_page_tv)).getText().toString();
    }

    /**
     * The first publish fetches the text once, a re-init with the same id and version fetches only
     * the descriptor, and version 2 fetches the text again.
     */
    @Test
    public void initSavesOnlyANewProtocol() throws Exception {
        publish(4, 1, "<p>Rules one</p>");
        assertNull(ShadowToast.getLatestToast()); // the default asset is there
        serve(4, 1, "<p>Rules changed in place</p>"); // same id and version: not fetched again
        int hits = latestHits.get();
        manager.init();
        // Waits only for the descriptor request, since no text request should follow it.
        await(() -> latestHits.get() > hits);
        publish(4, 2, "<p>Rules two</p>");
        // Two text fetches, for versions 1 and 2; the text changed in place was never downloaded.
        assertEquals(2, textHits.get());
    }

    @Test
    public void acceptedProtocolIsNotShownAgainUntilANewerOne() throws Exception {
        StringBuilder sb = new StringBuilder();
        // 120 clauses make the text long enough to need more than two pages.
        for (int i = 1; i <= 120; i++) {
            sb.append("<p>Clause ").append(i).append(": the player keeps to the rules of the game.</p>");
        }
        publish(7, 1, sb.toString());
        Dialog d = show("u1", false);
        assertEquals(View.GONE, d.findViewById(R.id.unisdk_protocol_confirm_btn).getVisibility());
        assertEquals("1", pageNo(d));
        StringBuilder all = new StringBuilder(page(d));
        int pages = 1;
        View right = d.findViewById(R.id.unisdk_protocol_right_btn);
        // Clicks until the right button stops being clickable, capped at 400, and appends a page
        // only when the page number actually moved on.
        for (int i = 0; i < 400 && right.isClickable(); i++) {
            right.performClick(); // the page count is an estimate: the last click may find no more text
            if (pageNo(d).equals(String.valueOf(pages + 1))) {
                all.append(page(d));
                pages++;
            }
        }
        assertTrue(pages > 2);
        // The pages joined in order equal the whole rendered text, so no text is dropped or
        // repeated at a page break.
        assertEquals(Html.fromHtml(sb.toString()).toString(), all.toString());
        d.findViewById(R.id.unisdk_protocol_left_btn).performClick();
        assertEquals(String.valueOf(pages - 1), pageNo(d));
        View tv = d.findViewById(R.id.unisdk_protocol_tv); // a swipe to the left turns to the next page
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0));
        // Down at x=200 and up at x=20 is a leftward swipe, so it returns from the second-to-last
        // page to the last one.
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 50, 0));
        assertEquals(String.valueOf(pages), pageNo(d));

        // Accepting closes the dialog, and a later call for the same uid posts no dialog even
        // after the looper is idled.
        d.findViewById(R.id.unisdk_protocol_accept_btn).performClick();
        assertFalse(d.isShowing());
        ShadowDialog.reset();
        manager.showProtocol("u1", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // A newer version for the same protocol id is shown again to a uid that already accepted.
        publish(7, 2, "<p>Newer rules</p>");
        d = show("u1", false);
        assertEquals("Newer rules", page(d).trim());
        d.findViewById(R.id.unisdk_protocol_reject_btn).performClick();
        assertFalse(d.isShowing());
        // Rejecting closes the dialog and kills the app's own process, which ShadowProcess
        // records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        publish(7, 3, "Newest rules<br>with a last line"); // the whole text fits: one page, last line too
        // The br tag becomes a newline in the laid-out page.
        assertEquals("Newest rules\nwith a last line", page(show("u1", false)));
    }

    @Test
    public void forcedShowsDefaultTextWithConfirmOnly() throws Exception {
        // With nothing published, forced mode shows the default text, and confirm is the only
        // button.
        Dialog d = show("u2", true);
        assertTrue(page(d).startsWith("User Agreement"));
        assertEquals(View.GONE, d.findViewById(R.id.unisdk_protocol_accept_btn).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.unisdk_protocol_reject_btn).getVisibility());
        d.findViewById(R.id.unisdk_protocol_confirm_btn).performClick();
        assertFalse(d.isShowing());
    }
}
