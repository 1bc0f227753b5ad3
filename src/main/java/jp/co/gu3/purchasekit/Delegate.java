package jp.co.gu3.purchasekit;

/**
 * The host's callbacks. The host hands them to PurchaseKit.start; the kit's log lines and results
 * reach the host through them.
 */
public abstract class Delegate {
    private static Delegate host;

    static void setHost(Delegate delegate) {
        host = delegate;
    }

    public static Delegate getHost() {
        return host;
    }

    /**
     * level: 0 INFO, 1 WARN. A line written before the host has given its callbacks is dropped.
     */
    public static void log(int level, String tag, String message) {
        if (host != null) {
            host.onLog(level, tag, message);
        }
    }

    public abstract void onLog(int level, String tag, String message);

    public abstract void onPurchaseSucceeded(int result, Purchase[] purchases);

    public abstract void onPurchaseFailed(int result);

    public abstract void onConsumeSucceeded(Purchase purchase);
}
