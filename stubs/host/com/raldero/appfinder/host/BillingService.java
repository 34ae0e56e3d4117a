/*
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here: it says billing is
 * supported, describes the products it is asked for from its own small table, holds no purchases
 * and answers every purchase unpaid.
 */
package com.raldero.appfinder.host;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class BillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** Product id, title, description and price in micros of each product on sale. */
    private static final String[][] PRODUCTS = {
            {"com.raldero.appfinder_coffee", "A coffee", "Buy the developer a coffee", "990000"},
            {"com.raldero.appfinder_hamburger", "A hamburger", "Buy the developer a hamburger", "2990000"},
            {"com.raldero.appfinder_pizza", "A pizza", "Buy the developer a pizza", "4990000"},
    };

    /** Binds this stand-in for the billing intent, as Google Play would answer it. */
    public static BillingService bind() {
        BillingService service = new BillingService();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is answered as supported here; Google Play also reports subscriptions
        // ("subs") as supported where the account allows them.
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        // Always reports billing unavailable, whatever the arguments, where Google Play checks
        // support for the given type and extra parameters.
        return RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // The type argument is ignored: every match is described as "inapp" and priced in EUR, so
        // 990000 micros becomes "0.99 EUR".
        ArrayList<String> details = new ArrayList<>();
        List<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        try {
            for (String[] product : PRODUCTS) {
                if (asked != null && asked.contains(product[0])) {
                    details.add(new JSONObject()
                            .put("productId", product[0]).put("type", "inapp")
                            .put("title", product[1]).put("description", product[2])
                            .put("price_currency_code", "EUR").put("price_amount_micros", Long.parseLong(product[3]))
                            .put("price", String.format(java.util.Locale.US, "%.2f EUR", Long.parseLong(product[3]) / 1e6))
                            .toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** Every purchase goes unpaid. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        // No BUY_INTENT pending intent is returned, where Google Play answers RESULT_OK with one
        // that opens the purchase flow.
        result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return result;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    /** No purchases are held. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Nothing is consumed, where Google Play consumes an owned purchase and answers RESULT_OK.
        return RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }
}
