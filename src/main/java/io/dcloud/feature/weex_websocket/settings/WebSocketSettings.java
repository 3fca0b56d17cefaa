/*
 * Holds three public int constants in a final class with no behavior.
 */
package io.dcloud.feature.weex_websocket.settings;

public final class WebSocketSettings {

    public static final int MAGIC_ONE = 308201609;
    public static final int MAGIC_TWO = -2047259498;
    public static final int MAGIC_THREE = -2130597135;
}
