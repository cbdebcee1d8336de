/*
 * Robolectric tests drive the expansion-file flow end to end: an ObbAppRunner started on a
 * launched AppGlue either finds the main OBB file on external storage and checks its signature, or
 * starts ObbDownloaderService and the ObbDownloaderActivity that binds to it. The activity and
 * service talk through Messengers from the downloader library, so tests idle the main looper to
 * deliver those messages. Some tests swap in a fake service built with
 * DownloaderServiceMarshaller, which records the requests the UI sends. Each outcome the runner
 * reports to its handler is appended to a shared list that the tests compare at the end.
 */
package com.raltevik.crt.ext.obb;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.raltevik.crt.ext.AppDialog;
import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.AppRunner;
import com.raltevik.crt.ext.Launch;
import com.raltevik.crt.ext.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records each runner callback in order, so a test can assert the whole sequence, for example
     * exactly one "veto" and no "allow".
     */
    private final List<String> outcomes = new ArrayList<>();
    private final AppRunner.Handler handler = new AppRunner.Handler() {
        @Override public void onVeto() { outcomes.add("veto"); }
        @Override public void onAllow() { outcomes.add("allow"); }
    };
    private final String pkg = app.getPackageName();
    /**
     * Path of the main expansion file with version 1 under the app's obb directory. Tests create
     * or delete it to choose whether the runner finds a file or must download one.
     */
    private final File mainObb = new File(Environment.getExternalStorageDirectory(),
            "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
    /**
     * Set by startRunner or by a test itself; openDownloader reads the started activity from it,
     * so a runner must have been started on it first.
     */
    private AppGlue glue;

    private static String text(ObbDownloaderActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs the tasks queued on the main looper, which is where Messenger messages between the
     * activity and the service are delivered; without it, assertions would see the state before
     * those messages.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches AppGlue, starts an ObbAppRunner with no main file and creates the service it starts. */
    private ObbDownloaderService startRunner() {
        glue = Launch.start(null).get();
        // Deleting the file first makes the runner take the download path, which starts the
        // service, rather than the check path.
        mainObb.delete();
        new ObbAppRunner(glue).start(handler);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent the runner sent, so it gets the same extras,
        // and startCommand runs its start logic once with start id 1.
        return Robolectric.buildService(ObbDownloaderService.class, started).create().startCommand(0, 1).get();
    }

    /** Opens the activity the runner started, bound to the given service end. */
    private ActivityController<ObbDownloaderActivity> openDownloader(IBinder service) {
        // Makes any bindService for ObbDownloaderService connect to the given binder, so the
        // activity can be joined either to the real service or to a recording fake.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ObbDownloaderService.class), service);
        Intent intent = shadowOf(glue).getNextStartedActivity();
        assertEquals(ObbDownloaderActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity up to resumed and visible.
        return Robolectric.buildActivity(ObbDownloaderActivity.class, intent).setup();
    }

    @Test
    public void missingObbIsRefusedAndBackVetoes() {
        ObbDownloaderService service = startRunner();
        ActivityController<ObbDownloaderActivity> controller = openDownloader(service.onBind(null));
        ObbDownloaderActivity a = controller.get();
        String unlicensed = a.getString(R.string.state_failed_unlicensed);
        // With the real service, the status is expected to settle on the unlicensed failure while
        // the progress dashboard stays hidden.
        Launch.idleUntil(() -> text(a, R.id.statusText).equals(unlicensed), 5000);
        assertEquals(View.GONE, a.findViewById(R.id.downloaderDashboard).getVisibility());

        a.onBackPressed();
        // Back asks for confirmation; pressing the dialog's positive button confirms leaving,
        // which finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Outcomes are checked only after the full teardown and an idle, so whatever step reports
        // the veto has run by then.
        controller.pause().stop().destroy();
        idle();
        assertEquals(Arrays.asList("veto"), outcomes);
        // the abort reached the service, whose notification now says so
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(a.getString(R.string.state_failed_cancelled), n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void presentObbFailsWithoutSignerKey() throws Exception {
        glue = Launch.start(null).get();
        mainObb.getParentFile().mkdirs();
        // 600 zero bytes make the main file present, so the runner takes the check path instead of
        // downloading.
        Files.write(mainObb.toPath(), new byte[600]);
        try {
            new ObbAppRunner(glue).start(handler);
            // No signer key is configured in this test, so start throws a RuntimeException whose
            // cause is InvalidKeySpecException, and no handler callback runs.
            fail("started without a signer key");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof InvalidKeySpecException);
        } finally {
            // Deleted in finally so later tests still start without a main file.
            mainObb.delete();
        }
        assertTrue(outcomes.isEmpty());
    }

    /** The app's strings with a signer key made here. */
    @Implements(AppDialog.class)
    public static class SignerKey {
        /**
         * Static, so each test using this shadow sets it before the runner reads it; it holds a
         * Base64 public key.
         */
        static String key;

        @Implementation
        protected static String getResourceString(String idName) {
            // Only the signer key name is answered; every other lookup through AppDialog returns
            // null in tests that use this shadow.
            return idName.equals("obb_signer_public_key") ? key : null;
        }
    }

    @Test
    @Config(shadows = SignerKey.class)
    public void presentObbWithBadSignatureVetoes() throws Exception {
        // A fresh RSA key whose private half is discarded, so nothing written to the file can
        // carry a valid signature for it; flag 0 is Base64.DEFAULT.
        SignerKey.key = android.util.Base64.encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), 0);
        // Only built, not launched through Launch.start as in the other tests.
        glue = Robolectric.buildActivity(AppGlue.class).get();
        mainObb.getParentFile().mkdirs();
        Files.write(mainObb.toPath(), new byte[600]);
        try {
            new ObbAppRunner(glue).start(handler);
        } finally {
            mainObb.delete();
        }
        assertEquals(Arrays.asList("veto"), outcomes);
        // A present file that fails the check is vetoed at once, and no downloader activity is
        // started.
        assertNull(shadowOf(glue).getNextStartedActivity());
    }

    @Test
    public void uiFollowsServiceMessages() {
        startRunner();
        final List<String> requests = new ArrayList<>();
        final Messenger[] client = new Messenger[1];
        // Each request the activity sends is appended to requests, and the client Messenger it
        // registers is captured so the test can send messages back to it.
        Messenger fakeService = DownloaderServiceMarshaller.CreateStub(new IDownloaderService() {
            @Override public void requestAbortDownload() { requests.add("abort"); }
            @Override public void requestPauseDownload() { requests.add("pause"); }
            @Override public void requestContinueDownload() { requests.add("continue"); }
            @Override public void setDownloadFlags(int flags) { requests.add("flags" + flags); }
            @Override public void onClientUpdated(Messenger m) { client[0] = m; }
        });
        ObbDownloaderActivity a = openDownloader(fakeService.getBinder()).get();
        // The activity registers its Messenger only after binding, so the test waits for it before
        // making the proxy.
        Launch.idleUntil(() -> client[0] != null, 5000);
        // Calls on this proxy reach the activity as messages, the same way the real service would
        // send them.
        IDownloaderClient toClient = DownloaderClientMarshaller.CreateProxy(client[0]);

        toClient.onDownloadStateChanged(STATE_DOWNLOADING);
        // Total is 3 << 20 = 3145728 bytes and progress is 3 << 19 = 1572864, half of it: 50%,
        // 1.50 MB of 3.00 MB, and the bar at half its max. 3725000 ms is 3725 s = 1 h 2 min 5 s,
        // shown as 1:02:05. Speed 2.048 shows as 2.00 KB/s, matching 2.048 * 1000 / 1024.
        toClient.onDownloadProgress(new DownloadProgressInfo(3 << 20, 3 << 19, 3725000, 2.048f));
        idle();
        assertEquals("2.00 KB/s", text(a, R.id.progressAverageSpeed));
        assertEquals("Time remaining: 1:02:05", text(a, R.id.progressTimeRemaining));
        assertEquals("50%", text(a, R.id.progressAsPercentage));
        assertEquals("1.50 MB / 3.00 MB", text(a, R.id.progressAsFraction));
        ProgressBar bar = a.findViewById(R.id.progressBar);
        assertEquals(bar.getMax() / 2, bar.getProgress());

        TextView pause = a.findViewById(R.id.pauseButton);
        // Each click flips the label and sends one request: the first a pause, the second a
        // continue.
        pause.performClick();
        assertEquals(a.getString(R.string.text_button_resume), pause.getText().toString());
        pause.performClick();
        assertEquals(a.getString(R.string.text_button_pause), pause.getText().toString());

        toClient.onDownloadStateChanged(STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        idle();
        View cellular = a.findViewById(R.id.approveCellular);
        assertEquals(View.VISIBLE, cellular.getVisibility());
        // Approving cellular sends flags value 1 followed by a continue, and hides the approval
        // panel.
        a.findViewById(R.id.resumeOverCellular).performClick();
        assertEquals(View.GONE, cellular.getVisibility());
        // The Wi-Fi settings button only opens the system settings screen and sends no request, as
        // the request list below shows.
        a.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        idle();
        assertEquals(Arrays.asList("pause", "continue", "flags1", "continue"), requests);

        // Completion finishes the activity and reports allow to the runner's handler.
        toClient.onDownloadStateChanged(STATE_COMPLETED);
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Arrays.asList("allow"), outcomes);
    }

    @Test
    public void withNoRunnerWaitingAppGlueRestarts() {
        ObbAppRunner.instance = null;
        // With no runner waiting, the activity starts AppGlue instead and finishes at once.
        ObbDownloaderActivity a = Robolectric.buildActivity(ObbDownloaderActivity.class).create().get();
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(AppGlue.class.getName(), restart.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void textsFollowStatesAndProgress() {
        new ObbAppRunner(null); // a runner waiting for the download
        // Only created, not bound: the state and progress callbacks are called directly on the
        // activity.
        ObbDownloaderActivity a = Robolectric.buildActivity(ObbDownloaderActivity.class).create().get();
        // Pairs of state code and expected status text. The two cellular states map to different
        // strings, and 99, outside the known codes, falls back to the unknown text.
        int[][] stateTexts = {{STATE_IDLE, R.string.state_idle}, {STATE_FETCHING_URL, R.string.state_fetching_url},
                {STATE_CONNECTING, R.string.state_connecting}, {STATE_DOWNLOADING, R.string.state_downloading},
                {STATE_PAUSED_NETWORK_UNAVAILABLE, R.string.state_paused_network_unavailable},
                {STATE_PAUSED_BY_REQUEST, R.string.state_paused_by_request},
                {STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, R.string.state_paused_wifi_disabled},
                {STATE_PAUSED_NEED_CELLULAR_PERMISSION, R.string.state_paused_wifi_unavailable},
                {STATE_PAUSED_ROAMING, R.string.state_paused_roaming},
                {STATE_PAUSED_SDCARD_UNAVAILABLE, R.string.state_paused_sdcard_unavailable},
                {STATE_FAILED_UNLICENSED, R.string.state_failed_unlicensed},
                {STATE_FAILED_FETCHING_URL, R.string.state_failed_fetching_url},
                {STATE_FAILED_CANCELED, R.string.state_failed_cancelled}, {STATE_FAILED, R.string.state_failed},
                {99, R.string.state_unknown}};
        for (int[] st : stateTexts) {
            a.onDownloadStateChanged(st[0]);
            assertEquals(a.getString(st[1]), text(a, R.id.statusText));
        }
        // 999 of 1000 is 99.9%, shown as 99%, so the percentage is truncated. 59999 ms shows as
        // 0:59, so seconds are truncated too. Speed 0.5 * 1000 / 1024 = 0.488 shows as 0.49.
        a.onDownloadProgress(new DownloadProgressInfo(1000, 999, 59999, 0.5f));
        assertEquals("0.49 KB/s", text(a, R.id.progressAverageSpeed));
        assertEquals("Time remaining: 0:59", text(a, R.id.progressTimeRemaining));
        assertEquals("99%", text(a, R.id.progressAsPercentage));
    }

    @Test
    public void withoutNetworkTheAlarmStartsTheServiceAgain() throws Exception {
        mainObb.delete();
        // With no active network, the service is expected to schedule an alarm instead of
        // downloading.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PendingIntent client = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        Intent start = new Intent(app, ObbDownloaderService.class)
                .putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, client);
        Robolectric.buildService(ObbDownloaderService.class, start).create().startCommand(0, 1);
        // Reads the intent saved inside the scheduled alarm's PendingIntent, which is what the
        // alarm would deliver.
        Intent alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation)
                .getSavedIntent();

        // While the main file is missing, the receiver starts the service again, and the restart
        // carries the same client PendingIntent.
        new ObbAlarmReceiver().onReceive(app, alarm);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), again.getComponent().getClassName());
        assertEquals(client, again.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));

        mainObb.getParentFile().mkdirs();
        Files.write(mainObb.toPath(), new byte[1]);
        // Once a main file exists, even a 1-byte one, the receiver starts no service.
        new ObbAlarmReceiver().onReceive(app, alarm);
        mainObb.delete();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
