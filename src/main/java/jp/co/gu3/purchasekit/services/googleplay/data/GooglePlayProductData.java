/*
 * Copies each SkuDetails into a plain object with sku, title, description and price, which the
 * product listener hands to the host.
 */
package jp.co.gu3.purchasekit.services.googleplay.data;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * 商品情報 (the host's view of a SkuDetails)
 */
public class GooglePlayProductData {
    public String productId;
    public String title;
    public String description;
    public String price;

    public static GooglePlayProductData[] toArray(List<SkuDetails> skuDetailsList) {
        // The array keeps the list's order; an empty list gives an empty array, and a null list
        // throws at size().
        GooglePlayProductData[] products = new GooglePlayProductData[skuDetailsList.size()];
        for (int i = 0; i < products.length; i++) {
            SkuDetails skuDetails = skuDetailsList.get(i);
            products[i] = new GooglePlayProductData();
            products[i].productId = skuDetails.getSku();
            products[i].title = skuDetails.getTitle();
            products[i].description = skuDetails.getDescription();
            products[i].price = skuDetails.getPrice();
        }
        return products;
    }
}
