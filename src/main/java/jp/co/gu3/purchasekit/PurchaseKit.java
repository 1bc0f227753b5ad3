package jp.co.gu3.purchasekit;

import android.app.Activity;

import jp.co.gu3.purchasekit.services.googleplay.GooglePlayService;

/**
 * The kit's entry point for the host.
 */
public class PurchaseKit {
    private static Activity currentActivity;

    /**
     * Keeps the host's activity for the billing flow, takes its callbacks and starts the Google
     * Play service.
     */
    public static Service start(Activity activity, Delegate delegate) {
        currentActivity = activity;
        Delegate.setHost(delegate);
        return new GooglePlayService(activity);
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }
}
