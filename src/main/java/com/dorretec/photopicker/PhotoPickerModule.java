/*
 * Reads count and mediaType from the JS options, filling in defaults, then hands them and the
 * callback to PhotoPickerActivity.launch. The activity later reports the picked files through that
 * same callback. Errors raised while starting the activity are reported right away as
 * {status:"error", message}.
 */
package com.dorretec.photopicker;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * PhotoPickerModule — uniapp nativeModule 入口。
 *
 * 通过 PhotoPickerActivity 启动系统 Photo Picker。
 *
 * 为什么要单独起一个 Activity？
 *  - ActivityResultLauncher 必须在 LifecycleOwner 生命周期内注册
 *  - 因此独立托管，选完就 finish()
 */
public class PhotoPickerModule extends UniModule {

    private static final String TAG = "LT-PhotoPicker";

    /**
     * options: {
     *   count: number,      // 默认 1
     *   mediaType: string   // "image" | "video" | "mix"，默认 "image"
     * }
     */
    @UniJSMethod(uiThread = true)
    public void pickImages(JSONObject options, UniJSCallback callback) {
        try {
            // If mUniSDKInstance is null this throws, and the catch below turns it into an error
            // callback.
            Context context = mUniSDKInstance.getContext();
            int count = 1;
            String mediaType = "image";
            if (options != null) {
                if (options.containsKey("count")) {
                    // The value is clamped to at least 1, so 0 or -3 become 1, and any count above
                    // 1 makes the activity use multi-select.
                    count = Math.max(1, options.getIntValue("count"));
                }
                if (options.containsKey("mediaType")) {
                    // An explicit null or an unrecognised value ends up as image-only picking
                    // inside the activity.
                    mediaType = options.getString("mediaType");
                }
            }
            PhotoPickerActivity.launch(context, count, mediaType, callback);
        } catch (Throwable t) {
            Log.e(TAG, "pickImages error: " + t.getMessage(), t);
            if (callback != null) {
                JSONObject err = new JSONObject();
                err.put("status", "error");
                err.put("message", t.getMessage());
                callback.invoke(err);
            }
        }
    }
}
