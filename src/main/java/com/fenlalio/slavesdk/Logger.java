package com.fenlalio.slavesdk;

import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Debug log of the SDK, written only while Utils.DEBUG_LOG is set.
 */
class Logger {

    static void log(String tag, String message) {
        if (Utils.DEBUG_LOG) {
            Log.d(tag, String.valueOf(message));
        }
    }

    /**
     * Logs the first bytesCount bytes of a request as text, with bytes that are not plain text
     * shown as "*".
     */
    static void printRequest(byte[] request, int bytesCount) {
        String text = new String(request, 0, bytesCount, StandardCharsets.UTF_8);
        log("MPOS REQUEST", text.replaceAll("[^\\dA-Za-z=><.,:;%#$&*\\-+!@^()\"{} ]", "*"));
    }
}
