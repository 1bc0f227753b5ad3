/*
 * Implements the host's Service on Google Play Billing: each host call wraps its arguments in a
 * task and hands it to the one BillingClientHandler, which connects when needed and runs it. The
 * static methods pass results to the Delegate that PurchaseKit.start last installed; they use
 * Delegate.getHost() without a check, so start must have run before any result arrives.
 */
package jp.co.gu3.purchasekit.services.googleplay;

import android.content.Context;

import jp.co.gu3.purchasekit.Delegate;
import jp.co.gu3.purchasekit.Purchase;
import jp.co.gu3.purchasekit.Service;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayPurchaseData;
import jp.co.gu3.purchasekit.services.googleplay.task.GooglePlayBuyTask;
import jp.co.gu3.purchasekit.services.googleplay.task.GooglePlayConsumeTask;
import jp.co.gu3.purchasekit.services.googleplay.task.GooglePlayGetPurchasesTask;
import jp.co.gu3.purchasekit.services.googleplay.task.GooglePlayGetSkuDetailTask;

/**
 * Google Play Billing Libraryによるストア操作
 */
public class GooglePlayService implements Service {
    /**
     * Package-visible so the tests can reach and replace the BillingClient through it.
     */
    final BillingClientHandler handler;

    public GooglePlayService(Context context) {
        handler = new BillingClientHandler(context);
    }

    @Override
    public void getSkuDetails(String[] skuList, OnSkuDetailsResponseListener listener) {
        handler.run(new GooglePlayGetSkuDetailTask(skuList, listener));
    }

    @Override
    public void buy(String sku, String accountId) {
        handler.run(new GooglePlayBuyTask(sku, accountId));
    }

    @Override
    public void consume(Purchase purchase) {
        handler.run(new GooglePlayConsumeTask(purchase));
    }

    @Override
    public void restore() {
        // true marks a host-requested restore; the refresh after a paid flow passes false instead.
        handler.run(new GooglePlayGetPurchasesTask(true));
    }

    public static void purchaseSucceeded(int result, GooglePlayPurchaseData[] purchases) {
        Delegate.getHost().onPurchaseSucceeded(result, purchases);
    }

    public static void purchaseFailed(int result) {
        Delegate.getHost().onPurchaseFailed(result);
    }

    public static void consumeSucceeded(Purchase purchase) {
        Delegate.getHost().onConsumeSucceeded(purchase);
    }
}
