/*
 * Consumes the store purchase behind a kit Purchase so the item can be bought again, and reports
 * success to GooglePlayService.consumeSucceeded. The sku's type is read from SkuDetailsCache.
 * Subscriptions are reported as consumed without calling the store. Other types need the purchase
 * token that PurchasesCache holds under the same sku. Only success is passed onward: missing cache
 * entries and failed consume answers are logged as warnings, and nothing else is notified.
 */
package jp.co.gu3.purchasekit.services.googleplay.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.SkuDetails;

import jp.co.gu3.purchasekit.Purchase;
import jp.co.gu3.purchasekit.services.googleplay.BillingClientHandler;
import jp.co.gu3.purchasekit.services.googleplay.GooglePlayService;
import jp.co.gu3.purchasekit.services.googleplay.data.PurchasesCache;
import jp.co.gu3.purchasekit.services.googleplay.data.SkuDetailsCache;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;

/**
 * 商品の消費を行う非同期処理
 * サブスクリプションは消費せずに成功扱いとする
 */
public class GooglePlayConsumeTask implements IBillingClientTask {
    private static final String TAG = "java.GooglePlayConsumeTask";

    private String sku;
    private Purchase purchase;
    /**
     * This string is built once in the constructor and reused in every log line, including inside
     * the async listener.
     */
    private String identityLog; // sku,orderIdの組み合わせをログ出力用に保持しておく

    public GooglePlayConsumeTask(Purchase purchase) {
        this.purchase = purchase;
        // productId is the key used in both SkuDetailsCache and PurchasesCache.
        this.sku = purchase.productId;
        this.identityLog = "sku: " + sku + ", orderId: " + purchase.id;
    }

    @Override
    public void run(BillingClientHandler handler, BillingClient billingClient) {
        // 消費が必要かを判定
        SkuDetails skuDetails = SkuDetailsCache.get(sku);
        // Without details the sku type is unknown, so the task stops without consuming and without
        // notifying anyone.
        if (skuDetails == null) {
            GooglePlayLogUtil.logWarn(TAG, "can't get SkuDetails - " + identityLog);
            return;
        }
        if (BillingClient.SkuType.SUBS.equals(skuDetails.getType())) {
            // サブスクリプションは消費せずに成功を通知する
            GooglePlayService.consumeSucceeded(purchase);
            return;
        }

        // ConsumeParams
        ConsumeParams params = createConsumeParams();
        if (params == null) {
            return; // すでにログ出力済み
        }

        // 消費
        GooglePlayLogUtil.logInfo(TAG, "consume - " + identityLog);
        // The listener runs after consumeAsync returns, and it reads sku, purchase and identityLog
        // from this task.
        ConsumeResponseListener cl = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        GooglePlayLogUtil.logInfo(TAG, "consume succeeded - " + identityLog);
                        // The entry is removed before the success callback, so the cache no longer
                        // holds this sku when consumeSucceeded runs.
                        PurchasesCache.remove(sku); // 消費成功したら購入キャッシュから削除
                        GooglePlayService.consumeSucceeded(purchase);
                        break;

                    // A disconnect is only logged; the caller is not told that the consume did not
                    // happen.
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                        GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "disconnected - " + identityLog));
                        break;

                    default:
                        GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "consume failed - " + identityLog));
                        break;
                }
            }
        };
        billingClient.consumeAsync(params, cl);
    }

    private ConsumeParams createConsumeParams() {
        // The name is fully qualified because the imported Purchase is the kit's own class, not
        // the billing library's.
        com.android.billingclient.api.Purchase googlePlayPurchase = PurchasesCache.get(sku);
        if (googlePlayPurchase == null) {
            GooglePlayLogUtil.logWarn(TAG, "can't get Purchase - " + identityLog);
            return null;
        }
        return ConsumeParams.newBuilder()
                .setPurchaseToken(googlePlayPurchase.getPurchaseToken())
                .build();
    }

    @Override
    public void failed(BillingResult billingResult) {
        // This only logs; no consume failure reaches GooglePlayService.
        GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "consume failed - " + identityLog));
    }
}
