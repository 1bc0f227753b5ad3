/*
 * Runs the kit as a host would under Robolectric and prints what each callback receives; it
 * asserts nothing. Nothing is added to the billing client's catalogue or purchases, and no call
 * lets a flow pay, so each request takes its empty-store path.
 */
package jp.co.gu3.purchasekit;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayProductData;

/**
 * Stands in for the host (a game engine's script layer): starts the kit with callbacks that print
 * what they get, asks for two products, buys one and restores.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseKitExample {
    @Test
    public void run() {
        // start keeps this activity for the billing flow and installs the callbacks before any
        // request, so every result has a host to reach.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Service service = PurchaseKit.start(activity, new Delegate() {
            @Override
            public void onLog(int level, String tag, String message) {
                System.out.println("log " + level + " " + tag + ": " + message);
            }

            @Override
            public void onPurchaseSucceeded(int result, Purchase[] purchases) {
                System.out.println("purchaseSucceeded " + result + ", purchases: " + purchases.length);
            }

            @Override
            public void onPurchaseFailed(int result) {
                System.out.println("purchaseFailed " + result);
            }

            @Override
            public void onConsumeSucceeded(Purchase purchase) {
                System.out.println("consumeSucceeded " + purchase.productId);
            }
        });

        service.getSkuDetails(new String[] {"gem_100", "monthly_pass"}, new Service.OnSkuDetailsResponseListener() {
            @Override
            public void onResult(int result, String message, GooglePlayProductData[] products) {
                // The null check covers results 1 and 2, which come with no product array.
                System.out.println("skuDetails " + result + ", products: " + (products == null ? "none" : products.length));
            }
        });
        // Callbacks here return before the call does, so the product request has already finished
        // when buy starts; restore then runs on the client already connected.
        service.buy("gem_100", "player-1");
        service.restore();
    }
}
