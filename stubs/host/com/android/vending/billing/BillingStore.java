/*
 * Stand-in for the store app on a device, for Robolectric-hosted runs (no store exists here).
 * install() makes a fresh StoreBillingService the device's in-app billing service: the package
 * manager lists it for the bind intent and binding that intent returns it. It also plays the
 * store's purchase screen: the screen's broadcast is answered by StoreBillingService.finishPurchase
 * and handed, as the activity result, to the latest live activity that launched an intent sender
 * for result (RESULT_OK when paid, RESULT_CANCELED otherwise).
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

public class BillingStore {
    private static StoreBillingService sService;

    public static void install(Application app) {
        final StoreBillingService service = new StoreBillingService(app);
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(name);
        packageManager.addIntentFilterForService(name, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service);

        final List<Activity> activities = new ArrayList<>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                activities.add(activity);
            }

            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
        });
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent screen) {
                Intent data = service.finishPurchase(screen);
                int resultCode = data.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                for (int i = activities.size() - 1; i >= 0; i--) {
                    ShadowActivity caller = shadowOf(activities.get(i));
                    if (caller.getLastIntentSenderRequest() != null) {
                        caller.callOnActivityResult(caller.getLastIntentSenderRequest().requestCode, resultCode, data);
                        return;
                    }
                }
            }
        }, new IntentFilter(StoreBillingService.ACTION_PURCHASE), Context.RECEIVER_NOT_EXPORTED);
        sService = service;
    }

    /** The service the last install() made, for a test's own calls (addProduct, sell, own). */
    public static StoreBillingService service() {
        return sService;
    }
}
