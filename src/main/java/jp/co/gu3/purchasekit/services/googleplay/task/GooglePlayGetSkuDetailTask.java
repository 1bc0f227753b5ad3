/*
 * Fetches product details for the given skus across every sku type the handler lists, caches them
 * in SkuDetailsCache, and reports one combined result to the listener. run clears the cache and
 * starts one asynchronous query per type. Each answer goes to an inner listener that either caches
 * the details or sets a failure flag, then counts the answer. When the count equals the number of
 * types, complete() reports 1 if any type failed, else 2 if any was unavailable, else 0 with all
 * cached products.
 */
package jp.co.gu3.purchasekit.services.googleplay.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.List;

import jp.co.gu3.purchasekit.Service;
import jp.co.gu3.purchasekit.services.googleplay.BillingClientHandler;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayProductData;
import jp.co.gu3.purchasekit.services.googleplay.data.SkuDetailsCache;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;

/**
 * 商品情報取得を行って成功または失敗のコールバックを通知する非同期処理
 */
public class GooglePlayGetSkuDetailTask implements IBillingClientTask {
    private static final String TAG = "java.GooglePlayGetSkuDetailTask";

    /**
     * This counts answers received so far and is compared with getSkuTypes().size() to detect the
     * last one.
     */
    private int skuTypeCount = 0;
    /**
     * In complete() this flag takes precedence over unavailable.
     */
    private boolean failed = false;
    /**
     * Set only by a BILLING_UNAVAILABLE answer.
     */
    private boolean unavailable = false;

    private String[] skuList;
    private Service.OnSkuDetailsResponseListener listener;
    private BillingClientHandler handler;

    public GooglePlayGetSkuDetailTask(String[] skuList, Service.OnSkuDetailsResponseListener listener) {
        this.skuList = skuList;
        this.listener = listener;
    }

    @Override
    public void run(BillingClientHandler handler, BillingClient billingClient) {
        this.handler = handler;
        // The cache is cleared before querying, so the final product list holds only details from
        // this run's answers.
        SkuDetailsCache.clear();

        // タイプごとに問い合わせを実行
        for (String skuType : handler.getSkuTypes()) {
            SkuDetailsParams skuDetailsParams = createSkuDetailsParams(skuType);
            billingClient.querySkuDetailsAsync(skuDetailsParams, new InnerSkuDetailsResponseListener(handler, skuType));
        }
    }

    private SkuDetailsParams createSkuDetailsParams(String skuType) {
        return SkuDetailsParams.newBuilder()
                .setType(skuType)
                .setSkusList(Arrays.asList(skuList))
                .build();
    }

    private void complete() {
        // A null listener means the result was already reported, so a second call to complete()
        // does nothing.
        if (this.listener == null) return;

        // 商品情報取得の結果で通知を振り分け
        if (failed) {
            listener.onResult(1, null, null);
        } else if (unavailable) {
            listener.onResult(2, null, null);
        } else {
            // 全てのskuType結果が成功だった場合
            GooglePlayProductData[] products = GooglePlayProductData.toArray(SkuDetailsCache.getValues());
            listener.onResult(0, null, products);
        }
        // Clearing the listener makes complete() notify at most once.
        this.listener = null;
    }

    @Override
    public void failed(BillingResult billingResult) {
        GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "get sku details failed"));

        // Clearing the cache means a later buy finds no details from this run. The listener is
        // called directly here, not through complete(), and is left set.
        SkuDetailsCache.clear();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            listener.onResult(2, null, null);
        } else {
            listener.onResult(1, null, null);
        }
    }

    private class InnerSkuDetailsResponseListener implements SkuDetailsResponseListener {
        /**
         * Each listener keeps the handler so it can read the total number of types when its answer
         * arrives.
         */
        private BillingClientHandler handler;
        private String skuType;

        InnerSkuDetailsResponseListener(BillingClientHandler handler, String skuType) {
            this.handler = handler;
            this.skuType = skuType;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    GooglePlayLogUtil.logSkuDetailsList(skuType, skuDetailsList);
                    // Details from every OK type go into one shared cache, which complete() reads
                    // as the merged product list.
                    SkuDetailsCache.putAll(skuDetailsList);
                    break;

                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "[" + skuType + "] disconnected"));
                    failed = true;
                    break;

                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "[" + skuType + "] unavailable"));
                    unavailable = true;
                    break;

                default:
                    GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "[" + skuType + "] getSkuDetails failed"));
                    failed = true;
                    break;
            }

            // 全てのskuTypeの応答が揃ったら結果を通知
            skuTypeCount++;
            // With two types, the first answer makes the count 1 and nothing is reported; the
            // second makes it 2 and triggers complete().
            if (skuTypeCount == handler.getSkuTypes().size()) {
                complete();
            }
        }
    }
}
