package com.dorretec.billing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Serializes a {@link Purchase} into a flat JSON object for the uni-app JS side.
 *
 * <p>Every field is rendered with its primitive JSON type (string / number / boolean) instead of
 * letting FastJSON serialize the {@link Purchase} object directly.
 */
final class PurchaseSerializer {
    private PurchaseSerializer() {
    }

    /**
     * The keys here form the purchase shape read by the JS side, and their names must stay stable.
     */
    static JSONObject toJson(Purchase p) {
        JSONObject out = new JSONObject();
        List<String> products = p.getProducts();
        JSONArray arr = new JSONArray();
        if (products != null) {
            // A null product list gives an empty productIds array and a null productId.
            arr.addAll(products);
        }
        out.put("productIds", arr);
        // `productId` mirrors productIds[0] so consumers do not have to unpack the array for
        // single-product purchase flows.
        String primaryProductId = (products != null && !products.isEmpty()) ? products.get(0) : null;
        out.put("productId", primaryProductId);
        String token = p.getPurchaseToken();
        // `token` and `purchaseToken` carry the same value.
        out.put("token", token);
        out.put("purchaseToken", token);
        out.put("orderId", p.getOrderId());
        out.put("packageName", p.getPackageName());
        out.put("purchaseTime", p.getPurchaseTime());
        // purchaseState is the numeric Play constant, not a name.
        out.put("purchaseState", p.getPurchaseState());
        out.put("acknowledged", p.isAcknowledged());
        out.put("quantity", p.getQuantity());
        out.put("signature", p.getSignature());
        String raw = p.getOriginalJson();
        // Both keys carry the raw purchase JSON.
        out.put("originalJson", raw);
        out.put("original", raw);
        return out;
    }

    static JSONArray toJsonArray(List<Purchase> list) {
        JSONArray arr = new JSONArray();
        // A null input gives an empty array, never null.
        if (list == null) return arr;
        for (Purchase p : list) {
            arr.add(toJson(p));
        }
        return arr;
    }
}
