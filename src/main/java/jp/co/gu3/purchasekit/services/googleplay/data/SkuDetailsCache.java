/*
 * Process-wide map from sku to the product details last stored for it, in first-arrival order;
 * static, so tests clear it before each case.
 */
package jp.co.gu3.purchasekit.services.googleplay.data;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品情報のキャッシュ (sku -> SkuDetails)
 */
public class SkuDetailsCache {
    private static final Map<String, SkuDetails> cache = new LinkedHashMap<>();

    public static SkuDetails get(String sku) {
        return cache.get(sku);
    }

    public static void clear() {
        cache.clear();
    }

    public static void putAll(List<SkuDetails> skuDetailsList) {
        for (SkuDetails skuDetails : skuDetailsList) {
            cache.put(skuDetails.getSku(), skuDetails);
        }
    }

    public static List<SkuDetails> getValues() {
        // A new list each call, so callers may change it without touching the map.
        return new ArrayList<>(cache.values());
    }
}
