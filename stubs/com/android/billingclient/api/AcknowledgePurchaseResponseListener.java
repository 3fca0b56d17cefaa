// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (the billing library and the Play Store behind it are a
// billing service, not rebuilt here): only the members this app calls. See BillingClient.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
