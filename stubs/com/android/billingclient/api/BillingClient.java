// Stand-in for Google Play Billing's BillingClient together with the Play Store billing service
// behind it (a billing service, not rebuilt here). It keeps the shape of the real API for the
// calls this app makes and answers from its own state:
// - products come from a catalogue file in the JSON shape of the app's ProductSerializer
//   (system property billing.catalogue, default stubs/billing-catalogue.json);
// - it answers unpaid: a purchase flow ends with USER_CANCELED, unless a test's own call to
//   payNextFlowForTest() makes the next flow pay;
// - purchases are owned by this client until consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    private static final int PURCHASED = 1;
    private static volatile boolean payNextFlow;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    /** purchaseToken → what this client's user owns. */
    private final Map<String, Owned> owned = new LinkedHashMap<>();
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Makes the next purchase flow pay instead of being canceled. Only tests call it. */
    public static void payNextFlowForTest() {
        payNextFlow = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored here; the real builder records them.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Does nothing here; the real client reconnects by itself after a disconnect.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Here the client connects at once, reports OK on the calling thread and never becomes not
     * ready again. The real client binds to the Play service and answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, null));
    }

    /**
     * Rereads the catalogue file on every call instead of asking Play, and answers on the calling
     * thread rather than later.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        JSONArray catalogue;
        try {
            String path = System.getProperty("billing.catalogue", "stubs/billing-catalogue.json");
            catalogue = JSON.parseArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            responseListener.onProductDetailsResponse(
                    result(BillingResponseCode.SERVICE_UNAVAILABLE, "catalogue unreadable: " + e.getMessage()),
                    new QueryProductDetailsResult(Collections.emptyList()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (int i = 0; i < catalogue.size(); i++) {
                JSONObject entry = catalogue.getJSONObject(i);
                if (product.productId.equals(entry.getString("productId"))
                        && product.productType.equals(entry.getString("productType"))) {
                    found.add(new ProductDetails(entry));
                }
            }
        }
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, null),
                new QueryProductDetailsResult(found));
    }

    /** The flow starts at once; its outcome reaches the purchases listener on the main thread. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        boolean paid = payNextFlow;
        payNextFlow = false;
        new Handler(Looper.getMainLooper()).post(() -> finishFlow(item, params.obfuscatedAccountId, paid));
        return result(BillingResponseCode.OK, null);
    }

    private void finishFlow(BillingFlowParams.ProductDetailsParams item, String accountId, boolean paid) {
        ProductDetails details = item.productDetails;
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        boolean subs = ProductType.SUBS.equals(details.getProductType());
        if (subs && (offers == null || offers.stream().noneMatch(o -> o.getOfferToken().equals(item.offerToken)))) {
            listener.onPurchasesUpdated(result(BillingResponseCode.DEVELOPER_ERROR,
                    "offerToken is not an offer of " + details.getProductId()), null);
        } else if (!subs && owned.values().stream()
                .anyMatch(o -> o.purchase.getProducts().contains(details.getProductId()))) {
            listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, null), null);
        } else if (!paid) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, null), null);
        } else {
            JSONObject json = new JSONObject(true);
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("packageName", context.getPackageName());
            json.put("productId", details.getProductId());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", PURCHASED);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("quantity", 1);
            json.put("acknowledged", false);
            json.put("obfuscatedAccountId", accountId);
            Purchase purchase = new Purchase(json.toJSONString(), "");
            owned.put(purchase.getPurchaseToken(), new Owned(details.getProductType(), purchase));
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, null), Collections.singletonList(purchase));
        }
    }

    /**
     * Consume, acknowledge and purchase queries answer at once on the calling thread, from what
     * this client instance holds in memory, so a new client owns nothing.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Owned entry = owned.get(params.purchaseToken);
        if (entry == null || !ProductType.INAPP.equals(entry.type)) {
            responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, null), params.purchaseToken);
            return;
        }
        owned.remove(params.purchaseToken);
        responseListener.onConsumeResponse(result(BillingResponseCode.OK, null), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        Owned entry = owned.get(params.purchaseToken);
        if (entry == null) {
            responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, null));
            return;
        }
        JSONObject json = JSONObject.parseObject(entry.purchase.getOriginalJson(), Feature.OrderedField);
        json.put("acknowledged", true);
        owned.put(params.purchaseToken, new Owned(entry.type, new Purchase(json.toJSONString(), "")));
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, null));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>();
        for (Owned o : owned.values()) {
            if (o.type.equals(params.productType)) {
                list.add(o.purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, null), list);
    }

    private record Owned(String type, Purchase purchase) {
    }

    private static BillingResult result(int code, String debugMessage) {
        return new BillingResult(code, debugMessage);
    }
}
