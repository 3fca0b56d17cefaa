/*
 * Drives the LT-GoogleBilling module through a fresh UniHost per test, against the BillingClient
 * under stubs. That client reads products from its catalogue file and ends every purchase flow as
 * canceled unless told to pay. Most tests start with doInit and doQuerySku, because doPay answers
 * 4 for a product that was never queried. Purchases go through buy, which arms the next flow to
 * pay, and every call must answer exactly once.
 */
package com.dorretec.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.dorretec.ai.UniHost;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingModuleTest {
    private static final String BILLING = "LT-GoogleBilling";
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        host = new UniHost();
    }

    /**
     * Fails the test unless the module answered exactly once, then returns that one payload.
     */
    private JSONObject call(String method, Object args) throws Exception {
        List<Object> answers = host.call(BILLING, method, args);
        assertEquals(1, answers.size());
        return (JSONObject) answers.get(0);
    }

    private JSONObject initAndQuery() throws Exception {
        call("doInit", new JSONObject());
        // Asks for an inapp id the catalogue lacks ('nope') and one subscription; only known
        // products come back, so two entries here.
        return call("doQuerySku", JSONObject.parseObject("{inapp:['vip_lifetime','nope'],subs:['vip_monthly']}"));
    }

    private JSONObject buy(String productId) throws Exception {
        // The flag is static and cleared by the next launched flow, so it is set right before the
        // doPay it is meant for; set and never used, it would carry into a later test.
        BillingClient.payNextFlowForTest();
        // The flow's outcome is posted to the main looper, and UniHost.call idles it, so the
        // module's answer is in when call returns.
        JSONObject res = call("doPay", JSONObject.parseObject("{productId:'" + productId + "'}"));
        assertEquals(res.toJSONString(), 200, res.getIntValue("code"));
        return res.getJSONArray("data").getJSONObject(0);
    }

    private JSONArray purchases(String type) throws Exception {
        // doQueryPurchases takes the product type as a bare string, not an object.
        return call("doQueryPurchases", type).getJSONArray("purchasesList");
    }

    private JSONObject token(String token) {
        JSONObject args = new JSONObject();
        args.put("purchaseToken", token);
        return args;
    }

    @Test
    public void initConnects() throws Exception {
        JSONObject res = call("doInit", new JSONObject());
        assertEquals(200, res.getIntValue("code"));
        assertEquals(0, res.getIntValue("errorCode"));
    }

    @Test
    public void querySkuListsKnownProductsOfBothTypes() throws Exception {
        JSONArray list = initAndQuery().getJSONArray("list");
        assertEquals(2, list.size());
        assertEquals("vip_lifetime", list.getJSONObject(0).getString("productId"));
        // Prices are in micros: 19990000 is 19.99 in the product's currency.
        assertEquals(19990000L, list.getJSONObject(0).getJSONObject("oneTimePurchaseOfferDetails")
                .getLongValue("priceAmountMicros"));
        // Offers keep the catalogue's order; here the trial offer is the second.
        assertEquals("vip_monthly-trial", list.getJSONObject(1).getJSONArray("subscriptionOfferDetails")
                .getJSONObject(1).getString("offerToken"));
    }

    @Test
    public void payAnswersUnpaidUnlessTheTestPays() throws Exception {
        initAndQuery();
        // With no payment armed the flow ends as if the user backed out, which the module answers
        // with code 400 and the client's USER_CANCELED as errorCode.
        JSONObject unpaid = call("doPay", JSONObject.parseObject("{productId:'vip_lifetime'}"));
        assertEquals(400, unpaid.getIntValue("code"));
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, unpaid.getIntValue("errorCode"));

        JSONObject purchase = buy("vip_lifetime");
        assertEquals("vip_lifetime", purchase.getString("productId"));
        // 1 is the purchased state the client writes, and new purchases start unacknowledged.
        assertEquals(1, purchase.getIntValue("purchaseState"));
        assertFalse(purchase.getBooleanValue("acknowledged"));
        assertEquals(purchase.getString("purchaseToken"),
                JSONObject.parseObject(purchase.getString("originalJson")).getString("purchaseToken"));
    }

    @Test
    public void consumeRemovesThePurchase() throws Exception {
        initAndQuery();
        String purchaseToken = buy("vip_lifetime").getString("purchaseToken");
        // Consuming drops the token from what the client owns, so consuming it again answers
        // ITEM_NOT_OWNED.
        assertEquals(200, call("doConsume", token(purchaseToken)).getIntValue("code"));
        assertTrue(purchases("inapp").isEmpty());
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
                call("doConsume", token(purchaseToken)).getIntValue("errorCode"));
    }

    @Test
    public void queryPurchasesListsOwnedOfTheAskedType() throws Exception {
        initAndQuery();
        String purchaseToken = buy("vip_lifetime").getString("purchaseToken");
        JSONArray inapp = purchases("inapp");
        assertEquals(1, inapp.size());
        // The module lists each purchase's token under token, not purchaseToken.
        assertEquals(purchaseToken, inapp.getJSONObject(0).getString("token"));
        // Purchases are filtered by type, so the inapp one is absent from subs.
        assertTrue(purchases("subs").isEmpty());
    }

    @Test
    public void acknowledgeByTokenAndByOriginalJson() throws Exception {
        initAndQuery();
        String purchaseToken = buy("vip_lifetime").getString("purchaseToken");
        assertEquals(200, call("doAcknowledgePurchase", token(purchaseToken)).getIntValue("code"));
        assertTrue(purchases("inapp").getJSONObject(0).getBooleanValue("acknowledged"));

        // Paid without an offer token, the subscription takes its first offer's.
        JSONObject sub = buy("vip_monthly");
        // Only originalJson is given, so the module must read the token out of the purchase JSON,
        // which carries purchaseToken.
        JSONObject byJson = new JSONObject();
        byJson.put("originalJson", sub.getString("originalJson"));
        assertEquals(200, call("doAcknowledgePurchase", byJson).getIntValue("code"));
        assertTrue(purchases("subs").getJSONObject(0).getBooleanValue("acknowledged"));
    }

    @Test
    public void callsBeforeInitOrWithoutIdsFail() throws Exception {
        // Before doInit the client is not ready, and both calls answer -1.
        assertEquals(-1, call("doQuerySku", JSONObject.parseObject("{inapp:['vip_lifetime']}")).getIntValue("errorCode"));
        assertEquals(-1, call("doQueryPurchases", "inapp").getIntValue("errorCode"));
        // doInit accepts null args.
        call("doInit", null);
        // Once ready, calls missing the ids they need answer 5, the value of DEVELOPER_ERROR; this
        // includes an acknowledge with neither purchaseToken nor originalJson.
        assertEquals(5, call("doQuerySku", new JSONObject()).getIntValue("errorCode"));
        assertEquals(5, call("doConsume", new JSONObject()).getIntValue("errorCode"));
        assertEquals(5, call("doAcknowledgePurchase", JSONObject.parseObject("{original:'not json'}")).getIntValue("errorCode"));
    }

    @Test
    public void payRejectsWhatItCannotBuy() throws Exception {
        initAndQuery();
        // 4, the value of ITEM_UNAVAILABLE, answers both an id that was never queried and a
        // missing productId.
        assertEquals(4, call("doPay", JSONObject.parseObject("{productId:'not_queried'}")).getIntValue("errorCode"));
        assertEquals(4, call("doPay", new JSONObject()).getIntValue("errorCode"));

        // With the Application in place of an Activity, no Activity is there to launch the flow
        // from, and doPay answers 5.
        host.module(BILLING).mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        assertEquals(5, call("doPay", JSONObject.parseObject("{productId:'vip_lifetime'}")).getIntValue("errorCode"));
    }

    @Test
    public void secondPayWhileOneIsInFlightFails() throws Exception {
        initAndQuery();
        GoogleBillingModule module = (GoogleBillingModule) host.module(BILLING);
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        JSONObject args = JSONObject.parseObject("{productId:'vip_lifetime'}");
        // Called directly rather than through UniHost, so the looper is not idled and the first
        // flow's outcome stays queued.
        module.doPay(args, first::add);
        module.doPay(args, second::add);
        // The second doPay is refused at once with 5 while the first is still in flight.
        assertEquals(5, ((JSONObject) second.get(0)).getIntValue("errorCode"));
        assertTrue(first.isEmpty());
        // Idling runs the posted outcome; nothing armed payment, so the first call gets
        // USER_CANCELED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, ((JSONObject) first.get(0)).getIntValue("errorCode"));
    }
}
