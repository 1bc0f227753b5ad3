/*
 * Owns the BillingClient of one GooglePlayService and runs every store operation as a task on it,
 * connecting first when the client is not ready. A successful setup first logs the purchase
 * history for both product types, then runs the task; a failed setup goes to the task's failed().
 * As the client's PurchasesUpdatedListener it also receives each billing flow's outcome. On OK it
 * runs a GooglePlayGetPurchasesTask; any other outcome becomes a failure code for the host.
 */
package jp.co.gu3.purchasekit.services.googleplay;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.Arrays;
import java.util.List;

import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;
import jp.co.gu3.purchasekit.services.googleplay.task.GooglePlayGetPurchasesTask;
import jp.co.gu3.purchasekit.services.googleplay.task.IBillingClientTask;

/**
 * BillingClientを保持し、接続してからタスクを実行する
 */
public class BillingClientHandler implements PurchasesUpdatedListener {
    private static final String TAG = "java.BillingClientHandler";
    /**
     * Both product types, in-app first; the test's history log lines come in this order, inapp
     * then subs.
     */
    private static final List<String> SKU_TYPES = Arrays.asList(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS);

    /**
     * Not final and package-visible: the tests replace it, and run reads the field afresh on each
     * call, so a swap takes effect with the next task.
     */
    BillingClient billingClient;

    public BillingClientHandler(Context context) {
        // The handler itself is the listener, so every billing flow launched on this client
        // reports back to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    public List<String> getSkuTypes() {
        return SKU_TYPES;
    }

    /**
     * Connects first when the client is not ready. A failed setup goes to the task's failed().
     */
    public void run(IBillingClientTask task) {
        if (billingClient.isReady()) {
            task.run(this, billingClient);
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    GooglePlayLogUtil.logPurchaseHistory(billingClient, getSkuTypes());
                    task.run(BillingClientHandler.this, billingClient);
                } else {
                    // The task chooses the host's code; for a buy the test expects failed 2 on
                    // BILLING_UNAVAILABLE and failed 1 on an unnamed code such as 99.
                    task.failed(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; no running or queued task is failed or retried here.
                GooglePlayLogUtil.logWarn(TAG, "billing service disconnected");
            }
        });
    }

    /**
     * The billing flow's result. On OK the owned purchases are cached and reported.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            run(new GooglePlayGetPurchasesTask(false));
            return;
        }
        GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "purchase failed"));
        // Example: BILLING_UNAVAILABLE (3) reaches the host as 2, while USER_CANCELED from a
        // cancelled flow, like any other code, reaches it as 1.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            GooglePlayService.purchaseFailed(2);
        } else {
            GooglePlayService.purchaseFailed(1);
        }
    }
}
