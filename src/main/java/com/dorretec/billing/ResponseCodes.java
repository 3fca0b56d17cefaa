/*
 * Builds the JSON payloads that billing calls send back through the JS bridge callback. A success
 * payload has a top-level code of 200, an errorCode equal to BillingClient's OK, and a data key
 * only when data is given. A failure payload has a code of 400, the billing response code, and a
 * message. The BillingResult overload chooses that message and passes it on to the int overload.
 */
package com.dorretec.billing;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

/**
 * JS 桥接回调载荷封装。
 *
 * 成功：{ code: 200, errorCode: 0 }                  // 无数据
 *      { code: 200, errorCode: 0, data: {...} }     // 有数据
 * 失败：{ code: 400, errorCode: <BillingClient 码>, msg: <描述> }
 */
final class ResponseCodes {

    /**
     * These top-level values are separate from errorCode, so callers can check success without
     * knowing the billing codes.
     */
    static final int OK = 200;
    static final int FAIL = 400;

    private ResponseCodes() {
    }

    static JSONObject success() {
        // Passing null means the payload gets no data key at all.
        return success(null);
    }

    static JSONObject success(Object data) {
        JSONObject result = new JSONObject();
        result.put("code", OK);
        result.put("errorCode", BillingClient.BillingResponseCode.OK);
        // A null data value leaves the key out rather than writing a JSON null, but empty objects
        // are still added.
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }

    static JSONObject failure(BillingResult billingResult, String fallback) {
        // A null result counts as a generic ERROR, so failure(null, null) gives errorCode ERROR
        // and the message "Error".
        int errorCode = billingResult != null
                ? billingResult.getResponseCode()
                : BillingClient.BillingResponseCode.ERROR;
        String msg = billingResult != null ? billingResult.getDebugMessage() : null;
        // An empty debug message counts as missing: ITEM_ALREADY_OWNED with "" and a null fallback
        // gives "Item already owned".
        if (msg == null || msg.isEmpty()) {
            msg = fallback != null ? fallback : describe(errorCode);
        }
        return failure(errorCode, msg);
    }

    static JSONObject failure(int errorCode, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", FAIL);
        result.put("errorCode", errorCode);
        // A null msg passed in directly also falls back to the code's label.
        result.put("msg", msg != null ? msg : describe(errorCode));
        return result;
    }

    static String describe(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "User canceled";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "Service unavailable";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "Billing unavailable";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "Item unavailable";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "Developer error";
            case BillingClient.BillingResponseCode.ERROR: return "Error";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "Item already owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "Item not owned";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "Service disconnected";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "Feature not supported";
            case BillingClient.BillingResponseCode.NETWORK_ERROR: return "Network error";
            // Any code not listed above, such as 99, gives "Unknown error 99".
            default: return "Unknown error " + responseCode;
        }
    }
}
