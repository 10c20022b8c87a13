/*
 * Two maps keyed by SKU, filled by BillingHelper during one inventory read and then only read by
 * callers.
 */
package tv.evtario.movieridefx.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases and SKU details that one inventory query returned.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * Package-private, so only the billing package fills the maps; a second entry for the same SKU
     * replaces the first.
     */
    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * Returns null for a SKU the query did not return.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return skuDetails.containsKey(sku);
    }
}
