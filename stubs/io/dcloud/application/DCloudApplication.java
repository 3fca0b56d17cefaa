// Stand-in for the uni-app runtime's Application (a host program, not served): a plain Application.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
