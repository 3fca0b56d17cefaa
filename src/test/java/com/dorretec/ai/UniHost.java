/*
 * A test builds one host, and the constructor does things in this order: it resets Firebase's
 * static apps, runs the Firebase init provider, sets up a plain host Activity, reads the module
 * registry from the assets and registers the picks provider. call then creates or reuses the
 * module and invokes its annotated method. If the module started an Activity, call drives it
 * through one Photo Picker exchange, then drains the main looper so posted callbacks land before
 * it returns. The public fields record what the picker Activity did, for tests to check
 * afterwards.
 */
package com.dorretec.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the uni-app runtime's part under Robolectric, for the start (RunCalls) and the tests: it
 * finds each module through assets/dcloud_uniplugins.json, keeps one instance per module with a
 * host Activity as its context, and calls a module's @UniJSMethod with a JSON argument and a
 * callback. It also plays the system Photo Picker, whose picks are content:// Uris.
 */
public class UniHost {
    /**
     * Authority of every pick Uri and of the Picks provider that answers their types.
     */
    private static final String PICKS = "com.dorretec.ai.test.picks";
    /**
     * Static so the static Picks provider can read it; it is never cleared, so entries outlive the
     * host that made them, and a later pick with the same name replaces the type.
     */
    private static final Map<Uri, String> PICK_TYPES = new HashMap<>();

    public final Activity activity;
    /** The intent with which the last started Activity opened the system Photo Picker. */
    public Intent pickerIntent;
    /** When set, the started Activity is recreated, as by a rotation, while the system Photo Picker is open. */
    public boolean rotatePicker;
    /** Whether the recreated Activity opened the system Photo Picker once more. */
    public boolean pickerOpenedAgain;
    /** Whether a pick was read on the main thread, where a long copy freezes the app. */
    public volatile boolean pickReadOnMainThread;
    /**
     * Module name to class name, filled from dcloud_uniplugins.json; plugins of any other type
     * than module are skipped.
     */
    private final JSONObject registry = new JSONObject();
    /**
     * Instances made so far, keyed by module name, so state inside a module persists across calls
     * on this host.
     */
    private final Map<String, UniModule> modules = new HashMap<>();

    public UniHost() throws Exception {
        // As Android does before the app starts: create the manifest's providers (FirebaseInitProvider).
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dorretec.ai.firebaseinitprovider");
        // setup() takes the Activity through create, start and resume, so modules can start other
        // Activities from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            for (Object group : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject p = (JSONObject) plugin;
                    if ("module".equals(p.getString("type"))) {
                        registry.put(p.getString("name"), p.getString("class"));
                    }
                }
            }
        }
        // Registered with Robolectric's content resolver so getType on a pick Uri reaches Picks.
        ShadowContentResolver.registerProviderInternal(PICKS, new Picks());
    }

    /** The module registered under this name; one instance per name. */
    public UniModule module(String name) throws Exception {
        UniModule module = modules.get(name);
        if (module == null) {
            // A name missing from the registry gives a null class name, and Class.forName then
            // throws; the module class needs a public no-argument constructor.
            module = (UniModule) Class.forName(registry.getString(name)).getConstructor().newInstance();
            // Modules reach their context through this instance, here wrapping the host Activity;
            // a test may swap it, as GoogleBillingModuleTest does with the Application.
            module.mUniSDKInstance = new UniSDKInstance(activity);
            modules.put(name, module);
        }
        return module;
    }

    /** Calls a module's JS method and returns every payload its callback was given. */
    public List<Object> call(String name, String method, Object args) throws Exception {
        return call(name, method, args, null);
    }

    /**
     * As {@link #call(String, String, Object)}; when the call starts an Activity, that Activity is
     * created and, playing the system Photo Picker, is answered with these picks (null or none:
     * the user backed out).
     */
    public List<Object> call(String name, String method, Object args, List<Uri> picks) throws Exception {
        UniModule module = module(name);
        List<Object> answers = new ArrayList<>();
        // Every public method with this name and the annotation is invoked, so overloads would
        // each run; each must accept the argument and a UniJSCallback.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)) {
                // The callback appends each payload, so a method that answers twice or never shows
                // as two or zero answers; posted answers only arrive once the looper is idled
                // below.
                m.invoke(module, args, (UniJSCallback) answers::add);
            }
        }
        // Only the first Activity the call started is taken, and it is expected to open the system
        // picker for a result at once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            Class<? extends Activity> type =
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // If the Activity started nothing for a result, opened is null and reading its intent
            // throws NullPointerException.
            ActivityController<? extends Activity> picker = Robolectric.buildActivity(type, started).setup();
            IntentForResult opened = shadowOf(picker.get()).getNextStartedActivityForResult();
            pickerIntent = opened.intent;
            if (rotatePicker) {
                // recreate() destroys and rebuilds the Activity as a configuration change does.
                // Every launch the new instance makes is drained, and one whose intent matches by
                // filterEquals sets pickerOpenedAgain. filterEquals compares action, data, type,
                // component and categories, but not extras.
                picker.recreate();
                IntentForResult next;
                while ((next = shadowOf(picker.get()).getNextStartedActivityForResult()) != null) {
                    pickerOpenedAgain |= next.intent.filterEquals(pickerIntent);
                }
            }
            // data stays null with no picks, and the result then goes out as RESULT_CANCELED;
            // picks a and b give data a and a clip of a then b.
            Intent data = null;
            if (picks != null && !picks.isEmpty()) {
                ClipData clip = ClipData.newRawUri(null, picks.get(0));
                for (Uri uri : picks.subList(1, picks.size())) {
                    clip.addItem(new ClipData.Item(uri));
                }
                data = new Intent().setData(picks.get(0));
                data.setClipData(clip);
            }
            ((ComponentActivity) picker.get()).getActivityResultRegistry().dispatchResult(
                    opened.requestCode, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            // The picks are copied off the main thread; the Activity finishes once it has answered.
            for (long end = System.currentTimeMillis() + 10_000;
                    !picker.get().isFinishing() && System.currentTimeMillis() < end; Thread.sleep(5)) {
                // Each pass runs the work posted to the main thread, such as answers the
                // background copy posts back. After ten seconds the loop gives up, and call
                // returns whatever answers have arrived.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Runs what is still queued, e.g. the billing client's posted purchase outcome, when no
        // Activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    /** A picked file as the Photo Picker hands it on; null bytes make a pick that can't be read. */
    public Uri pick(String name, byte[] bytes, String mimeType) {
        // The Uri ends in the given name, so two picks with one name share a Uri, a type and a
        // stream.
        Uri uri = Uri.parse("content://" + PICKS + "/" + name);
        PICK_TYPES.put(uri, mimeType);
        if (bytes != null) {
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(uri, () -> {
                        // Each open gets a fresh stream over the same bytes, so a pick can be read
                        // more than once; the flag is volatile because the copy reads on a worker
                        // thread.
                        pickReadOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
                        return new ByteArrayInputStream(bytes);
                    });
        }
        return uri;
    }

    /** The picker's media provider: it answers each pick's MIME type. */
    private static final class Picks extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // A Uri never passed to pick gives null.
            return PICK_TYPES.get(uri);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
