/*
 * Runs every call in the file, in order, through one shared UniHost, so module state such as a
 * billing connection or a user id carries from one call to the next. After each call it prints the
 * FirebaseAnalytics log lines that call caused, each with a "# FirebaseAnalytics: " prefix, and
 * then the callback payloads.
 */
package com.dorretec.ai;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app under Robolectric on a calls file
 * ({@code [{"module", "method", "args", "files"?}]}, named by the system property "calls") and
 * prints each callback's payload as one JSON line. A pickImages call's "files" are what the user
 * picks; none means the user backs out. Left out of the plain test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class RunCalls {
    @Test
    public void run() throws Exception {
        UniHost host = new UniHost();
        for (Object entry : JSON.parseArray(Files.readString(Path.of(System.getProperty("calls"))))) {
            JSONObject call = (JSONObject) entry;
            List<Uri> picks = new ArrayList<>();
            JSONArray files = call.getJSONArray("files");
            // A missing or empty files array leaves picks empty, which UniHost answers as the user
            // backing out.
            for (int i = 0; files != null && i < files.size(); i++) {
                Path file = Path.of(files.getString(i));
                // The MIME type is guessed from the file's extension; an unknown extension gives
                // null, and the picks provider then reports null as the type.
                picks.add(host.pick(file.getFileName().toString(), Files.readAllBytes(file),
                        URLConnection.guessContentTypeFromName(file.toString())));
            }
            // Cleared before each call so only the lines this call logged are printed.
            ShadowLog.clear();
            List<Object> answers = host.call(call.getString("module"), call.getString("method"), call.get("args"), picks);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
                System.out.println("# FirebaseAnalytics: " + item.msg);
            }
            for (Object answer : answers) {
                System.out.println(JSON.toJSONString(answer));
            }
        }
    }
}
