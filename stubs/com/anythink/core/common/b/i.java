// Stand-in for the ad SDK's internal class: the SDK's context.
package com.anythink.core.common.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class i {
    private static final i INSTANCE = new i();

    private final String id = UUID.randomUUID().toString();
    private Context context;

    public static i a() {
        return INSTANCE;
    }

    /** Set by the host's init call; keeps the Application. */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The Application. */
    public Context e() {
        return context;
    }

    /** An id for logs. */
    public String p() {
        return id;
    }

    /** Runs the runnable on the main thread. */
    public void a(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
