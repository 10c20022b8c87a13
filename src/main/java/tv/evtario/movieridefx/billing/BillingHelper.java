/*
 * Turns InAppBillingService calls for setup, licence checks, inventory reads and purchases into
 * IabResult values. Every service call runs on the calling thread, and only the listener callbacks
 * go through a main-looper Handler, so they arrive after the public method has returned.
 * launchPurchaseFlow needs a successful startSetup first, because only startSetup sets the shared
 * setupDone flag. readInventory checks billing support again by itself when setup has not
 * succeeded. queryInventory calls its listener directly and lets a BillingException escape, while
 * queryInventoryAsync turns a failure into the result it posts.
 */
package tv.evtario.movieridefx.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.List;

/**
 * The app's side of in-app billing and the licence check. Setup, price queries, purchases and the
 * licence answer are reported to their listeners on the main thread, after the call returns.
 */
public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface LicenseListener {
        void onLicenseResult(IabResult result);
    }

    public interface InventoryListener {
        void onInventoryFinished(IabResult result, Inventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper, so every posted callback runs on the UI thread, whichever thread
     * made the call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;
    private String debugTag = "BillingHelper";
    /**
     * True only after a startSetup whose support check answered RESULT_OK; a later failed setup
     * sets it back to false.
     */
    private boolean setupDone = false;
    private LicenseListener licenseListener;

    public BillingHelper(Context context, String publicKey) {
        // The application context outlives any activity passed in, so the helper holds no
        // activity; the given context is used when there is no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLogging = enable;
        debugTag = tag;
    }

    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d(debugTag, msg);
        }
    }

    public void startSetup(final SetupListener listener) {
        int response = InAppBillingService.isBillingSupported(context.getPackageName());
        // Set before the post, so a purchase launched right after this call sees the outcome even
        // before the listener runs.
        setupDone = response == InAppBillingService.RESULT_OK;
        final IabResult result = setupDone ? new IabResult(response, "Setup successful.")
                : new IabResult(response, "Billing is not available.");
        logDebug("Setup: " + result);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(result);
            }
        });
    }

    public void setLicenseListener(LicenseListener listener) {
        licenseListener = listener;
    }

    /**
     * Asks the licence server; the answer goes to the licence listener set by then.
     */
    public void checkLicense(boolean retry, String tag) {
        // The service is asked synchronously; the tag only labels the debug log line.
        int answer = InAppBillingService.checkLicense(context.getPackageName(), publicKey);
        final IabResult result = answer == InAppBillingService.RESULT_OK ? new IabResult(answer, "Licensed.")
                : new IabResult(answer, "This copy of the app is not licensed.");
        logDebug(tag + " licence: " + result);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the posted task runs, not when checkLicense is called,
                // so a listener set in between still gets the answer; with none set, the answer is
                // dropped.
                if (licenseListener != null) {
                    licenseListener.onLicenseResult(result);
                }
            }
        });
    }

    /**
     * Reads the purchases (and the details of moreSkus) from the billing service.
     */
    private Inventory readInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
        // Support is asked again only when setup has not succeeded, so the inventory can be read
        // without startSetup.
        if (!setupDone && InAppBillingService.isBillingSupported(context.getPackageName()) != InAppBillingService.RESULT_OK) {
            throw new BillingException(new IabResult(InAppBillingService.RESULT_ERROR, "Billing is not available."));
        }
        Inventory inv = new Inventory();
        for (String sku : InAppBillingService.getPurchases(context.getPackageName())) {
            inv.addPurchase(new Purchase(sku));
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                String price = InAppBillingService.getPrice(sku);
                // One SKU without a price fails the whole query with RESULT_ITEM_UNAVAILABLE, and
                // no partial inventory is returned.
                if (price == null) {
                    throw new BillingException(new IabResult(InAppBillingService.RESULT_ITEM_UNAVAILABLE,
                            "No details for " + sku + "."));
                }
                inv.addSkuDetails(new SkuDetails(sku, price));
            }
        }
        return inv;
    }

    /**
     * Queries at once and returns the inventory; a listener, when given, also receives it.
     */
    public Inventory queryInventory(boolean querySkuDetails, InventoryListener listener) throws BillingException {
        // No SKU list is passed, so only purchases are read and the inventory holds no SKU
        // details.
        Inventory inv = readInventory(querySkuDetails, null);
        if (listener != null) {
            // Called on the caller's thread before returning; on failure the exception propagates
            // and the listener is not called.
            listener.onInventoryFinished(new IabResult(InAppBillingService.RESULT_OK, "Inventory refresh successful."), inv);
        }
        return inv;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener listener) {
        IabResult result;
        Inventory inv = null;
        try {
            // The read runs here on the calling thread and only the callback is deferred; on
            // failure the listener gets the exception's result and a null inventory.
            inv = readInventory(querySkuDetails, moreSkus);
            result = new IabResult(InAppBillingService.RESULT_OK, "Inventory refresh successful.");
        } catch (BillingException e) {
            result = e.getResult();
        }
        final IabResult finalResult = result;
        final Inventory finalInv = inv;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryFinished(finalResult, finalInv);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final PurchaseListener listener) {
        // Only a successful startSetup allows purchases; otherwise this throws at once and the
        // listener is never called.
        if (!setupDone) {
            throw new IllegalStateException("Billing setup is not done.");
        }
        int response = InAppBillingService.buy(context.getPackageName(), sku);
        final IabResult result = response == InAppBillingService.RESULT_OK ? new IabResult(response, "Success")
                : new IabResult(response, "The purchase was not paid.");
        // A Purchase is built only on RESULT_OK, so the listener gets null info for any failed
        // purchase.
        final Purchase purchase = result.isSuccess() ? new Purchase(sku) : null;
        logDebug("Purchase of " + sku + ": " + result);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * Purchases finish without a store screen here, so no activity result belongs to a flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
