/*
 * Drives a GooglePlayService obtained from PurchaseKit.start and checks what the host receives:
 * each callback becomes a line in events, each log call a line in log, and each reported purchase
 * is kept in handed for later consume calls. The store is the service's own BillingClient, which
 * start fills with gem as an in-app product and pass as a subscription; own adds owned purchases,
 * payNextFlow lets the next buy pay and answer swaps in a client that refuses. Callbacks come back
 * before each call returns, so the lists can be checked right after.
 */
package jp.co.gu3.purchasekit.services.googleplay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.gu3.purchasekit.Delegate;
import jp.co.gu3.purchasekit.PurchaseKit;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayProductData;
import jp.co.gu3.purchasekit.services.googleplay.data.PurchasesCache;
import jp.co.gu3.purchasekit.services.googleplay.data.SkuDetailsCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The host's calls on the Service that PurchaseKit starts, against the billing stand-in filled
 * by the test itself.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayServiceTest {
    /**
     * Host callback lines such as "failed 1" or "succeeded 0 gem GPA.0000-1", in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Each host log call as "level tag message", e.g. "1 java.GooglePlayBuyTask purchase failed -
     * sku: gem ...".
     */
    private final List<String> log = new ArrayList<>();
    /**
     * The Purchase objects the host received, so a test can hand one back to consume as a host
     * would.
     */
    private final List<jp.co.gu3.purchasekit.Purchase> handed = new ArrayList<>();
    private GooglePlayService service;
    private BillingClient store;

    @Before
    public void start() throws Exception {
        // Both caches are static and survive from one test to the next, so each test starts with
        // no product details and neither sku's purchase cached.
        SkuDetailsCache.clear();
        PurchasesCache.remove("gem");
        PurchasesCache.remove("pass");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = (GooglePlayService) PurchaseKit.start(activity, new Delegate() {
            @Override
            public void onLog(int level, String tag, String message) {
                log.add(level + " " + tag + " " + message);
            }

            @Override
            public void onPurchaseSucceeded(int result, jp.co.gu3.purchasekit.Purchase[] purchases) {
                for (jp.co.gu3.purchasekit.Purchase purchase : purchases) {
                    events.add("succeeded " + result + " " + purchase.productId + " " + purchase.id);
                    handed.add(purchase);
                }
            }

            @Override
            public void onPurchaseFailed(int result) {
                events.add("failed " + result);
            }

            @Override
            public void onConsumeSucceeded(jp.co.gu3.purchasekit.Purchase purchase) {
                events.add("consumed " + purchase.productId);
            }
        });
        // The client the handler built; its catalogue and purchases start empty and are filled by
        // this test only.
        store = service.handler.billingClient;
        // gem is in-app and pass a subscription, so finding both products needs a query for each
        // type.
        store.addSkuDetails(new SkuDetails("{\"productId\":\"gem\",\"type\":\"inapp\",\"title\":\"Gems\",\"description\":\"100 gems\",\"price\":\"120\"}"));
        store.addSkuDetails(new SkuDetails("{\"productId\":\"pass\",\"type\":\"subs\",\"title\":\"Pass\",\"description\":\"monthly\",\"price\":\"480\"}"));
    }

    private List<String> loadProducts() {
        List<String> results = new ArrayList<>();
        // The listener has run by the time getSkuDetails returns, so the returned list is already
        // filled.
        service.getSkuDetails(new String[] {"gem", "pass"}, (result, message, products) -> {
            results.add("result " + result);
            // products is null on an error result, so then only the result line is added.
            for (int i = 0; products != null && i < products.length; i++) {
                GooglePlayProductData p = products[i];
                results.add(p.productId + " " + p.title + " " + p.description + " " + p.price);
            }
        });
        return results;
    }

    private void own(String sku, int state, String token) throws Exception {
        // The order id is GPA.test- plus the token, so own("gem", PURCHASED, "t1") shows up as
        // "succeeded 0 gem GPA.test-t1"; state is the purchaseState number.
        store.addPurchase(new Purchase("{\"orderId\":\"GPA.test-" + token + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"" + token + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + "}", ""));
    }

    /** A store that answers every call of one step with the given code. */
    private void answer(int code, boolean atSetup) {
        // One result for every refused call; its debug message appears as message=refused in the
        // log lines.
        BillingResult result = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("refused").build();
        // The new client still reports flows to the handler; with atSetup false it connects
        // normally but answers every product query with the given code and no list.
        service.handler.billingClient = new BillingClient(service.handler) {
            @Override
            public void startConnection(BillingClientStateListener listener) {
                if (atSetup) {
                    // Setup is refused and ready stays false, so every later run tries to connect
                    // again and is refused again.
                    listener.onBillingSetupFinished(result);
                } else {
                    super.startConnection(listener);
                }
            }

            @Override
            public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
                listener.onSkuDetailsResponse(result, null);
            }
        };
    }

    @Test
    public void productDetailsComeBackForEachType() {
        // gem then pass, one per type, each with title, description and price taken from the
        // catalogue.
        assertEquals(Arrays.asList("result 0", "gem Gems 100 gems 120", "pass Pass monthly 480"), loadProducts());
    }

    @Test
    public void paidBuySucceedsWithSkuAndOrderId() {
        loadProducts();
        // Without this the flow is cancelled, as unpaidBuyFails shows; the paid order is the
        // client's first, hence GPA.0000-1.
        store.payNextFlow();
        service.buy("gem", "player-1");
        assertEquals(Arrays.asList("succeeded 0 gem GPA.0000-1"), events);
    }

    @Test
    public void unpaidBuyFails() {
        loadProducts();
        // The unpaid flow reports USER_CANCELED, which onPurchasesUpdated turns into failed 1.
        service.buy("gem", "player-1");
        assertEquals(Arrays.asList("failed 1"), events);
    }

    @Test
    public void productDetailsAnsweredWithAnErrorGiveOneOrTwo() {
        answer(BillingClient.BillingResponseCode.ERROR, false);
        assertEquals(Arrays.asList("result 1"), loadProducts());
        // The second answer replaces the first client; ERROR gave 1, BILLING_UNAVAILABLE gives 2.
        answer(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, false);
        assertEquals(Arrays.asList("result 2"), loadProducts());
    }

    @Test
    public void buyIsRefusedWhenOwnedPendingOrWithoutDetails() throws Exception {
        // No product query has run yet, so gem has no details and the buy fails with the first
        // code expected below.
        service.buy("gem", "player-1");
        own("gem", Purchase.PurchaseState.PURCHASED, "t1");
        own("pass", Purchase.PurchaseState.PENDING, "t2");
        loadProducts();
        // gem is now owned in PURCHASED state and pass is PENDING; each buy is refused with its
        // own code, and neither reaches a billing flow, which would have given failed 1.
        service.buy("gem", "player-1");
        service.buy("pass", "player-1");
        assertEquals(Arrays.asList("failed 1", "failed 17", "failed 33"), events);
    }

    @Test
    public void consumedPurchaseCanBeBoughtAgain() {
        loadProducts();
        store.payNextFlow();
        service.buy("gem", "player-1");
        // Hands back the object the host got; after the consume, gem can be paid again as the
        // client's second order, GPA.0000-2.
        service.consume(handed.get(0));
        store.payNextFlow();
        service.buy("gem", "player-1");
        assertEquals(Arrays.asList("succeeded 0 gem GPA.0000-1", "consumed gem", "succeeded 0 gem GPA.0000-2"), events);
    }

    @Test
    public void restoreReportsOwnedPurchasesOrFails() throws Exception {
        // Nothing is owned yet, so restore reports a failure rather than an empty success.
        service.restore();
        own("gem", Purchase.PurchaseState.PURCHASED, "t1");
        service.restore();
        assertEquals(Arrays.asList("failed 48", "succeeded 0 gem GPA.test-t1"), events);
    }

    @Test
    public void consumeAndRestoreBranches() throws Exception {
        // A subscription succeeds without being consumed; a pending purchase is not reported.
        own("pass", Purchase.PurchaseState.PURCHASED, "t1");
        loadProducts();
        service.restore();
        service.consume(handed.get(0));
        // consumeAsync removes a purchase by token, so one owned subscription left means the store
        // was never asked to consume pass.
        assertEquals(1, store.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList().size());
        own("gem", Purchase.PurchaseState.PENDING, "t2");
        // The pending gem is not reported, so this restore reports pass alone again.
        service.restore();
        assertEquals(Arrays.asList("succeeded 0 pass GPA.test-t1", "consumed pass", "succeeded 0 pass GPA.test-t1"), events);

        // A consume that the store refuses sends no consumeSucceeded.
        own("gem", Purchase.PurchaseState.PURCHASED, "t3");
        service.restore();
        events.clear();
        // A bare client connects but owns nothing, so the store answers the consume with
        // ITEM_NOT_OWNED.
        service.handler.billingClient = new BillingClient(service.handler) {};
        service.consume(handed.get(handed.size() - 1));
        assertEquals(Arrays.asList(), events);
        // The refusal reaches only the log, as a WARN line from the consume task.
        assertTrue(log.get(log.size() - 1).startsWith("1 java.GooglePlayConsumeTask consume failed - sku: gem"));
    }

    @Test
    public void purchaseHistoryReachesTheHostLog() throws Exception {
        own("gem", Purchase.PurchaseState.PURCHASED, "t1");
        service.restore();
        // The first connect, made by restore, logs the history: the inapp record with its time and
        // JSON first, then a line for subs, which has none.
        assertTrue(log.get(0).matches("0 java.GooglePlayLogUtil.logPurchaseHistory \\[inapp]\\[0] "
                + "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ \\{\"orderId\":\"GPA.test-t1\".*"));
        assertEquals("0 java.GooglePlayLogUtil.logPurchaseHistory [subs] no purchase history", log.get(1));
    }

    @Test
    public void logLinesNameResponsesAndStates() throws Exception {
        // Setup itself is refused, so the buy task's failed path logs the response by name and
        // code; 99 has no name and shows as unknown(99).
        answer(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, true);
        service.buy("gem", "player-1");
        answer(99, true);
        service.buy("gem", "player-1");
        assertEquals(Arrays.asList(
                "1 java.GooglePlayBuyTask purchase failed - sku: gem [response=BILLING_UNAVAILABLE(3), message=refused]",
                "1 java.GooglePlayBuyTask purchase failed - sku: gem [response=unknown(99), message=refused]"), log);
        assertEquals(Arrays.asList("failed 2", "failed 1"), events);

        // Back to the filled client, which is not yet connected, so the next run sets it up and
        // logs the history again.
        service.handler.billingClient = store;
        own("gem", Purchase.PurchaseState.PURCHASED, "t1");
        own("gem", Purchase.PurchaseState.PENDING, "t2");
        // Three purchases of one sku; the log shows each with its state by name and number,
        // although only the PURCHASED one is reported to the host.
        own("gem", Purchase.PurchaseState.UNSPECIFIED_STATE, "t3");
        service.restore();
        String lines = String.join("\n", log);
        assertTrue(lines.contains("[0] sku: gem, orderId: GPA.test-t1, isAcknowledged: false, purchaseState: PURCHASED(1)"));
        assertTrue(lines.contains("purchaseState: PENDING(2)"));
        assertTrue(lines.contains("purchaseState: UNSPECIFIED_STATE(0)"));
    }
}
