/*
 * Runs the LT-PhotoPicker module's pickImages through UniHost, which plays the user in the system
 * Photo Picker with the picks each test builds. The tests check the answer's status and
 * tempFilePaths, and the copies in the cache's lt-picker folder. They also check the intent sent
 * to the picker, and how the module copes with rotation, backing out and a pick it can't read.
 */
package com.dorretec.photopicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorretec.ai.UniHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerModuleTest {
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        host = new UniHost();
    }

    private JSONObject pick(String args, List<Uri> picks) throws Exception {
        // pickImages must answer exactly once, also on cancel or error.
        List<Object> answers = host.call("LT-PhotoPicker", "pickImages", JSONObject.parseObject(args), picks);
        assertEquals(1, answers.size());
        return (JSONObject) answers.get(0);
    }

    @Test
    public void picksAreCopiedIntoTheCache() throws Exception {
        byte[] png = {1, 2, 3};
        byte[] gif = {4, 5};
        JSONObject res = pick("{count:2}", Arrays.asList(
                host.pick("a", png, "image/png"), host.pick("b", gif, "image/gif")));
        assertEquals("success", res.getString("status"));
        JSONArray paths = res.getJSONArray("tempFilePaths");
        assertEquals(2, paths.size());
        File cache = new File(host.activity.getCacheDir(), "lt-picker");
        // tempFilePaths are Uri strings whose path part is the cached copy.
        File first = new File(Uri.parse(paths.getString(0)).getPath());
        File second = new File(Uri.parse(paths.getString(1)).getPath());
        assertEquals(cache, first.getParentFile());
        // The extension follows the pick's MIME type, since the names a and b have none.
        assertTrue(first.getName().endsWith(".png"));
        assertTrue(second.getName().endsWith(".gif"));
        assertArrayEquals(png, Files.readAllBytes(first.toPath()));
        assertArrayEquals(gif, Files.readAllBytes(second.toPath()));
        // The copy must read the picks off the main thread.
        assertFalse(host.pickReadOnMainThread);
        assertEquals("android.provider.action.PICK_IMAGES", host.pickerIntent.getAction());
        // count becomes the picker's maximum number of picks.
        assertEquals(2, host.pickerIntent.getIntExtra("android.provider.extra.PICK_IMAGES_MAX", 0));
    }

    @Test
    public void rotationWhileTheSystemPickerIsOpenKeepsThePick() throws Exception {
        host.rotatePicker = true;
        JSONObject res = pick("{count:2}", Collections.singletonList(host.pick("r", new byte[] {7}, "image/png")));
        assertEquals("success", res.getString("status"));
        assertEquals(1, res.getJSONArray("tempFilePaths").size());
        // The recreated Activity must not open the picker again, so the pick made in the first
        // opening still reaches the module.
        assertFalse(host.pickerOpenedAgain);
    }

    @Test
    public void backingOutIsCancel() throws Exception {
        JSONObject res = pick("{count:3}", Collections.emptyList());
        assertEquals("cancel", res.getString("status"));
        assertTrue(res.getJSONArray("tempFilePaths").isEmpty());
    }

    @Test
    public void oneVideoUsesTheSinglePickerForVideo() throws Exception {
        JSONObject res = pick("{count:1,mediaType:'video'}",
                Collections.singletonList(host.pick("v", new byte[] {9}, "video/quicktime")));
        assertEquals("video/*", host.pickerIntent.getType());
        assertFalse(host.pickerIntent.hasExtra("android.provider.extra.PICK_IMAGES_MAX"));
        assertTrue(res.getJSONArray("tempFilePaths").getString(0).endsWith(".mov"));
    }

    @Test
    public void unreadablePickIsError() throws Exception {
        // A pick whose stream can't be opened ends the whole call as error with no paths.
        JSONObject res = pick("{count:1}", Collections.singletonList(host.pick("gone", null, "image/png")));
        assertEquals("error", res.getString("status"));
        assertTrue(res.getJSONArray("tempFilePaths").isEmpty());
    }
}
