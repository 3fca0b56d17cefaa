/*
 * Turns Play product details into the JSON objects that queryProducts returns to the JS side.
 * Basic fields are always written, one-time price details are added for one-time products, and an
 * array of subscription offers with their pricing phases is added when offers exist.
 */
package com.dorretec.billing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * Serializes a {@link ProductDetails} into this JSON shape:
 * <pre>
 * {
 *   "productId", "productType", "name", "title", "description",
 *   "oneTimePurchaseOfferDetails": { formattedPrice, priceAmountMicros, priceCurrencyCode },
 *   "subscriptionOfferDetails": [ { basePlanId, offerId, offerToken, pricingPhases: [...] } ]
 * }
 * </pre>
 * The two offer-details keys are only present when Google populated them.
 */
final class ProductSerializer {
    private ProductSerializer() {
    }

    static JSONObject toJson(ProductDetails pd) {
        JSONObject out = new JSONObject();
        // The basic fields are copied without checks.
        out.put("productId", pd.getProductId());
        out.put("productType", pd.getProductType());
        out.put("name", pd.getName());
        out.put("title", pd.getTitle());
        out.put("description", pd.getDescription());

        // INAPP shape
        ProductDetails.OneTimePurchaseOfferDetails otpod = pd.getOneTimePurchaseOfferDetails();
        if (otpod != null) {
            JSONObject inapp = new JSONObject();
            inapp.put("formattedPrice", otpod.getFormattedPrice());
            // Micros are the price times 1,000,000, so 1990000 with code USD means 1.99 US
            // dollars; formattedPrice is the display string.
            inapp.put("priceAmountMicros", otpod.getPriceAmountMicros());
            inapp.put("priceCurrencyCode", otpod.getPriceCurrencyCode());
            out.put("oneTimePurchaseOfferDetails", inapp);
        }

        // SUBS shape
        List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
        // An empty offer list is left out just like null, so the key appears only when there is at
        // least one offer.
        if (offers != null && !offers.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (ProductDetails.SubscriptionOfferDetails sod : offers) {
                arr.add(serializeSubOffer(sod));
            }
            out.put("subscriptionOfferDetails", arr);
        }

        return out;
    }

    private static JSONObject serializeSubOffer(ProductDetails.SubscriptionOfferDetails sod) {
        JSONObject off = new JSONObject();
        off.put("basePlanId", sod.getBasePlanId());
        off.put("offerId", sod.getOfferId());
        off.put("offerToken", sod.getOfferToken());

        // Unlike the product-level keys, pricingPhases is always present, as an empty array when
        // the offer has no phases.
        JSONArray phases = new JSONArray();
        ProductDetails.PricingPhases pp = sod.getPricingPhases();
        if (pp != null && pp.getPricingPhaseList() != null) {
            for (ProductDetails.PricingPhase phase : pp.getPricingPhaseList()) {
                JSONObject p = new JSONObject();
                p.put("formattedPrice", phase.getFormattedPrice());
                p.put("priceAmountMicros", phase.getPriceAmountMicros());
                p.put("priceCurrencyCode", phase.getPriceCurrencyCode());
                // billingPeriod is an ISO 8601 duration such as P1M; billingCycleCount and
                // recurrenceMode are copied unchanged as the library's numbers.
                p.put("billingPeriod", phase.getBillingPeriod());
                p.put("billingCycleCount", phase.getBillingCycleCount());
                p.put("recurrenceMode", phase.getRecurrenceMode());
                phases.add(p);
            }
        }
        off.put("pricingPhases", phases);
        return off;
    }
}
