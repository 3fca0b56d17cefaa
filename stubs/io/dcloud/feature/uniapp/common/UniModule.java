// Stand-in for the uni-app runtime's module base class (a host program, not served):
// the host sets mUniSDKInstance before it calls a module's @UniJSMethod methods.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
