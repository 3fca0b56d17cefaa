// Stand-in for the uni-app runtime's page instance (a host program, not served): it gives the
// modules the Context (the host Activity) they run in.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
