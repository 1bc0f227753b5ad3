package jp.co.gu3.purchasekit;

/**
 * A purchase as the host sees it. The host hands it back to consume it.
 */
public class Purchase {
    public String productId;
    public String id;
}
