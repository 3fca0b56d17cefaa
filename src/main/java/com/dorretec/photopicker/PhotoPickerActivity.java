package com.dorretec.photopicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 托管 PhotoPicker 的 Activity。
 *
 * 为什么要用 Activity？
 *  - ActivityResultLauncher 必须在 LifecycleOwner 的生命周期内注册
 *  - 独立 Activity 可以完全掌控生命周期，零侵入宿主
 *  - 选完后 finish()，不影响任何现有活动
 *
 * 关键设计 — 结果传递：
 *  - 用 static callback 传递结果，不依赖 Intent extras 回传
 *  - 因为 PhotoPicker 的 launcher 在 onCreate 阶段注册，而 JS 调用时还没启动 Activity
 */
public class PhotoPickerActivity extends ComponentActivity {

    private static final String TAG = "LT-PhotoPicker";

    /** Intent extras key */
    private static final String EXTRA_COUNT = "count";
    private static final String EXTRA_MEDIA_TYPE = "mediaType";

    /** static callback — 取出使用前即清空，保证只 fire 一次 */
    private static UniJSCallback sCallback;

    private ActivityResultLauncher<PickVisualMediaRequest> mLauncher;
    private boolean mIsMultiple;

    /** 外部启动入口 — 存 callback + 启动 Activity */
    public static void launch(Context context, int count, String mediaType,
                              UniJSCallback callback) {
        // Only one pending callback is kept. A second launch before delivery replaces the first,
        // and the first then receives nothing.
        sCallback = callback; // 暂存回调，launcher 结果回来后取出并清空
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        // Starting an Activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_COUNT, count);
        intent.putExtra(EXTRA_MEDIA_TYPE, mediaType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing extra defaults to 1, which selects single-pick mode.
            int count = getIntent().getIntExtra(EXTRA_COUNT, 1);
            String mediaType = getIntent().getStringExtra(EXTRA_MEDIA_TYPE);

            // The multiple-pick contract is only built for counts above 1. A count of 1 or less
            // uses the single-pick contract.
            mIsMultiple = count > 1;

            // 按 mediaType 选择媒体类型，默认仅图片
            ActivityResultContracts.PickVisualMedia.VisualMediaType type;
            // Matching ignores case. A null or any unrecognised mediaType falls back to images
            // only.
            if ("video".equalsIgnoreCase(mediaType)) {
                type = ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE;
            } else if ("mix".equalsIgnoreCase(mediaType)) {
                type = ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;
            } else {
                type = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
            }

            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                    .setMediaType(type)
                    .build();

            if (mIsMultiple) {
                // Registration happens in onCreate, before the Activity reaches STARTED.
                // Registering later throws, which is why launch runs immediately after. An Activity
                // recreated while the picker is open (a rotation) only registers again: the
                // pending result comes back to the new registration.
                mLauncher = registerForActivityResult(
                        new ActivityResultContracts.PickMultipleVisualMedia(count),
                        this::onMultiResult);
                if (savedInstanceState == null) mLauncher.launch(request);
            } else {
                mLauncher = registerForActivityResult(
                        new ActivityResultContracts.PickVisualMedia(),
                        this::onSingleResult);
                if (savedInstanceState == null) mLauncher.launch(request);
            }
        } catch (Throwable t) {
            // 宿主侧任何异常都不能让 picker Activity 把宿主整个 app crash 掉
            Log.e(TAG, "onCreate launch error: " + t.getMessage(), t);
            // The callback is cleared before invoking, so the onDestroy that follows finish() does
            // not send a second cancel.
            UniJSCallback cb = sCallback;
            sCallback = null;
            if (cb != null) {
                JSONObject err = new JSONObject();
                err.put("status", "error");
                err.put("message", "launcher init failed: " + t.getMessage());
                try {
                    cb.invoke(err);
                } catch (Throwable ignored) {}
            }
            finish();
        }
    }

    /** 单选结果 */
    private void onSingleResult(Uri uri) {
        List<Uri> uris = new ArrayList<>();
        // A null uri means nothing was picked. It becomes an empty list and is reported as cancel.
        if (uri != null) uris.add(uri);
        deliver(uris);
    }

    /** 多选结果 */
    private void onMultiResult(List<Uri> uris) {
        if (uris == null) uris = new ArrayList<>();
        deliver(uris);
    }

    /**
     * 统一把结果送回 JS 并关闭 Activity。
     *
     *  1. 无论 copyToCache 还是 callback.invoke 抛异常，finish() 都会执行（回到主线程）；
     *  2. sCallback 先取出并清空，不会被后续操作误用；
     *  3. 处理失败时改为回调 error。
     */
    private void deliver(List<Uri> uris) {
        UniJSCallback cb = sCallback;
        // Clearing first also means the onDestroy triggered by finish() sees null, so JS receives
        // exactly one result.
        sCallback = null; // 先清空，防止重入
        // The copies run off the main thread: a large video or many images would block the UI.
        new Thread(() -> {
            try {
                JSONObject result = new JSONObject();
                // An empty selection is a cancel. If every copy fails, the result is an error. Partial
                // failures still count as success with fewer paths: 3 picked with 1 failing gives
                // success and 2 paths.
                if (uris.isEmpty()) {
                    result.put("status", "cancel");
                    result.put("tempFilePaths", new JSONArray());
                } else {
                    JSONArray paths = new JSONArray();
                    for (Uri uri : uris) {
                        String path = copyToCache(uri);
                        if (path != null) paths.add(path);
                    }
                    result.put("status", paths.isEmpty() ? "error" : "success");
                    result.put("tempFilePaths", paths);
                    if (paths.isEmpty()) {
                        result.put("message", "Failed to copy any picked file to cache");
                    }
                }
                if (cb != null) cb.invoke(result);
            } catch (Throwable t) {
                Log.e(TAG, "deliver error: " + t.getMessage(), t);
                if (cb != null) {
                    JSONObject err = new JSONObject();
                    err.put("status", "error");
                    err.put("message", t.getMessage());
                    // This invoke is not guarded. If it throws, the finally block still closes the
                    // Activity.
                    cb.invoke(err);
                }
            } finally {
                // 确保任何情况下都会关闭 picker Activity
                runOnUiThread(this::finish);
            }
        }, TAG).start();
    }

    /**
     * 把 content:// URI 拷到 app cache 目录，返回 file:// 路径。
     */
    private String copyToCache(Uri uri) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            ContentResolver cr = getContentResolver();
            String mime = cr.getType(uri);
            String ext;
            // The extension comes from substring matches on the MIME type. Null or unrecognised
            // non-video types become jpg, and videos other than mp4 or mov become mp4. Bytes are
            // copied unchanged either way.
            if (mime == null) {
                ext = "jpg";
            } else if (mime.contains("png")) {
                ext = "png";
            } else if (mime.contains("gif")) {
                ext = "gif";
            } else if (mime.contains("webp")) {
                ext = "webp";
            } else if (mime.contains("heic")) {
                ext = "heic";
            } else if (mime.startsWith("video/")) {
                if (mime.contains("mp4")) {
                    ext = "mp4";
                } else if (mime.contains("quicktime") || mime.contains("mov")) {
                    ext = "mov";
                } else {
                    ext = "mp4";
                }
            } else {
                ext = "jpg";
            }

            File cacheDir = new File(getCacheDir(), "lt-picker");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // A UUID name means repeated picks never overwrite each other. Nothing here deletes
            // these files.
            File dst = new File(cacheDir, UUID.randomUUID().toString() + "." + ext);

            is = cr.openInputStream(uri);
            // A null stream returns before the FileOutputStream is opened, so no empty file is
            // left behind.
            if (is == null) return null;
            fos = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
            return "file://" + dst.getAbsolutePath();
        } catch (Throwable t) {
            Log.e(TAG, "copyToCache error: " + t.getMessage(), t);
            return null;
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not skip the
            // other.
            try { if (is != null) is.close(); } catch (Throwable ignored) {}
            try { if (fos != null) fos.close(); } catch (Throwable ignored) {}
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 如果 Activity 结束时还没有回调结果，fire 一个 cancel 避免 JS 侧永久等待
        // A configuration change recreates the Activity and the picking goes on, so it keeps the callback.
        if (isChangingConfigurations()) return;
        UniJSCallback cb = sCallback;
        sCallback = null;
        if (cb != null) {
            JSONObject cancel = new JSONObject();
            cancel.put("status", "cancel");
            cancel.put("tempFilePaths", new JSONArray());
            try {
                cb.invoke(cancel);
            } catch (Throwable ignored) {}
        }
    }
}
