/*
 * Stand-in for the store's in-app billing and licence service (billing service, not rebuilt). It
 * answers unpaid: setup succeeds, no SKU has a price or a purchase, a purchase ends unpaid and the
 * licence answer always refuses. Only a caller's own recordPrice or recordPurchase (a test's) adds
 * a price or a purchase.
 */
package com.android.vending.billing;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;
    public static final int LICENSE_NOT_LICENSED = 0x0231;

    private static final Map<String, String> prices = new HashMap<String, String>();
    private static final Set<String> purchases = new LinkedHashSet<String>();

    private InAppBillingService() {
    }

    public static synchronized void recordPrice(String sku, String price) {
        prices.put(sku, price);
    }

    public static synchronized void recordPurchase(String sku) {
        purchases.add(sku);
    }

    public static synchronized void reset() {
        prices.clear();
        purchases.clear();
    }

    public static int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /**
     * Null when the service knows no price for the SKU.
     */
    public static synchronized String getPrice(String sku) {
        return prices.get(sku);
    }

    public static synchronized Set<String> getPurchases(String packageName) {
        return new LinkedHashSet<String>(purchases);
    }

    /**
     * The purchase flow: RESULT_OK only for a SKU whose purchase was recorded, else the buyer
     * cancels unpaid.
     */
    public static synchronized int buy(String packageName, String sku) {
        return purchases.contains(sku) ? RESULT_OK : RESULT_USER_CANCELED;
    }

    /**
     * The licence server's answer: never licensed.
     */
    public static int checkLicense(String packageName, String publicKey) {
        return LICENSE_NOT_LICENSED;
    }
}
