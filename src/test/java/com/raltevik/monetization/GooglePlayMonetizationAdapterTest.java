/*
 * Robolectric tests drive GooglePlayMonetizationAdapter against an in-app billing service
 * registered on the device and check the calls the adapter makes into the engine. Each test
 * launches AppGlue, takes a mark in the engine's call log, then reads back only the billing lines
 * written since that mark. Because the store answers asynchronously, tests wait until an expected
 * line appears before reading. Purchases are signed with a key pair made per test, and the adapter
 * gets the matching public key, another key or an empty one, which shows which receipts it
 * accepts. Calls made before setup completes are queued, failed or dropped depending on the call.
 */
package com.raltevik.monetization;

import static com.raltevik.crt.ext.Launch.engineMark;
import static com.raltevik.crt.ext.Launch.engineSince;
import static com.raltevik.crt.ext.Launch.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingStore;
import com.android.vending.billing.StoreBillingService;
import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.Launch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayMonetizationAdapterTest {
    private KeyPair keys;
    /**
     * Base64 of the X.509 encoding of the public key, the form the adapter takes as its key
     * string.
     */
    private String publicKey;
    private StoreBillingService store;
    private AppGlue glue;
    private long mark;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024-bit keys give 128-byte signatures, which become 172 Base64 characters, over the 100
        // that the purchase test checks.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        System.loadLibrary("CREAT-module");
    }

    /** Launches AppGlue, with the store stand-in on the device when wanted. */
    private void launch(boolean withStore) {
        if (withStore) {
            BillingStore.install(RuntimeEnvironment.getApplication());
            // Installing registers the billing service with the application so the adapter's bind
            // reaches it; store then points at that instance for adding products and sales.
            store = BillingStore.service();
        }
        glue = Launch.start(null).get();
        // The mark is taken after launch, so startup lines never enter a test's billing log.
        mark = engineMark();
    }

    private GooglePlayMonetizationAdapter adapter(String key) {
        return new GooglePlayMonetizationAdapter(glue, key, true);
    }

    private GooglePlayMonetizationAdapter setUpAdapter(String key) {
        GooglePlayMonetizationAdapter adapter = adapter(key);
        // Idles with an always-true condition so pending work, including the adapter's setup, can
        // run before the adapter is returned.
        idleUntil(() -> true, 1000);
        return adapter;
    }

    /** The billing calls the engine got since the mark (its frame and lifecycle calls left out). */
    private String billing() {
        // Multiline regex drops every "engine: " line whose call is not onProductInfo…,
        // onPurchase… or onRestore…; for example "engine: onResume()" is removed while "engine:
        // onPurchaseFinished(gems, false, )" stays.
        return engineSince(mark).replaceAll("(?m)^engine: (?!onProductInfo|onPurchase|onRestore).*\n", "");
    }

    /** The billing calls since the mark, once the engine has got the line. */
    private String engineUntil(String line) {
        // Waits, with the timeout 5000, until the filtered log holds the line, then returns the
        // whole filtered log so the order of lines can be asserted.
        idleUntil(() -> billing().contains("engine: " + line), 5000);
        return billing();
    }

    private static String product(String sku, String micros) {
        // Builds one product as the store's SKU details JSON. price_amount_micros is left out when
        // micros is null; "1990000" appears as 1.99 in the engine call.
        return "{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$1.99\",\"title\":\"Gems\","
                + "\"description\":\"Bag of gems\",\"price_currency_code\":\"USD\""
                + (micros == null ? "" : ",\"price_amount_micros\":" + micros) + "}";
    }

    private List<String> owned() {
        // API version 3, empty package name and no continuation token; the returned list holds the
        // ids of products still owned.
        return store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    private static JSONObject receipt(String engine, String sku) throws Exception {
        String head = "engine: onPurchaseFinished(" + sku + ", true, ";
        // Expects a successful finish for sku in the text, and parses what follows the head up to
        // the next ")\n" as the receipt JSON.
        int at = engine.indexOf(head) + head.length();
        return new JSONObject(engine.substring(at, engine.indexOf(")\n", at)));
    }

    @Test
    public void productInfoQueuedBeforeSetupRunsWhenSetupCompletes() throws Exception {
        launch(true);
        store.addProduct(product("gems", "1990000"));
        store.addProduct(product("coins", null));
        GooglePlayMonetizationAdapter adapter = adapter(publicKey);
        // The adapter gets no idle time first, so these calls run before setup and must be queued
        // and replayed in the order given.
        adapter.startProductInfoGetting();
        adapter.prepareProductInfoGetting("gems");
        adapter.prepareProductInfoGetting("nothing");
        adapter.prepareProductInfoGetting("coins");
        adapter.finishProductInfoGetting();
        // the price number comes from the micros; without micros it is 0
        assertEquals("engine: onProductInfoStart()\n"
                + "engine: onProductInfoValid(gems, $1.99, Gems, Bag of gems, 1.99, USD)\n"
                + "engine: onProductInfoInvalid(nothing)\n"
                + "engine: onProductInfoValid(coins, $1.99, Gems, Bag of gems, 0, USD)\n"
                + "engine: onProductInfoFinish()\n", engineUntil("onProductInfoFinish()"));
    }

    @Test
    public void purchaseFailsUnpaidAndSucceedsOnlyWhenSold() throws Exception {
        launch(true);
        store.addProduct(product("gems", "1990000"));
        store.addProduct(product("coins", "990000"));
        GooglePlayMonetizationAdapter adapter = adapter(publicKey);
        adapter.purchaseProduct("gems", "");
        // Checked without waiting: a purchase before setup fails at once with an empty receipt.
        assertEquals("engine: onPurchaseFinished(gems, false, )\n", billing());
        idleUntil(() -> true, 1000);

        // the store ends the flow cancelled; a second purchase meanwhile fails at once
        mark = engineMark();
        adapter.purchaseProduct("gems", "");
        adapter.purchaseProduct("coins", "");
        // coins is reported first because it fails at once, while gems fails only when the store
        // ends its flow.
        assertEquals("engine: onPurchaseFinished(coins, false, )\n"
                + "engine: onPurchaseFinished(gems, false, )\n", engineUntil("onPurchaseFinished(gems"));

        mark = engineMark();
        // After the sale, the purchase succeeds with a receipt that verifies against publicKey.
        store.sell("gems", keys.getPrivate());
        adapter.purchaseProduct("gems", "order-7");
        JSONObject receipt = receipt(engineUntil("onPurchaseFinished(gems"), "gems");
        assertEquals("gems", receipt.getJSONObject("originalJson").getString("productId"));
        // The purchase's second argument ends up as developerPayload in the receipt's
        // originalJson.
        assertEquals("order-7", receipt.getJSONObject("originalJson").getString("developerPayload"));
        assertTrue(receipt.getString("signature").length() > 100);
    }

    @Test
    public void restoreReportsOwnedProductsOnlyAfterSetup() throws Exception {
        launch(true);
        store.own("gems", keys.getPrivate());
        store.own("coins", keys.getPrivate());
        GooglePlayMonetizationAdapter adapter = adapter(publicKey);
        adapter.markProductConsumable("coins");
        // This first restore runs before setup and is not queued, so after idling nothing is
        // logged.
        adapter.getPurchasedProducts();
        idleUntil(() -> true, 1000);
        assertEquals("", billing());

        adapter.getPurchasedProducts();
        String engine = engineUntil("onPurchaseFinished(coins");
        assertTrue(engine, engine.startsWith("engine: onPurchaseFinished(gems, true, {"));
        // Owned gems is reported before onRestoreFinished; consumable coins is reported only after
        // it, and owned() shows coins consumed while gems is kept.
        assertTrue(engine, engine.contains(")\nengine: onRestoreFinished(true)\nengine: onPurchaseFinished(coins, true, {"));
        assertEquals("coins", receipt(engine, "coins").getJSONObject("originalJson").getString("productId"));
        assertEquals(Arrays.asList("gems"), owned());
    }

    @Test
    public void withoutStoreSetupFailsAndPurchasesFail() {
        launch(false);
        // No billing service is bound, so setup fails; finishing product info and restoring then
        // log nothing, and only the purchase reports a failure.
        GooglePlayMonetizationAdapter adapter = setUpAdapter(publicKey);
        adapter.finishProductInfoGetting();
        adapter.purchaseProduct("gems", "");
        adapter.getPurchasedProducts();
        idleUntil(() -> true, 1000);
        assertEquals("engine: onPurchaseFinished(gems, false, )\n", billing());
    }

    @Test
    public void purchasesFailingSignatureCheckAreRejected() throws Exception {
        launch(true);
        store.addProduct(product("gems", "1990000"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        // the shipped key string is empty: nothing verifies against it
        for (String key : new String[] {otherKey, ""}) {
            // A new adapter per key; the sale is signed with keys, so neither otherKey nor the
            // empty key verifies it.
            GooglePlayMonetizationAdapter adapter = setUpAdapter(key);
            mark = engineMark();
            store.sell("gems", keys.getPrivate());
            adapter.purchaseProduct("gems", "");
            assertEquals("engine: onPurchaseFinished(gems, false, )\n", engineUntil("onPurchaseFinished(gems"));
        }
        // an owned purchase that does not verify is not restored
        store.own("coins", keys.getPrivate());
        mark = engineMark();
        setUpAdapter("").getPurchasedProducts();
        // Only onRestoreFinished(true) appears: the unverifiable owned coins is not reported at
        // all, not even as a failure.
        assertEquals("engine: onRestoreFinished(true)\n", engineUntil("onRestoreFinished"));
    }

    @Test
    public void failedInfoQueryAndConsumptionStillReachEngine() throws Exception {
        launch(true);
        // a store whose product details and consumption answer 6 (error)
        store = new StoreBillingService(glue) {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 6);
                return bundle;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return 6;
            }
        };
        // Routes the adapter's bind for the Play billing action to this store instance in place of
        // the one launch installed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        store.own("gems", keys.getPrivate());
        GooglePlayMonetizationAdapter adapter = setUpAdapter(publicKey);
        adapter.markProductConsumable("gems");
        adapter.startProductInfoGetting();
        adapter.prepareProductInfoGetting("gems");
        adapter.finishProductInfoGetting();
        // With details answering 6, the queried product gets neither a valid nor an invalid line,
        // only start and finish.
        assertEquals("engine: onProductInfoStart()\nengine: onProductInfoFinish()\n", engineUntil("onProductInfoFinish()"));

        mark = engineMark();
        adapter.getPurchasedProducts();
        // Consumption answering 6 turns the owned consumable gems into a failed purchase, reported
        // after onRestoreFinished.
        assertEquals("engine: onRestoreFinished(true)\nengine: onPurchaseFinished(gems, false, )\n",
                engineUntil("onPurchaseFinished(gems"));
    }

    @Test
    public void consumablesAreConsumedBeforeTheyAreReported() throws Exception {
        launch(true);
        store.addProduct(product("gems", "1990000"));
        GooglePlayMonetizationAdapter adapter = setUpAdapter(publicKey);
        adapter.markProductConsumable("gems");
        store.sell("gems", keys.getPrivate());
        adapter.purchaseProduct("gems", "");
        receipt(engineUntil("onPurchaseFinished(gems"), "gems");
        // A consumable purchase is still reported with its receipt, and is consumed so the store
        // no longer lists it.
        assertTrue(owned().isEmpty());

        // one still owned is consumed and reported when product info is asked for
        store.own("gems", keys.getPrivate());
        mark = engineMark();
        adapter.startProductInfoGetting();
        adapter.finishProductInfoGetting();
        String engine = engineUntil("onPurchaseFinished(gems, true");
        // Asking for product info also consumes owned consumables, reporting them after
        // onProductInfoFinish.
        assertTrue(engine, engine.startsWith("engine: onProductInfoStart()\nengine: onProductInfoFinish()\n"));
        assertTrue(owned().isEmpty());
    }
}
