/*
 * Exposes the billing holder's operations to uni-app JavaScript. Each endpoint fetches the holder,
 * pulls its arguments out of the JSON args, and forwards the holder's single reply to the JS
 * callback. The holder is created lazily from the instance's application context, and any call
 * made while no context is available gets a code 5 "context unavailable" reply instead. doPay also
 * needs the instance context to be an Activity so the purchase flow can be shown.
 */
package com.dorretec.billing;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * UniApp module exposing six public @UniJSMethod endpoints:
 *
 *   doInit                  — build & connect BillingClient
 *   doQuerySku              — queryProductDetails for { inapp: [], subs: [] } → { list }
 *   doPay                   — launchBillingFlow  → PurchasesUpdatedListener callback
 *   doConsume               — consume INAPP token
 *   doQueryPurchases        — queryPurchasesAsync(INAPP|SUBS)
 *   doAcknowledgePurchase   — acknowledgePurchase
 *
 * The module delegates lifecycle ownership (BillingClient, listener, state machine) to
 * {@link BillingClientHolder}; this class stays thin and focuses on arg parsing and listener
 * wiring.
 */
public class GoogleBillingModule extends UniModule {
    private static final String TAG = "LT-GoogleBilling";

    // Lazily created by getHolder() from the application context; tests may inject one
    // via setHolderForTest.
    BillingClientHolder holder;

    /**
     * Keeps the holder in the field so every endpoint shares one billing client, product cache and
     * pay slot. Nothing is stored when the context is missing, so a later call tries again.
     */
    private BillingClientHolder getHolder() {
        if (holder == null) {
            if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
                Log.e(TAG, "UniSDKInstance context unavailable");
                return null;
            }
            // The holder gets the application context, while doPay looks up the Activity on each
            // call; the null factory selects the default one.
            holder = new BillingClientHolder(mUniSDKInstance.getContext().getApplicationContext(), null);
        }
        return holder;
    }

    /** Test hook: allows unit tests to inject a mock BillingClientHolder. */
    void setHolderForTest(BillingClientHolder h) {
        this.holder = h;
    }

    /**
     * Returns null when the instance context is not an Activity, and launchPay then replies code 5
     * "activity is null".
     */
    private Activity getActivity() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            return (Activity) mUniSDKInstance.getContext();
        }
        return null;
    }

    /**
     * A null JS callback silently discards the reply.
     */
    private static void fire(UniJSCallback cb, JSONObject res) {
        if (cb != null) {
            cb.invoke(res);
        }
    }

    /**
     * uiThread = true asks uni-app to run these methods on the UI thread, from which
     * startConnection and launchBillingFlow are then called.
     */
    @UniJSMethod(uiThread = true)
    public void doInit(JSONObject args, UniJSCallback cb) {
        BillingClientHolder h = getHolder();
        if (h == null) {
            fire(cb, ResponseCodes.failure(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "context unavailable"));
            return;
        }
        h.init(args, res -> fire(cb, res));
    }

    @UniJSMethod(uiThread = true)
    public void doQuerySku(JSONObject args, UniJSCallback cb) {
        BillingClientHolder h = getHolder();
        if (h == null) {
            fire(cb, ResponseCodes.failure(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "context unavailable"));
            return;
        }
        // Missing args or keys leave the arrays null, and the holder rejects the call with code 5
        // when both are null or empty.
        JSONArray inappIds = args != null ? args.getJSONArray("inapp") : null;
        JSONArray subsIds = args != null ? args.getJSONArray("subs") : null;
        h.queryProducts(inappIds, subsIds, res -> fire(cb, res));
    }

    @UniJSMethod(uiThread = true)
    public void doPay(JSONObject args, UniJSCallback cb) {
        BillingClientHolder h = getHolder();
        if (h == null) {
            fire(cb, ResponseCodes.failure(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "context unavailable"));
            return;
        }
        String productId = args != null ? args.getString("productId") : null;
        String offerToken = args != null ? args.getString("offerToken") : null;
        String obfuscatedAccountId = args != null ? args.getString("obfuscatedAccountId") : null;
        // Absent keys become null; for a subscription with no offerToken, the holder picks the
        // first offer's token itself.
        h.launchPay(getActivity(), productId, offerToken, obfuscatedAccountId, res -> fire(cb, res));
    }

    @UniJSMethod(uiThread = true)
    public void doConsume(JSONObject args, UniJSCallback cb) {
        BillingClientHolder h = getHolder();
        if (h == null) {
            fire(cb, ResponseCodes.failure(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "context unavailable"));
            return;
        }
        String token = args != null ? args.getString("purchaseToken") : null;
        h.consume(token, res -> fire(cb, res));
    }

    @UniJSMethod(uiThread = true)
    public void doAcknowledgePurchase(JSONObject args, UniJSCallback cb) {
        BillingClientHolder h = getHolder();
        if (h == null) {
            fire(cb, ResponseCodes.failure(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "context unavailable"));
            return;
        }
        String tokenArg = args != null ? args.getString("purchaseToken") : null;
        // Both keys match the ones PurchaseSerializer writes, so a purchase object from doPay or
        // doQueryPurchases can be passed back as it is.
        String jsonArg = args != null ? args.getString("original") : null;
        if (jsonArg == null && args != null) {
            // Fall back to `originalJson` when `original` is absent; `original` wins when
            // both are present.
            jsonArg = args.getString("originalJson");
        }
        h.acknowledge(tokenArg, jsonArg, res -> fire(cb, res));
    }

    @UniJSMethod(uiThread = true)
    public void doQueryPurchases(String productType, UniJSCallback cb) {
        BillingClientHolder h = getHolder();
        if (h == null) {
            fire(cb, ResponseCodes.failure(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "context unavailable"));
            return;
        }
        h.queryPurchases(productType, res -> fire(cb, res));
    }
}
