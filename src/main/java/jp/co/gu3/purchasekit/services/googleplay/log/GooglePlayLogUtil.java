/*
 * Formats Google Play Billing Library objects into readable log lines and passes them to
 * Delegate.log, using level 0 for info and level 1 for warnings. The list loggers write one line
 * per element, prefixed with the element's index and, where known, its sku type. For example,
 * three products of one type produce lines tagged [type][0] through [type][2]. logPurchaseHistory
 * is the only asynchronous member: it starts one history query per sku type and logs each answer
 * when its listener fires. The task classes call getBillingResultLogMessage to append a readable
 * response code and the debug message to their own warning text.
 */
package jp.co.gu3.purchasekit.services.googleplay.log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.gu3.purchasekit.Delegate;

/**
 * Google Play Billing Library用ログ出力ユーティリティ
 */
public class GooglePlayLogUtil {
    /**
     * Every SimpleDateFormat built by getDateString receives this locale.
     */
    private static Locale locale = Locale.JAPAN;

    /**
     * INFOレベルのログ出力
     */
    public static void logInfo(String tag, String message) {
        // This class uses level 0 for info; logWarn uses 1.
        Delegate.log(0, tag, message);
    }

    /**
     * WARNレベルのログ出力
     */
    public static void logWarn(String tag, String message) {
        Delegate.log(1, tag, message);
    }

    /**
     * SkuDetailsの情報をInfoレベルのログにまとめて出力する
     */
    public static void logSkuDetailsList(String skuType, List<SkuDetails> skuDetailsList) {
        // An empty list logs nothing, and a null list throws NullPointerException at size().
        for (int i = 0; i < skuDetailsList.size(); i++) {
            String tag = "java.GooglePlayLogUtil.logSkuDetailsList";
            // getOriginalJson carries the whole raw product record, so each line holds everything
            // the store returned for that entry.
            String message = "[" + skuType + "][" + i + "] " + skuDetailsList.get(i).getOriginalJson();
            logInfo(tag, message);
        }
    }

    /**
     * purchaseの情報をInfoレベルのログにまとめて出力する
     */
    public static void logPurchaseList(List<Purchase> purchaseList) {
        for (int i = 0; i < purchaseList.size(); i++) {
            Purchase purchase = purchaseList.get(i);

            String tag = "java.GooglePlayLogUtil.logPurchaseList";

            String stateString;
            // The raw int is printed next to its name, so a state other than PURCHASED or PENDING
            // still shows its number, as in "UNSPECIFIED_STATE(n)".
            int state = purchase.getPurchaseState();
            if (state == Purchase.PurchaseState.PURCHASED) {
                stateString = "PURCHASED";
            } else if (state == Purchase.PurchaseState.PENDING) {
                stateString = "PENDING";
            } else {
                stateString = "UNSPECIFIED_STATE";
            }

            // The purchase time is in epoch milliseconds, which is what the Date constructor
            // expects.
            String purchaseDate = getDateString(purchase.getPurchaseTime());

            String message = "[" + i + "]"
                    + " sku: " + purchase.getSku()
                    + ", orderId: " + purchase.getOrderId()
                    + ", isAcknowledged: " + purchase.isAcknowledged()
                    + ", purchaseState: " + stateString + "(" + state + ")"
                    + ", date: " + purchaseDate;

            logInfo(tag, message);
        }
    }

    /**
     * queryPurchaseHistoryAsyncの問い合わせ結果をログ出力する
     */
    public static void logPurchaseHistory(BillingClient billingClient, List<String> skuTypeList) {
        // This loop returns before any result is logged, because each query answers later on its
        // own listener.
        for (String skuType : skuTypeList) {
            // The listener captures skuType, so answers that arrive in any order are still
            // labelled with their own type.
            billingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                    String tag = "java.GooglePlayLogUtil.logPurchaseHistory";
                    String message;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // An OK answer with an empty list still writes one line, so "no history"
                        // can be told apart from "no answer".
                        if (purchaseHistoryRecordList.size() == 0) {
                            message = "[" + skuType + "] no purchase history";
                            logInfo(tag, message);
                        } else {
                            for (int i = 0; i < purchaseHistoryRecordList.size(); i++) {
                                PurchaseHistoryRecord purchaseHistoryRecord = purchaseHistoryRecordList.get(i);
                                String purchaseDate = getDateString(purchaseHistoryRecord.getPurchaseTime());
                                message = "[" + skuType + "][" + i + "] " + purchaseDate + " " + purchaseHistoryRecord.getOriginalJson();
                                logInfo(tag, message);
                            }
                        }
                    } else {
                        // Failed history queries are logged at info level, not warn, and include
                        // the readable response code.
                        logInfo(tag, getBillingResultLogMessage(billingResult, "[" + skuType + "] queryPurchaseHistory failed"));
                    }
                }
            });
        }
    }

    /**
     * BillingResultの情報をログに出力する
     */
    public static String getBillingResultLogMessage(BillingResult billingResult, String message) {
        // For example, the message "x" with a USER_CANCELED result becomes "x
        // [response=USER_CANCELED(n), message=<debug text>]", where n is the numeric code.
        return message + " [response=" + getResponseDescription(billingResult.getResponseCode()) + ", message=" + billingResult.getDebugMessage() + "]";
    }

    /**
     * Codes not listed below fall back to "unknown", but the numeric code is always appended, so
     * "unknown(n)" still identifies the value.
     */
    private static String getResponseDescription(int responseCode) {
        String response = "unknown";
        if (responseCode == BillingClient.BillingResponseCode.ERROR) {
            response = "ERROR";
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            response = "ITEM_ALREADY_OWNED";
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            response = "USER_CANCELED";
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            response = "SERVICE_UNAVAILABLE";
        } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            response = "BILLING_UNAVAILABLE";
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            response = "ITEM_UNAVAILABLE";
        } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            response = "DEVELOPER_ERROR";
        } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            response = "FEATURE_NOT_SUPPORTED";
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            response = "SERVICE_DISCONNECTED";
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            response = "SERVICE_TIMEOUT";
        } else if (responseCode == BillingClient.BillingResponseCode.OK) {
            response = "OK";
        }
        return response + "(" + responseCode + ")";
    }

    private static String getDateString(long timestamp) {
        // SimpleDateFormat is not thread-safe, and building one per call means concurrent listener
        // callbacks never share an instance.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale);
        return sdf.format(new Date(timestamp));
    }
}
