/*
 * Checks that Robolectric starts the app from its manifest as DorreTecApplication, with the
 * declared icon, theme and name. It also checks that the Firebase strings are reachable by name,
 * and that a new UniHost leaves a default FirebaseApp whose options come from those strings.
 */
package com.dorretec.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromItsManifestWithItsResourcesAndFirebase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DorreTecApplication);

        ApplicationInfo info = app.getApplicationInfo();
        assertEquals(R.drawable.icon, info.icon);
        assertEquals(R.style.DCloudActivityTheme, info.theme);
        assertEquals("DorreTec AI", app.getString(R.string.app_name));
        // getIdentifier looks the string up by name, not through R, and gives 0 for a missing or
        // renamed resource, so this fails if the name changes.
        assertEquals(R.string.google_app_id,
                app.getResources().getIdentifier("google_app_id", "string", app.getPackageName()));
        assertEquals(R.string.project_id,
                app.getResources().getIdentifier("project_id", "string", app.getPackageName()));

        // The constructor runs FirebaseInitProvider, which sets up the default app; without it
        // FirebaseApp.getInstance throws.
        new UniHost();
        FirebaseApp firebase = FirebaseApp.getInstance();
        assertEquals(app.getString(R.string.google_app_id), firebase.getOptions().getApplicationId());
        assertEquals(app.getString(R.string.project_id), firebase.getOptions().getProjectId());
        assertEquals(app.getString(R.string.google_api_key), firebase.getOptions().getApiKey());
    }
}
