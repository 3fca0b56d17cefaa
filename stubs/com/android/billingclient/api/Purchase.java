// Stand-in for Google Play Billing's Purchase (the billing library and the Play Store behind it are a
// billing service, not rebuilt here): only the members this app calls. See BillingClient.
package com.android.billingclient.api;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;

/** Every getter reads the purchase's original JSON, as the real class does. */
public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = JSONObject.parseObject(originalJson);
    }

    public List<String> getProducts() {
        // Reads only productId; the real class also reads a productIds array.
        return Collections.singletonList(json.getString("productId"));
    }

    public String getPurchaseToken() {
        return json.getString("purchaseToken");
    }

    public String getOrderId() {
        return json.getString("orderId");
    }

    public String getPackageName() {
        return json.getString("packageName");
    }

    public long getPurchaseTime() {
        return json.getLongValue("purchaseTime");
    }

    public int getPurchaseState() {
        // Returns the stored purchaseState number as is; the real class translates the raw field
        // into its PurchaseState constants.
        return json.getIntValue("purchaseState");
    }

    public boolean isAcknowledged() {
        return json.getBooleanValue("acknowledged");
    }

    public int getQuantity() {
        return json.getIntValue("quantity");
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
