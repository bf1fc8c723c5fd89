// Stand-in for the ad SDK's internal class: logging.
package com.anythink.core.common.i;

import android.util.Log;

public final class c {
    public static void a(String tag, String message, String id) {
        Log.i(tag, message + " (" + id + ")");
    }
}
