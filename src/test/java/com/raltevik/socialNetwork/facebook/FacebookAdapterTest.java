/*
 * Drives FacebookAdapter through the Facebook SDK classes inside Robolectric and checks which
 * lines reach the engine log. setUp clears the SDK's session statics, starts AppGlue through
 * Launch, and takes a mark, so each test reads only engine lines logged after setup. A login
 * either picks up a token cached in SharedPreferences or starts LoginActivity, which finishLogin
 * runs by hand before handing its result back to AppGlue. Dialogs are driven through their WebView
 * client, which is fed the redirect URL that ends the web flow.
 */
package com.raltevik.socialNetwork.facebook;

import static com.raltevik.crt.ext.Launch.engineMark;
import static com.raltevik.crt.ext.Launch.engineSince;
import static com.raltevik.crt.ext.Launch.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.Launch;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdapterTest {
    private AppGlue glue;
    private FacebookAdapter adapter;
    private long mark;

    @Before
    public void setUp() {
        // the SDK's statics outlive a test in the shared sandbox
        ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
        ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
        glue = Launch.start(null).get();
        // The SDK's web login checks for the INTERNET permission, which the Robolectric
        // application does not hold by default.
        shadowOf(glue.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        adapter = new FacebookAdapter(glue);
        // The mark is taken after the adapter is built, so anything logged during startup or
        // construction is not seen by engineSince(mark).
        mark = engineMark();
    }

    /** Leaves a token in the SDK's cache, as an earlier login does. */
    private void cacheToken() {
        Bundle bundle = new Bundle();
        TokenCachingStrategy.putToken(bundle, "cached-token");
        // The expiry is 3,600,000 ms (one hour) ahead, so the cached token is still valid when
        // login reads it.
        TokenCachingStrategy.putExpirationDate(bundle, new Date(System.currentTimeMillis() + 3600000));
        TokenCachingStrategy.putPermissions(bundle, Arrays.asList("user_friends", "public_profile"));
        TokenCachingStrategy.putSource(bundle, AccessTokenSource.WEB_VIEW);
        TokenCachingStrategy.putLastRefreshDate(bundle, new Date());
        // Saved through the SDK's default SharedPreferences strategy for this context, where a
        // later session open looks for a cached token.
        new SharedPreferencesTokenCachingStrategy(glue).save(bundle);
    }

    private void awaitEngine(String line) {
        // Matches the whole line including its newline, so waiting for
        // "onSessionOpenedChanged(true)" cannot be met by a longer line with the same start; gives
        // up after 5000 ms.
        idleUntil(() -> engineSince(mark).contains("engine: " + line + "\n"), 5000);
    }

    private static WebView webView(Object dialog) {
        // WebDialog keeps its WebView in a private field, so it is read by reflection.
        return ReflectionHelpers.getField(dialog, "webView");
    }

    /** Runs the login activity the session started and hands its result back to AppGlue. */
    private void finishLogin(String redirectOrNullToCancel) {
        ShadowActivity.IntentForResult started = shadowOf(glue).getNextStartedActivityForResult();
        // Checks that the started activity came from the session's authorize request and not from
        // some other startActivityForResult.
        assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, started.requestCode);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
        // LoginActivity finishes at once when it has no calling package, so one is set before
        // setup runs onCreate.
        shadowOf(login.get()).setCallingPackage(glue.getPackageName());
        login.setup();
        // setup runs the activity to resumed, and the web-view login opens its WebDialog there,
        // which makes it the latest dialog.
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        if (redirectOrNullToCancel == null) {
            // A cancelled dialog leaves LoginActivity with a cancelled result, which the session
            // reports as not opened.
            dialog.cancel();
        } else {
            shadowOf(webView(dialog)).getWebViewClient().shouldOverrideUrlLoading(webView(dialog), redirectOrNullToCancel);
        }
        // The result goes to AppGlue rather than to the session directly, so the path from
        // AppGlue's onActivityResult to the session is part of what is tested.
        shadowOf(glue).receiveResult(started.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
    }

    @Test
    public void loginWithCachedTokenOpensAndLogoutCloses() {
        cacheToken();
        adapter.login("1234", false);
        awaitEngine("onSessionOpenedChanged(true)");
        // A second login, this time with true, is made while the session is open; only the logout
        // that follows is checked.
        adapter.login("1234", true);
        adapter.logout();
        awaitEngine("onSessionOpenedChanged(false)");
    }

    @Test
    public void loginWithoutTokenGoesThroughLoginActivity() {
        adapter.login("1234", false);
        idleUntil(() -> true, 0);
        // Without a cached token, login with false must not start the login activity.
        assertNull(shadowOf(glue).getNextStartedActivityForResult());

        adapter.login("1234", true);
        finishLogin(null);
        awaitEngine("onSessionOpenedChanged(false)");

        adapter.login("1234", true);
        // Carries a new token with expires_in of 3600, so the session opens.
        finishLogin("fbconnect://success#access_token=new-token&expires_in=3600");
        awaitEngine("onSessionOpenedChanged(true)");
        // Splitting with limit -1 keeps trailing parts: a log holding "...(false)...(true)\n"
        // gives three parts, minus one is two, so the silent login at the start reported nothing.
        assertEquals(2, engineSince(mark).split("onSessionOpenedChanged", -1).length - 1);
    }

    @Test
    public void inviteCountsRecipientsOrReportsDismissal() {
        cacheToken();
        adapter.login("1234", false);
        awaitEngine("onSessionOpenedChanged(true)");

        adapter.inviteFriends("join me", null, null);
        WebView view = webView(ShadowDialog.getLatestDialog());
        // The brackets are URL-encoded: to[0]=1 and to[1]=2 are two recipients, so the engine is
        // told 2.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "fbconnect://success?request=99&to%5B0%5D=1&to%5B1%5D=2");
        awaitEngine("onFriendsInviteFinish(2)");

        adapter.inviteFriends("join me", "level-3", "1");
        // A dismissed invite dialog is reported as -1 and not as zero recipients.
        ShadowDialog.getLatestDialog().cancel();
        awaitEngine("onFriendsInviteFinish(-1)");
    }

    @Test
    public void graphRequestsEndingInErrorReportNothing() {
        cacheToken();
        adapter.login("1234", false);
        awaitEngine("onSessionOpenedChanged(true)");
        Executor executor = Settings.getExecutor();
        // Running the SDK's requests on the calling thread makes them finish before the idle
        // below; the finally restores the SDK's executor for later tests.
        Settings.setExecutor(Runnable::run);
        try {
            adapter.loadPersonalData();
            adapter.loadFriends();
            idleUntil(() -> true, 0);
        } finally {
            Settings.setExecutor(executor);
        }
        // The request finishes with no user, which the SDK callback logs under this tag.
        assertTrue(ShadowLog.getLogsForTag("facebook.android.java").stream()
                .anyMatch(log -> log.msg.equals("GraphUserCallback.onCompleted; user: null")));
        // (?s) lets . match newlines, so either name anywhere in the multi-line log fails the
        // test.
        assertFalse(engineSince(mark).matches("(?s).*(onPersonalData|onFriendData).*"));
    }
}
