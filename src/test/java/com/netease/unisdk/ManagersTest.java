/*
 * Tests OrderManager, DeviceManager and ServerListManager after the channel SDK has been
 * initialised on a plain activity. freshServerList drops the ServerListManager singleton by
 * reflection and counts the finish-listener calls, so each call starts a new manager. The
 * server-list test first lets downloads fail with nothing listening, then serves loopback port 80
 * with a list, a notice and a switchable status code.
 */
package com.netease.unisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.netease.ntunisdk.base.OrderInfo;
import com.raltevik.crt.ext.Launch;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** OrderManager, DeviceManager and ServerListManager jobs. */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
    @Test
    public void orderManagerUnderUcChannel() {
        Activity activity = ChannelSdkTest.initOnPlainActivity();
        // Destroying first makes getInstance build a fresh manager rather than reuse one left by
        // another test.
        OrderManager.destroy();
        OrderManager om = OrderManager.getInstance();
        OrderInfo order = om.createOrder(3);
        assertEquals("购买200橡果", order.getProductName());
        // Product 3 has price 18 and count 1.
        assertEquals(18f, order.getProductCurrentPrice(), 0f);
        assertEquals(1, order.getCount());

        ShadowLog.clear();
        om.checkCurrentChannel(activity);
        // checkCurrentChannel runs off the test thread, so the test waits up to 5 seconds for its
        // log line before reading the channel.
        Launch.idleUntil(() -> ChannelSdkTest.logs("UniSDK OrderManager").contains("check mCurrentChannel"), 5000);
        assertNull(om.getCurrentChannel());

        OrderManager.destroy();
        // After destroy the old instance prices orders at 0, and getInstance returns a new object.
        assertEquals(0f, om.createOrder(3).getProductCurrentPrice(), 0f);
        assertNotSame(om, OrderManager.getInstance());
    }

    @Test
    public void deviceManagerGetters() {
        Activity activity = ChannelSdkTest.initOnPlainActivity();
        DeviceManager.init(activity);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The UDID is the name-based UUID of the Android ID's UTF-8 bytes.
        assertEquals(UUID.nameUUIDFromBytes("a1b2c3".getBytes(StandardCharsets.UTF_8)).toString(), DeviceManager.getUDID());
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("460011234567890");
        assertEquals("460011234567890", DeviceManager.getIsp());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        shadowOf(tm).setDeviceId("358240051111110"); // no Android ID: the device id is used
        // With the Android ID cleared, the same UUID is built from the telephony device id
        // instead.
        assertEquals(UUID.nameUUIDFromBytes("358240051111110".getBytes(StandardCharsets.UTF_8)).toString(), DeviceManager.getUDID());
        assertEquals(Build.MODEL, DeviceManager.getModel());
        assertTrue(DeviceManager.getWidth() > 0 && DeviceManager.getHeight() > 0);
        assertNotNull(DeviceManager.getMacAddress());
        assertNotNull(DeviceManager.getIP());
        assertFalse(DeviceManager.getIsRoot());
        assertEquals("android", DeviceManager.getOSName());
        assertEquals(Build.VERSION.RELEASE, DeviceManager.getOSVersion());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // A mobile network of type LTE is reported as "4g".
        assertEquals("4g", DeviceManager.getNetWorkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", DeviceManager.getNetWorkType());
    }

    static AtomicInteger freshServerList(Activity activity) {
        // Clearing mInstance makes init build a new manager instead of returning the existing one.
        ReflectionHelpers.setStaticField(ServerListManager.class, "mInstance", null);
        AtomicInteger finished = new AtomicInteger();
        ServerListManager.init(activity, finished::incrementAndGet);
        return finished;
    }

    @Test
    public void serverListFromUpdateHost() throws Exception {
        Activity activity = ChannelSdkTest.initOnPlainActivity();
        NoticeManager.init(activity);
        // init downloads; five failures (nothing listens yet): the toast, then the finish listener
        AtomicInteger finished = freshServerList(activity);
        assertEquals(0, finished.get());
        assertFalse(ServerListManager.hasGetServerList());
        // Waits up to 20 seconds, the longest wait here, for five failed attempts to end in a
        // toast and one listener call.
        Launch.idleUntil(() -> finished.get() == 1, 20000);
        assertEquals("获取服务器列表失败", ShadowToast.getTextOfLatestToast());

        AtomicInteger requests = new AtomicInteger(), status = new AtomicInteger(503);
        // The failures above show the list requests going to loopback port 80, so the server binds
        // there.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only /serverlist_adr requests are counted; /notice always answers 200 with the
            // notice text, and every other path gets the current status.
            requests.addAndGet(path.equals("/serverlist_adr") ? 1 : 0);
            byte[] body = (path.equals("/notice") ? "Server maintenance at 5" : "s1;s2").getBytes();
            ex.sendResponseHeaders(path.equals("/notice") ? 200 : status.get(), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // five 503 answers end the download too, and a later call downloads again
            AtomicInteger failed = freshServerList(activity);
            Launch.idleUntil(() -> failed.get() == 1, 10000);
            // Five 503 answers mean five list requests before the listener fires once.
            assertEquals(5, requests.getAndSet(0));
            status.set(200);
            // Asking while no list is held starts a new download, which now gets 200 and calls the
            // listener a second time.
            ServerListManager.hasGetServerList();
            Launch.idleUntil(() -> failed.get() == 2, 10000);
            assertEquals("s1;s2", ServerListManager.getServerList());
            requests.set(0);

            // no network: nothing is fetched
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With the default network inactive nothing is requested, which 300 ms of silence
            // confirms.
            shadowOf(cm).setDefaultNetworkActive(false);
            freshServerList(activity);
            assertFalse(ServerListManager.hasGetServerList());
            Thread.sleep(300);
            assertEquals(0, requests.get());
            shadowOf(cm).setDefaultNetworkActive(true);

            AtomicInteger done = freshServerList(activity);
            assertFalse(ServerListManager.hasGetServerList());
            Launch.idleUntil(() -> done.get() == 1, 10000);
            // The list is only available after the listener has fired, and the fetched notice
            // appears as an alert dialog.
            assertTrue(ServerListManager.hasGetServerList());
            assertEquals("s1;s2", ServerListManager.getServerList());
            assertEquals("Server maintenance at 5",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            server.stop(0);
        }
    }
}
