/*
 * Process-wide map from sku to the latest Play Billing purchase put for it, shared through static
 * methods by every service instance.
 */
package jp.co.gu3.purchasekit.services.googleplay.data;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 購入情報のキャッシュ (sku -> Purchase)
 */
public class PurchasesCache {
    /**
     * Static, so entries outlive a service; the tests remove gem and pass before each case.
     * LinkedHashMap keeps first-insertion order of skus.
     */
    private static final Map<String, Purchase> cache = new LinkedHashMap<>();

    public static Purchase get(String sku) {
        return cache.get(sku);
    }

    public static void remove(String sku) {
        cache.remove(sku);
    }

    public static void putAll(List<Purchase> purchaseList) {
        for (Purchase purchase : purchaseList) {
            // A later purchase for the same sku replaces the earlier one in place: t1 PURCHASED
            // then t2 PENDING for gem leaves only t2, which getPurchasedValues skips.
            cache.put(purchase.getSku(), purchase);
        }
    }

    /**
     * Only the purchases in PURCHASED state; pending ones stay cached, unreported.
     */
    public static List<Purchase> getPurchasedValues() {
        List<Purchase> purchased = new ArrayList<>();
        for (Purchase purchase : cache.values()) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchased.add(purchase);
            }
        }
        return purchased;
    }
}
