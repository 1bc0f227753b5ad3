/*
 * Starts the Google Play purchase flow for one sku and reports any failure that happens before the
 * store UI opens to GooglePlayService.purchaseFailed. run first queries the current purchases and
 * refuses the sku if it already appears there. It then builds flow parameters from
 * SkuDetailsCache, which must already hold the sku, plus a SHA-1 hash of the salted account id. A
 * successful launch only opens the store UI, so run reports no success. failed() maps billing
 * unavailable to 2 and every other result to 1.
 */
package jp.co.gu3.purchasekit.services.googleplay.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import jp.co.gu3.purchasekit.PurchaseKit;
import jp.co.gu3.purchasekit.services.googleplay.BillingClientHandler;
import jp.co.gu3.purchasekit.services.googleplay.GooglePlayService;
import jp.co.gu3.purchasekit.services.googleplay.data.SkuDetailsCache;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;

/**
 * 商品の購入を行う非同期処理
 */
public class GooglePlayBuyTask implements IBillingClientTask {
    private static final String TAG = "java.GooglePlayBuyTask";
    /**
     * This salt is appended to the account id before hashing, so a given id always maps to the
     * same hash.
     */
    private static final String HASH_SALT = "HASH_SALT_PLACEHOLDER";

    private String sku;
    /**
     * Only the salted hash of this id goes into the billing flow parameters.
     */
    private String accountId;

    /**
     * @param accountId 名寄せ用ID
     */
    public GooglePlayBuyTask(String sku, String accountId) {
        this.sku = sku;
        this.accountId = accountId;
    }

    @Override
    public void run(BillingClientHandler handler, BillingClient billingClient) {
        GooglePlayLogUtil.logInfo(TAG, "buy - sku: " + sku + ", accountId: " + accountId);

        // すでに購入済みの場合は購入失敗とする
        List<Purchase> purchaseList = GooglePlayGetPurchasesTask.getPurchases(handler, billingClient, false);
        for (Purchase purchase : purchaseList) {
            // The first match ends the task without launching the flow: a pending purchase reports
            // 33 and any other matching state reports 17.
            if (purchase.getSku().equals(sku)) {
                int errorCode;
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    errorCode = 33;
                } else {
                    errorCode = 17;
                }
                GooglePlayService.purchaseFailed(errorCode);
                return;
            }
        }

        // BillingFlowParams
        BillingFlowParams params = createBillingFlowParams();
        // A null result covers both a missing cache entry and a hash failure, and both are
        // reported as code 1.
        if (params == null) {
            GooglePlayService.purchaseFailed(1);
            return;
        }

        // 購入
        BillingResult result = billingClient.launchBillingFlow(PurchaseKit.getCurrentActivity(), params);
        // OK only means the flow UI started. The purchase outcome arrives later through the
        // client's purchase update listener, not here.
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                // 何もしない
                break;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(result, "disconnected - sku: " + sku));
                GooglePlayService.purchaseFailed(1);
                break;

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(result, "billing unavailable - sku: " + sku));
                GooglePlayService.purchaseFailed(2);
                break;

            default:
                GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(result, "launchBillingFlow failed - sku: " + sku));
                GooglePlayService.purchaseFailed(1);
                break;
        }
    }

    private BillingFlowParams createBillingFlowParams() {
        // The cache is filled by GooglePlayGetSkuDetailTask; if details were never fetched or were
        // cleared, the purchase fails with code 1.
        SkuDetails skuDetails = SkuDetailsCache.get(sku);
        if (skuDetails == null) {
            GooglePlayLogUtil.logWarn(TAG, "can't get SkuDetails - sku: " + sku);
            return null;
        }
        String hashedUser = createHash(accountId);
        if (hashedUser == null) {
            return null;
        }
        return BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(hashedUser)
                .build();
    }

    private String createHash(String accountId) {
        final String algorithm = "SHA-1";
        try {
            String salted = accountId + HASH_SALT;
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte [] digest = md.digest(salted.getBytes());
            // Signum 1 keeps the number non-negative. %040x then pads it to 40 hex digits, the
            // length of a 20-byte SHA-1 digest, so leading zero bytes are not dropped.
            BigInteger bi = new BigInteger(1, digest);

            return String.format("%040x", bi);
        } catch (NoSuchAlgorithmException e) {
            GooglePlayLogUtil.logWarn(TAG, String.format("can't create hash - accountId:%s, algorithm:%s, message:%s", accountId, algorithm, e.getMessage()));
            return null;
        }
    }

    @Override
    public void failed(BillingResult billingResult) {
        GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "purchase failed - sku: " + sku));

        // This uses the same mapping as run: billing unavailable gives 2 and anything else gives
        // 1.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            GooglePlayService.purchaseFailed(2);
        } else {
            GooglePlayService.purchaseFailed(1);
        }
    }
}
