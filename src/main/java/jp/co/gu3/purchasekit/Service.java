package jp.co.gu3.purchasekit;

import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayProductData;

/**
 * The store operations that the host calls. Purchase and consume results reach the host's
 * Delegate.
 */
public interface Service {
    void getSkuDetails(String[] skuList, OnSkuDetailsResponseListener listener);

    /**
     * @param accountId 名寄せ用ID
     */
    void buy(String sku, String accountId);

    void consume(Purchase purchase);

    void restore();

    interface OnSkuDetailsResponseListener {
        /**
         * result: 0 success, 1 error, 2 billing unavailable. products is null unless result is 0.
         */
        void onResult(int result, String message, GooglePlayProductData[] products);
    }
}
