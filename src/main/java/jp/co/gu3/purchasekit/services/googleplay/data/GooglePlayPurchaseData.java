/*
 * Turns Play Billing purchases into the kit's Purchase type, one entry per purchase in list order,
 * with the sku as productId and the order id as id.
 */
package jp.co.gu3.purchasekit.services.googleplay.data;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * 購入情報 (the host's view of a Google Play purchase: sku and orderId)
 */
public class GooglePlayPurchaseData extends jp.co.gu3.purchasekit.Purchase {
    public static GooglePlayPurchaseData[] toArray(List<Purchase> purchaseList) {
        GooglePlayPurchaseData[] purchases = new GooglePlayPurchaseData[purchaseList.size()];
        for (int i = 0; i < purchases.length; i++) {
            purchases[i] = new GooglePlayPurchaseData();
            purchases[i].productId = purchaseList.get(i).getSku();
            // id holds the order id, not the purchase token; the test expects ids such as
            // GPA.0000-1.
            purchases[i].id = purchaseList.get(i).getOrderId();
        }
        return purchases;
    }
}
