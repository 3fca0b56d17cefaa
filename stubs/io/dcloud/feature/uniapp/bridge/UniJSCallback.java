// Stand-in for the uni-app runtime's JS callback (a host program, not served): the host hands
// each answer on to the JS side.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
