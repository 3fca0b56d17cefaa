/*
 * Forwards four JS calls to Firebase Analytics: event logging, user id, user property and the
 * collection switch. Each call fetches the instance through getAnalytics, which creates and caches
 * it from the host Activity only once a FirebaseApp exists. Callbacks are optional and get
 * {code:"success"} on success. If Firebase is unavailable they get {code:"error",
 * message:"Firebase not initialized"}. A thrown exception produces the same error shape carrying
 * the exception's message.
 */
package com.dorretec.firebase.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * FirebaseAnalyticsModule — UniApp ↔ Firebase Analytics 桥接。
 *
 * 使用要求：
 *  - 宿主工程需提供 google-services.json，使 Firebase 在启动时完成初始化；
 *    未初始化时各方法回调 error 而不是 crash。
 */
public class FirebaseAnalyticsModule extends UniModule {

    private static final String TAG = "LT-FirebaseAnalytics";
    /**
     * This stays null until a call to getAnalytics succeeds, so every later call tries the setup
     * again until it works.
     */
    private FirebaseAnalytics mAnalytics;

    private FirebaseAnalytics getAnalytics() {
        // A context that is not an Activity skips setup and returns the cached value, which is
        // null if setup never succeeded.
        if (mAnalytics == null && mUniSDKInstance != null
                && mUniSDKInstance.getContext() instanceof Activity) {
            try {
                Activity activity = (Activity) mUniSDKInstance.getContext();
                // 守卫：宿主里若 Firebase 未初始化（未放 google-services.json），
                // 直接返回 null，让 analytics 调用优雅失败而不是 crash。
                if (FirebaseApp.getApps(activity).isEmpty()) {
                    Log.e(TAG, "Firebase not initialized. Ensure google-services.json is present.");
                    return null;
                }
                mAnalytics = FirebaseAnalytics.getInstance(activity);
                Log.i(TAG, "Firebase Analytics initialized successfully");
            } catch (Exception e) {
                // The exception is logged and swallowed, leaving mAnalytics null so the caller
                // sees Firebase as unavailable.
                Log.e(TAG, "Failed to initialize Firebase Analytics: " + e.getMessage());
            }
        }
        return mAnalytics;
    }

    /**
     * With uiThread = false the bridge runs this off the UI thread.
     */
    @UniJSMethod(uiThread = false)
    public void logEvent(JSONObject options, UniJSCallback callback) {
        try {
            // A null options throws here and is reported through the catch. If the exception has
            // no message, the error payload has no message key.
            String eventName = options.getString("name");
            JSONObject params = options.getJSONObject("params");

            Bundle bundle = new Bundle();
            // params is optional, and without it the event is logged with an empty Bundle.
            if (params != null) {
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    // Only strings, numbers and booleans are copied. Every Number becomes a
                    // double, so 3 is sent as 3.0, and nested objects, arrays and nulls are
                    // dropped without notice.
                    if (value instanceof String) {
                        bundle.putString(key, (String) value);
                    } else if (value instanceof Number) {
                        bundle.putDouble(key, ((Number) value).doubleValue());
                    } else if (value instanceof Boolean) {
                        bundle.putBoolean(key, (Boolean) value);
                    }
                }
            }

            FirebaseAnalytics analytics = getAnalytics();
            if (analytics != null) {
                analytics.logEvent(eventName, bundle);
                if (callback != null) callback.invoke(result("success", null));
            } else {
                Log.w(TAG, "logEvent skipped - Firebase not available");
                if (callback != null) {
                    callback.invoke(result("error", "Firebase not initialized"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "logEvent error: " + e.getMessage());
            if (callback != null) callback.invoke(result("error", e.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void setUserId(JSONObject options, UniJSCallback callback) {
        try {
            FirebaseAnalytics analytics = getAnalytics();
            if (analytics != null) {
                // A missing userId key passes null through to Firebase.
                analytics.setUserId(options.getString("userId"));
                if (callback != null) callback.invoke(result("success", null));
            } else if (callback != null) {
                callback.invoke(result("error", "Firebase not initialized"));
            }
        } catch (Exception e) {
            Log.e(TAG, "setUserId error: " + e.getMessage());
            if (callback != null) callback.invoke(result("error", e.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void setUserProperty(JSONObject options, UniJSCallback callback) {
        try {
            FirebaseAnalytics analytics = getAnalytics();
            if (analytics != null) {
                analytics.setUserProperty(
                        options.getString("name"),
                        options.getString("value"));
                if (callback != null) callback.invoke(result("success", null));
            } else if (callback != null) {
                callback.invoke(result("error", "Firebase not initialized"));
            }
        } catch (Exception e) {
            Log.e(TAG, "setUserProperty error: " + e.getMessage());
            if (callback != null) callback.invoke(result("error", e.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void setAnalyticsCollectionEnabled(JSONObject options, UniJSCallback callback) {
        try {
            FirebaseAnalytics analytics = getAnalytics();
            if (analytics != null) {
                // getBooleanValue returns false for a missing key, so calling this without
                // "enabled" turns collection off.
                analytics.setAnalyticsCollectionEnabled(options.getBooleanValue("enabled"));
                if (callback != null) callback.invoke(result("success", null));
            } else if (callback != null) {
                callback.invoke(result("error", "Firebase not initialized"));
            }
        } catch (Exception e) {
            Log.e(TAG, "setAnalyticsCollectionEnabled error: " + e.getMessage());
            if (callback != null) callback.invoke(result("error", e.getMessage()));
        }
    }

    /**
     * In this module "code" is a status string, not the numeric codes the billing payloads use,
     * and the message key is added only when it is non-null.
     */
    private JSONObject result(String status, String message) {
        JSONObject r = new JSONObject();
        r.put("code", status);
        if (message != null) r.put("message", message);
        return r;
    }
}
