package com.pax.gl.commhelper.impl;

import android.util.Log;

/**
 * Logging of the communication helper through android.util.Log. A message is written when its
 * level is at or below the level set; DEBUG_LEVEL_NONE writes nothing.
 */
public class GLCommDebug {
    /**
     * From nothing to everything.
     */
    public enum EDebugLevel {
        DEBUG_LEVEL_NONE,
        DEBUG_LEVEL_ERROR,
        DEBUG_LEVEL_WARN,
        DEBUG_LEVEL_INFO,
        DEBUG_LEVEL_DEBUG
    }

    private static volatile EDebugLevel debugLevel = EDebugLevel.DEBUG_LEVEL_DEBUG;

    private GLCommDebug() {
    }

    public static void setDebugLevel(EDebugLevel level) {
        debugLevel = level;
    }

    private static boolean enabled(EDebugLevel level) {
        return debugLevel.ordinal() >= level.ordinal();
    }

    public static void debug(String tag, String msg) {
        if (enabled(EDebugLevel.DEBUG_LEVEL_DEBUG))
            Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled(EDebugLevel.DEBUG_LEVEL_INFO))
            Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (enabled(EDebugLevel.DEBUG_LEVEL_WARN))
            Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled(EDebugLevel.DEBUG_LEVEL_ERROR))
            Log.e(tag, msg);
    }
}
