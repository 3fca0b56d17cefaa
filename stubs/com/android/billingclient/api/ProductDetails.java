// Stand-in for Google Play Billing's ProductDetails (the billing library and the Play Store behind it are a
// billing service, not rebuilt here): only the members this app calls. See BillingClient.
package com.android.billingclient.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Read from one catalogue entry, in the JSON shape that the app's ProductSerializer writes. */
public final class ProductDetails {
    private final JSONObject json;
    private final OneTimePurchaseOfferDetails oneTime;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(JSONObject json) {
        this.json = json;
        JSONObject o = json.getJSONObject("oneTimePurchaseOfferDetails");
        this.oneTime = o == null ? null : new OneTimePurchaseOfferDetails(o);
        JSONArray subs = json.getJSONArray("subscriptionOfferDetails");
        this.offers = subs == null ? null : new ArrayList<>();
        for (int i = 0; subs != null && i < subs.size(); i++) {
            offers.add(new SubscriptionOfferDetails(subs.getJSONObject(i)));
        }
    }

    public String getProductId() {
        return json.getString("productId");
    }

    public String getProductType() {
        return json.getString("productType");
    }

    public String getName() {
        return json.getString("name");
    }

    public String getTitle() {
        return json.getString("title");
    }

    public String getDescription() {
        return json.getString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTime;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    /** The price fields that a one-time offer and a pricing phase share. */
    abstract static class Price {
        final JSONObject json;

        Price(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.getString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.getLongValue("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.getString("priceCurrencyCode");
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(JSONObject json) {
            super(json);
        }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getBasePlanId() {
            return json.getString("basePlanId");
        }

        public String getOfferId() {
            return json.getString("offerId");
        }

        public String getOfferToken() {
            return json.getString("offerToken");
        }

        /**
         * Builds new PricingPhase objects on every call, where the real class parses them once
         * when the offer is read.
         */
        public PricingPhases getPricingPhases() {
            List<PricingPhase> list = new ArrayList<>();
            JSONArray phases = json.getJSONArray("pricingPhases");
            for (int i = 0; phases != null && i < phases.size(); i++) {
                list.add(new PricingPhase(phases.getJSONObject(i)));
            }
            return new PricingPhases(list);
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase extends Price {
        PricingPhase(JSONObject json) {
            super(json);
        }

        public String getBillingPeriod() {
            return json.getString("billingPeriod");
        }

        public int getBillingCycleCount() {
            return json.getIntValue("billingCycleCount");
        }

        public int getRecurrenceMode() {
            return json.getIntValue("recurrenceMode");
        }
    }
}
