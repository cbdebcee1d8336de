/*
 * Talks to the store's billing service through its AIDL interface. startSetup binds the service,
 * and only after isBillingSupported answers OK does it store the interface in mService, which the
 * purchase, query and consume calls then use. Queries and consumption each run on a new thread and
 * deliver results through a main-looper Handler. A purchase flow keeps its request code and
 * listener in fields until handleActivityResult takes them. Purchases from both the activity
 * result and the owned-purchase query pass through verifiedPurchase. dispose unbinds the service
 * and drops the service and any pending listener.
 */
package com.raltevik.monetization.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the store's in-app billing service (API version 3) for one-time products. Setup binds
 * the service and checks that it supports billing; inventory queries and consumption run on a
 * worker thread and call their listeners on the main thread; a purchase flow ends in
 * handleActivityResult. Every purchase the store returns is checked against the app's public key
 * (SHA1withRSA over the purchase JSON): one that fails the check counts as not bought.
 */
public class IabHelper {
    /**
     * Codes as the service returns them under RESPONSE_CODE; they share IabResult's response field
     * with the negative HELPER codes below.
     */
    static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    // the helper's own failures
    private static final int HELPER_REMOTE_EXCEPTION = -1001;
    private static final int HELPER_BAD_RESPONSE = -1002;
    private static final int HELPER_VERIFICATION_FAILED = -1003;
    private static final int HELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Sent with every service call along with the package name and item type.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    // the service answers at most this many products per details call
    private static final int SKU_DETAILS_BATCH = 20;

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Worker-thread results are posted here, so query and consume listeners run on the main thread
     * whichever thread called.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    /**
     * Volatile because it is set and cleared in the connection callbacks and read on the query and
     * consume threads.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    // the purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * Null when no purchase flow is pending; handleActivityResult ignores results while it is
     * null.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so binding and unbinding do not depend on the caller's
        // context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /** Binds the store's billing service; a device without one fails at once. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which bindService requires on current platform
        // versions.
        intent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        // No app answers the bind action, so the listener hears at once on the calling thread and
        // nothing is bound.
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Checks support for one-time products for this package at API version 3
                    // before the service is used.
                    response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(HELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                if (response != RESPONSE_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                    return;
                }
                // Set only after support is confirmed, so a failed setup leaves mService null.
                mService = service;
                listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }
        };
        // When binding fails the connection is dropped, so dispose does not unbind a service that
        // was never bound.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service could not be bound."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // Dropping the listener makes a later activity result for the old flow return false.
        mPurchaseListener = null;
    }

    /**
     * Ends the purchase flow started with this request code; returns false for any other result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so each flow's listener is called at most once.
        mPurchaseListener = null;

        // A missing RESPONSE_CODE extra counts as OK. A cancel with no code becomes
        // RESPONSE_USER_CANCELED (1), while RESULT_OK with code 7 is reported as 7.
        int response = data == null ? HELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            if (resultCode == Activity.RESULT_CANCELED && response == RESPONSE_OK) {
                response = RESPONSE_USER_CANCELED;
            }
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed, result code " + resultCode + "."), null);
            return true;
        }
        // Goes through the signature check; purchase data that fails it or does not parse is
        // reported as HELPER_VERIFICATION_FAILED.
        Purchase purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_VERIFICATION_FAILED, "Purchase signature verification failed."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful."), purchase);
        }
        return true;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData is passed to the service unchanged.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != RESPONSE_OK) {
                failure = new IabResult(response, "Unable to buy item " + sku + ".");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the store activity starts so handleActivityResult can match the
                // result to this flow.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // Empty fill-in intent with no flag changes.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            // The flow never started, so no activity result will come; the listener is called
            // below instead.
            mPurchaseListener = null;
            failure = new IabResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        logError(failure.toString());
        // Failures are reported on the calling thread, not through the main handler.
        listener.onIabPurchaseFinished(failure, null);
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /** Owned purchases, and, when querySkuDetails is set, the details of the listed products. */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Copied so the caller's changes to its list after this call do not reach the worker.
        final List<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<String>(moreSkus);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inventory);
                    if (response == RESPONSE_OK && querySkuDetails) {
                        // Product details are asked only when owned purchases loaded and the
                        // caller asked for details.
                        response = querySkuDetails(inventory, skus);
                    }
                    result = new IabResult(response, response == RESPONSE_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // The inventory is passed even on failure and then holds whatever was added before
                // the failing call.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    logDebug("Consuming sku: " + purchase.getSku());
                    // The purchase token, not the product id, names what is consumed.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == RESPONSE_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inventory) throws RemoteException {
        String continuationToken = null;
        // Owned purchases come in pages; each page may return a token that asks for the next one.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != RESPONSE_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Both lists are needed to check signatures, so a page without either is a bad
            // response.
            if (data == null || signatures == null) {
                return HELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                // Data and signature are paired by index. Purchases that fail the check are logged
                // and left out of the inventory, and the query still succeeds.
                Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
                if (purchase != null) {
                    inventory.addPurchase(purchase);
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return RESPONSE_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        // Batches of 20: with 45 products this makes three calls, for 0–19, 20–39 and 40–44.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            // subList is copied into an ArrayList because putStringArrayList takes only that type.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = details.getInt("RESPONSE_CODE");
            if (response != RESPONSE_OK) {
                return response;
            }
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null) {
                return HELPER_BAD_RESPONSE;
            }
            for (String json : list) {
                // A JSONException from parsing leaves this method and becomes HELPER_BAD_RESPONSE
                // in queryInventoryAsync.
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return RESPONSE_OK;
    }

    // the purchase, or null when its signature does not verify against the public key
    private Purchase verifiedPurchase(String purchaseData, String signature) {
        // A null data or signature string fails the same way as a bad signature.
        if (purchaseData == null || signature == null || !verify(purchaseData, signature)) {
            logError("Purchase signature verification FAILED: " + purchaseData);
            return null;
        }
        try {
            return new Purchase(purchaseData, signature);
        } catch (JSONException e) {
            logError("Bad purchase data: " + purchaseData);
            return null;
        }
    }

    private boolean verify(String signedData, String signature) {
        try {
            // The key is decoded again on each call from the Base64 X.509 form given to the
            // constructor.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase JSON exactly as received, so it
            // must not be parsed and rebuilt first.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logError("Signature check failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            // Debug lines are written only after enableDebugLogging(true, ...).
            Log.d(mDebugTag, msg);
        }
    }

    private void logError(String msg) {
        // Errors are logged whether or not debug logging is on.
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }
}
