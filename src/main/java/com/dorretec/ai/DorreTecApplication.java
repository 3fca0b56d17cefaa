/*
 * Application entry class for the uni-app runtime; adds nothing to its parent.
 */
package com.dorretec.ai;

import io.dcloud.application.DCloudApplication;

public class DorreTecApplication extends DCloudApplication {
}
