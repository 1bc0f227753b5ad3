/*
 * One store operation run by BillingClientHandler: run on a connected client, or failed when
 * connection setup returns a code other than OK.
 */
package jp.co.gu3.purchasekit.services.googleplay.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import jp.co.gu3.purchasekit.services.googleplay.BillingClientHandler;

/**
 * BillingClientHandlerが接続後に実行するタスク
 */
public interface IBillingClientTask {
    void run(BillingClientHandler handler, BillingClient billingClient);

    /**
     * The connection could not be set up.
     */
    void failed(BillingResult billingResult);
}
