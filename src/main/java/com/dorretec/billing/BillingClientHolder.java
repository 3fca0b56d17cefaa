/*
 * Wraps a Play Billing client behind callback methods that each reply with a JSON result built by
 * ResponseCodes. init builds the client through the factory and connects it, and the other
 * operations each check that the client is ready, replying SERVICE_DISCONNECTED (-1) when it is
 * not. queryProducts fills the product cache that launchPay reads, so a product must be queried
 * before it can be bought. launchPay parks its callback in one slot, and the purchases listener
 * empties that slot when Play reports the outcome, so only one purchase can be in flight. consume,
 * acknowledge and queryPurchases pass a token or type to the client and map its response code.
 */
package com.dorretec.billing;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thin, UniApp-agnostic wrapper around {@link BillingClient}. Owns the {@link BillingClient}
 * instance, a productId → {@link ProductDetails} cache, and a single-flight
 * {@link PurchasesUpdatedListener}.
 *
 * <ul>
 *   <li>Every call delivers exactly one result object built by {@link ResponseCodes}.</li>
 *   <li>The {@link #init} method is idempotent: re-calling it on a ready client fires the
 *       callback immediately and returns.</li>
 *   <li>The pay path is single-flight: {@link #launchPay} may only begin when
 *       {@link #pendingPayCb} is {@code null}; otherwise a failure is returned synchronously.</li>
 * </ul>
 */
public class BillingClientHolder {

    /** A callback delivering a single result JSONObject. */
    public interface ResultCallback {
        void onResult(JSONObject response);
    }

    /**
     * Starts the billing flow. The default, {@link #defaultFlowLauncher}, passes through to
     * {@code BillingClient.launchBillingFlow}.
     */
    public interface FlowLauncher {
        BillingResult launch(BillingClient client, Activity act, ProductDetails details,
                             String offerToken, String obfuscatedAccountId);
    }

    /**
     * Produces a {@link BillingClient} from an application context + listener. The default,
     * {@link #defaultFactory}, passes through to {@link BillingClient#newBuilder}.
     */
    public interface Factory {
        BillingClient newBillingClient(Context ctx, PurchasesUpdatedListener listener);
    }

    /**
     * Volatile because it is written from the client's setup and disconnect callbacks and read by
     * whichever thread calls init. A disconnect clears it, which makes the next init build a new
     * client.
     */
    private volatile boolean isInitialized;
    private final Context appContext;
    private final Factory factory;
    private final FlowLauncher flowLauncher;
    /**
     * Null until init runs, and replaced by a new client each time init finds the current one not
     * ready; ensureReady treats null as not connected.
     */
    private BillingClient billingClient;

    /** productId → ProductDetails, filled by queryProducts and read by launchPay. */
    private final Map<String, ProductDetails> productCache = new ConcurrentHashMap<>();

    /** Single-flight slot: set only during an in-progress pay attempt. */
    private final AtomicReference<ResultCallback> pendingPayCb = new AtomicReference<>();

    /** Listener handed to the BillingClient builder. */
    final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        // Taking and clearing the slot in one step gives each pay attempt exactly one reply and
        // frees the slot for the next launchPay. Updates that arrive while no attempt is pending
        // are dropped.
        ResultCallback cb = pendingPayCb.getAndSet(null);
        if (cb == null) {
            return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null && !purchases.isEmpty()) {
            JSONObject response = ResponseCodes.success();
            response.put("data", PurchaseSerializer.toJsonArray(purchases));
            cb.onResult(response);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            cb.onResult(ResponseCodes.failure(BillingClient.BillingResponseCode.USER_CANCELED,
                    "User canceled"));
        } else {
            cb.onResult(ResponseCodes.failure(billingResult, "purchase failed"));
        }
    };

    /**
     * These package-level accessors expose internal state to other classes in this package without
     * adding to the public API.
     */
    BillingClient getBillingClient() {
        return billingClient;
    }

    Map<String, ProductDetails> getProductCache() {
        return productCache;
    }

    AtomicReference<ResultCallback> getPendingPayCb() {
        return pendingPayCb;
    }

    public BillingClientHolder(Context appContext, Factory factory) {
        // The two-argument form uses the default flow launcher.
        this(appContext, factory, null);
    }

    public BillingClientHolder(Context appContext, Factory factory,
                               FlowLauncher flowLauncher) {
        this.appContext = appContext;
        // A null factory or launcher falls back to the defaults, which call straight into the
        // billing library.
        this.factory = factory != null ? factory : defaultFactory();
        this.flowLauncher = flowLauncher != null ? flowLauncher : defaultFlowLauncher();
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    // ------------------------------------------------------------------ init

    /** Constructs the {@link BillingClient}, calls {@code startConnection}, publishes readiness. */
    public void init(JSONObject info, ResultCallback cb) {
        // Short-circuits only when the flag and the live client agree. After a disconnect the flag
        // is false, so the call falls through and builds a new client.
        if (isInitialized && billingClient != null && billingClient.isReady()) {
            cb.onResult(ResponseCodes.success());
            return;
        }

        // The flag is read but not applied; the default factory always enables auto reconnection.
        boolean autoReconnect = info == null || info.getBooleanValue("enableAutoServiceReconnection");

        try {
            // The shared listener field goes to every client this holder builds, so purchase
            // results always reach the same pay slot.
            billingClient = factory.newBillingClient(appContext, purchasesUpdatedListener);
        } catch (Throwable t) {
            cb.onResult(ResponseCodes.failure(BillingClient.BillingResponseCode.ERROR,
                    "BillingClient build failed: " + t.getMessage()));
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The flag is set only on an OK setup, and cb reports the outcome of the
                // connection, not of construction.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isInitialized = true;
                    cb.onResult(ResponseCodes.success());
                } else {
                    cb.onResult(ResponseCodes.failure(billingResult, "Setup failed"));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag changes here and no callback fires; the next init reconnects by
                // building a new client.
                isInitialized = false;
            }
        });
    }

    // ---------------------------------------------------- queryProducts (doQuerySku)

    /**
     * Queries product details for each productId in {@code inappIds} (type INAPP) and
     * {@code subsIds} (type SUBS). Synchronously fails with code -1 when the client is not
     * ready, or with code 5 when both id arrays are empty.
     */
    public void queryProducts(JSONArray inappIds, JSONArray subsIds,
                              ResultCallback cb) {
        if (!ensureReady(cb)) {
            return;
        }
        boolean hasInapp = inappIds != null && !inappIds.isEmpty();
        boolean hasSubs = subsIds != null && !subsIds.isEmpty();
        if (!hasInapp && !hasSubs) {
            cb.onResult(ResponseCodes.failure(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "queryProducts: no productIds supplied"));
            return;
        }

        // Single JSON array that the uni-app JS side consumes directly.
        JSONArray combined = new JSONArray();
        // Counts the async queries started: 1 when only one id array has entries, 2 when both do.
        AtomicInteger remaining = new AtomicInteger((hasInapp ? 1 : 0) + (hasSubs ? 1 : 0));
        AtomicReference<BillingResult> firstErr = new AtomicReference<>();

        // Reports once the last pending query has finished.
        Runnable done = () -> {
            // Each finished query decrements the count, and only the one that brings it to zero
            // replies. With both arrays, if INAPP finishes first it leaves 1 and returns silently;
            // SUBS then reaches 0 and replies.
            if (remaining.decrementAndGet() != 0) {
                return;
            }
            // A failure in either type fails the whole call, even if the other type succeeded;
            // details from the successful type stay in the cache.
            BillingResult err = firstErr.get();
            if (err != null) {
                cb.onResult(ResponseCodes.failure(err, "queryProductDetailsAsync failed"));
                return;
            }
            JSONObject res = ResponseCodes.success();
            res.put("list", combined);
            cb.onResult(res);
        };

        if (hasInapp) {
            queryProductsType(BillingClient.ProductType.INAPP, inappIds, combined, firstErr, done);
        }
        if (hasSubs) {
            queryProductsType(BillingClient.ProductType.SUBS, subsIds, combined, firstErr, done);
        }
    }

    private void queryProductsType(String type, JSONArray ids, JSONArray out,
                                   AtomicReference<BillingResult> firstErr, Runnable done) {
        // One Product entry per id, all of the same type, so a single request covers the whole
        // array.
        List<QueryProductDetailsParams.Product> list = new ArrayList<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(ids.getString(i))
                    .setProductType(type)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(list)
                .build();
        billingClient.queryProductDetailsAsync(params, (br, result) -> {
            if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // Only the first non-OK result is kept; a later failure does not overwrite it.
                firstErr.compareAndSet(null, br);
            } else if (result != null && result.getProductDetailsList() != null) {
                for (ProductDetails pd : result.getProductDetailsList()) {
                    // Caching by productId lets launchPay find these details later; querying a
                    // product again replaces its earlier entry.
                    productCache.put(pd.getProductId(), pd);
                    out.add(ProductSerializer.toJson(pd));
                }
            }
            // Runs on both success and failure so the counter always reaches zero.
            done.run();
        });
    }

    // -------------------------------------------------------------- launchPay (doPay)

    public void launchPay(Activity act, String productId,
                          String offerToken, String obfuscatedAccountId,
                          ResultCallback cb) {
        // Checks run in order: activity, readiness, then cached details. Each failure replies
        // synchronously before the pay slot is touched.
        if (act == null) {
            cb.onResult(ResponseCodes.failure(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "launchPay: activity is null"));
            return;
        }
        if (!ensureReady(cb)) {
            return;
        }
        // ConcurrentHashMap rejects null keys, so a null productId skips the lookup and gives code 4.
        ProductDetails details = productId != null ? productCache.get(productId) : null;
        if (details == null) {
            cb.onResult(ResponseCodes.failure(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                    "launchPay: productId not in cache; call doQuerySku first"));
            return;
        }
        String effectiveToken = offerToken;
        // For a subscription with no explicit token, the first listed offer's token is used. A
        // one-time product keeps the given token, which may be null or empty.
        if ((effectiveToken == null || effectiveToken.isEmpty())
                && BillingClient.ProductType.SUBS.equals(details.getProductType())
                && details.getSubscriptionOfferDetails() != null
                && !details.getSubscriptionOfferDetails().isEmpty()) {
            effectiveToken = details.getSubscriptionOfferDetails().get(0).getOfferToken();
        }
        // Claiming the slot only after all validation means a rejected request never blocks later
        // ones. Losing the race replies code 5 and leaves the other attempt's callback in place.
        if (!pendingPayCb.compareAndSet(null, cb)) {
            cb.onResult(ResponseCodes.failure(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "launchPay: a purchase is already in progress"));
            return;
        }
        // A non-OK result means the flow did not start; otherwise the terminal callback is
        // delivered by `purchasesUpdatedListener`.
        BillingResult launchResult;
        try {
            launchResult = flowLauncher.launch(billingClient, act, details, effectiveToken,
                    obfuscatedAccountId);
        } catch (Throwable t) {
            // Frees the slot when the launcher throws. stale is null only if the listener has
            // already taken the callback, and then that reply stands.
            ResultCallback stale = pendingPayCb.getAndSet(null);
            if (stale != null) {
                stale.onResult(ResponseCodes.failure(BillingClient.BillingResponseCode.ERROR,
                        "launchBillingFlow threw: " + t.getMessage()));
            }
            return;
        }
        // A null launch result is treated like OK: the slot stays claimed and the listener
        // delivers the reply.
        if (launchResult != null
                && launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            ResultCallback stale = pendingPayCb.getAndSet(null);
            if (stale != null) {
                stale.onResult(ResponseCodes.failure(launchResult, "launchBillingFlow failed"));
            }
        }
    }

    // ---------------------------------------------------------------- consume

    public void consume(String purchaseToken, ResultCallback cb) {
        // The token is checked before readiness, so a missing token yields code 5 even while
        // disconnected.
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            cb.onResult(ResponseCodes.failure(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "consume: purchaseToken required"));
            return;
        }
        if (!ensureReady(cb)) {
            return;
        }
        // consumeAsync passes the token back as well, but the reply carries only the response
        // code.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(params, (br, token) -> {
            if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                cb.onResult(ResponseCodes.success());
            } else {
                cb.onResult(ResponseCodes.failure(br, "consume failed"));
            }
        });
    }

    // --------------------------------------------------------------- acknowledge

    public void acknowledge(String purchaseToken, String originalJson,
                            ResultCallback cb) {
        String tokenToUse = purchaseToken;
        // An explicit token wins; originalJson is parsed only when the token is null or empty.
        if ((tokenToUse == null || tokenToUse.isEmpty()) && originalJson != null && !originalJson.isEmpty()) {
            // Reset so that only a token read from the JSON can pass the check below. For example,
            // token "" with originalJson {"purchaseToken":"abc"} acknowledges "abc".
            tokenToUse = null;
            try {
                JSONObject info = JSONObject.parseObject(originalJson);
                if (info != null) {
                    tokenToUse = info.getString("purchaseToken");
                }
            } catch (Throwable ignore) {
                // fall through; the empty-check below will produce a well-formed failure
            }
        }
        // Same order as consume: the token is checked first, then readiness.
        if (tokenToUse == null || tokenToUse.isEmpty()) {
            cb.onResult(ResponseCodes.failure(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "acknowledge: cannot derive purchaseToken"));
            return;
        }
        if (!ensureReady(cb)) {
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(tokenToUse)
                .build();
        billingClient.acknowledgePurchase(params, br -> {
            if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                cb.onResult(ResponseCodes.success());
            } else {
                cb.onResult(ResponseCodes.failure(br, "acknowledge failed"));
            }
        });
    }

    // ------------------------------------------------------------ queryPurchases

    public void queryPurchases(String productType, ResultCallback cb) {
        if (!ensureReady(cb)) {
            return;
        }
        // Case-insensitive match against the library's "subs" type; any other value, including
        // null, queries INAPP. For example, "SUBS" gives subs and "foo" gives inapp.
        String type = BillingClient.ProductType.SUBS.equalsIgnoreCase(productType)
                ? BillingClient.ProductType.SUBS
                : BillingClient.ProductType.INAPP;
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(type).build();
        billingClient.queryPurchasesAsync(params, (br, purchases) -> {
            if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                cb.onResult(ResponseCodes.failure(br, "queryPurchases failed"));
                return;
            }
            JSONObject res = ResponseCodes.success();
            // The list goes under purchasesList here but under data in the pay reply, though both
            // hold PurchaseSerializer arrays.
            res.put("purchasesList", PurchaseSerializer.toJsonArray(purchases));
            cb.onResult(res);
        });
    }

    // ------------------------------------------------------------------ helpers

    private boolean ensureReady(ResultCallback cb) {
        // Readiness comes from the client itself, not from the isInitialized flag.
        if (billingClient == null || !billingClient.isReady()) {
            cb.onResult(ResponseCodes.failure(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                    "BillingClient not ready; call doInit first"));
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------- factories

    private static Factory defaultFactory() {
        // Enables pending purchases for one-time products and the library's automatic service
        // reconnection.
        return (ctx, listener) -> BillingClient.newBuilder(ctx)
                .setListener(listener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
    }

    private static FlowLauncher defaultFlowLauncher() {
        // Builds a one-product flow and sets the offer token and account id only when they are
        // non-empty.
        return (client, act, details, offerToken, obfuscatedAccountId) -> {
            BillingFlowParams.ProductDetailsParams.Builder pb =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details);
            if (offerToken != null && !offerToken.isEmpty()) {
                pb.setOfferToken(offerToken);
            }
            BillingFlowParams.Builder fb = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(pb.build()));
            if (obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty()) {
                fb.setObfuscatedAccountId(obfuscatedAccountId);
            }
            return client.launchBillingFlow(act, fb.build());
        };
    }
}
