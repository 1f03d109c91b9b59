/*
 * Stand-in for Google Play's in-app billing helper (util.billing.IabHelper); the Play billing service
 * is not rebuilt. It plays a store that answers unpaid: the inventory is empty and a purchase flow is
 * cancelled by the user (-1005), unless a test's own call to setPurchase leaves a paid purchase with
 * the store. That purchase is listed as owned until it is consumed, and it is handed to the first
 * purchase flow for its SKU; a further flow for that SKU answers 7 (already owned). Answers arrive on
 * the main looper; after dispose none arrive.
 */
package util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
    private static final Set<String> sHandedOver = new HashSet<String>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key is ignored, so no purchase signature is checked, whereas the Play sample helper
     * verifies each purchase's signature against it.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** A test's own call: the store holds this purchase as paid and not yet consumed. */
    public static void setPurchase(Purchase purchase) {
        sOwned.put(purchase.getSku(), purchase);
        sHandedOver.remove(purchase.getSku());
    }

    /** The stand-in has no debug log of its own. */
    public void enableDebugLogging(boolean enable, String tag) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new Inventory(sOwned));
            }
        });
    }

    /**
     * Neither finished setup nor a free async slot is checked here; the Play sample helper throws
     * IllegalStateException when setup has not finished or another async operation is running.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                Purchase purchase = sOwned.get(sku);
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                } else if (!sHandedOver.add(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned"), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                if (sOwned.remove(purchase.getSku()) != null) {
                    sHandedOver.remove(purchase.getSku());
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                } else {
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
                }
            }
        });
    }

    /** The store answers its purchase flows itself and starts no activity, so no result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private void post(Runnable answer) {
        mHandler.post(answer);
    }
}
