// Stand-in for play-services-basement's generated R class, which a Gradle build would write and
// a Maven build does not. Its id is the app's own resource of that name (res/values/public.xml).
package com.google.android.gms.common;

public final class R {
    private R() {}

    public static final class string {
        public static int common_google_play_services_unknown_issue = 0x7f0f0001;

        private string() {}
    }
}
