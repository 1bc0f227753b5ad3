/*
 * Reads the current purchases for every sku type the handler lists, stores them in PurchasesCache,
 * and reports the cache's purchased entries to GooglePlayService.purchaseSucceeded. getPurchases
 * is static and synchronous, so GooglePlayBuyTask also calls it to check ownership before buying.
 * In restore mode an empty result is reported as failure 48; outside restore mode an empty result
 * sends nothing.
 */
package jp.co.gu3.purchasekit.services.googleplay.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import jp.co.gu3.purchasekit.services.googleplay.BillingClientHandler;
import jp.co.gu3.purchasekit.services.googleplay.GooglePlayService;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayPurchaseData;
import jp.co.gu3.purchasekit.services.googleplay.data.PurchasesCache;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;

/**
 * 購入リストを取得してコールバックを通知する非同期処理
 */
public class GooglePlayGetPurchasesTask implements IBillingClientTask {
    private static final String TAG = "java.GooglePlayGetPurchasesTask";

    /**
     * This flag only changes the log prefix and whether an empty result counts as a failure.
     */
    private boolean isRestore; // リストア処理からの呼び出しかどうか

    public GooglePlayGetPurchasesTask(boolean isRestore) {
        this.isRestore = isRestore;
    }

    @Override
    public void run(BillingClientHandler handler, BillingClient billingClient) {
        // Query failures for a type are only logged, so a type that failed looks the same here as
        // a type with no purchases.
        List<Purchase> purchaseList = getPurchases(handler, billingClient, isRestore);

        if (purchaseList.size() > 0) {
            processPurchases(purchaseList);
        } else if (isRestore) {
            // リストア結果が0件の場合は失敗とする
            GooglePlayService.purchaseFailed(48);
        }
    }

    private void processPurchases(List<Purchase> purchaseList) {
        // キャッシュに保存
        if (purchaseList != null) {
            GooglePlayLogUtil.logPurchaseList(purchaseList);
            PurchasesCache.putAll(purchaseList);
        }

        // キャッシュの内容で購入処理完了報告
        GooglePlayPurchaseData[] purchasedData = GooglePlayPurchaseData.toArray(PurchasesCache.getPurchasedValues());
        // If the cache yields no purchased entries, no success callback is sent.
        if (purchasedData.length > 0) {
            GooglePlayService.purchaseSucceeded(0, purchasedData);
        }
    }

    public static List<Purchase> getPurchases(BillingClientHandler handler, BillingClient billingClient, boolean isRestore) {
        // ログ用リストア判定文字列
        String restoreString = "";
        if (isRestore) {
            restoreString = "(restore) ";
        }

        // タイプごとに処理を実行
        List<Purchase> purchaseList = new ArrayList<>();
        // queryPurchases answers synchronously here, and results are appended in the order
        // getSkuTypes returns the types.
        for (String skuType : handler.getSkuTypes()) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);

            switch (result.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    purchaseList.addAll(result.getPurchasesList());
                    break;

                // A disconnect or any other error adds nothing for this type, and the loop still
                // returns whatever the other types gave.
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(result.getBillingResult(), restoreString + "[" + skuType + "] disconnected"));
                    break;

                default:
                    GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(result.getBillingResult(), restoreString + "[" + skuType + "] get purchase failed"));
                    break;
            }
        }

        return purchaseList;
    }

    @Override
    public void failed(BillingResult billingResult) {
        GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "get purchase failed"));
    }
}
