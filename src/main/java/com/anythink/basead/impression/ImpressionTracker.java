/*
 * Decides when to report an impression for an ad view, driven by a timer object and by Application
 * activity lifecycle callbacks. Once start has run, resuming the bound activity calls start again,
 * and pausing it calls pauseTimer. start calls timer.a() only when adData.l.A() is 2 and B() is
 * non-negative, and the Runnable given to e_2 calls showIfVisible(false), which reports only if
 * the view is attached and shown. refresh reports without the visibility check when A() is 3. No
 * report is made while adData.j is 2, and stop unregisters the callbacks and calls timer.c().
 */
package com.anythink.basead.impression;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;

import com.anythink.basead.e_2;

/**
 * A wrapper for counting impression.
 */
public final class ImpressionTracker {
    private ImpressionListener listener;
    private View              view;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;


    e_2        timer;
    private com.anythink.core.common.e.i adData;
    private Activity activity = null;
    private boolean needShow = false;

    public interface ImpressionListener {

        void onImpression();
    }

    public ImpressionTracker(View view, com.anythink.core.common.e.i nativeAd, ImpressionListener listener) {
        this.view = view;
        adData = nativeAd;

        this.listener = listener;

        // If the view's application context is not an Application, the context from i.a().e() is
        // used instead.
        Context context = view.getContext().getApplicationContext();
        if (!(context instanceof Application)) {
            context = com.anythink.core.common.b.i.a().e();
        }
        // Captured so that onActivityDestroyed unregisters from the same Application the callbacks
        // were registered with.
        final Context finalContext = context;
        lifecycleCallbacks = new com.anythink.basead.a_2() {
            @Override
            public void onActivityResumed(Activity ac) {
                // The first activity resumed while isAdClosed is false becomes the bound one;
                // resumes of other activities are ignored unless isAdClosed is true.
                if (activity == null && !isAdClosed()) {
                    activity = ac;
                }
                if (activity == ac || isAdClosed()) {
                    resumeIfNeeded();
                }
            }

            @Override
            public void onActivityPaused(Activity ac) {
                if (activity == ac || isAdClosed()) {
                    pauseTimer();
                }
            }

            @Override
            public void onActivityDestroyed(Activity destroyedActivity) {
                // The null check keeps the callbacks from being unregistered twice, including
                // after stop has cleared them.
                if ((activity == destroyedActivity || isAdClosed()) && lifecycleCallbacks != null) {
                    ((Application)finalContext).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    lifecycleCallbacks = null;
                }
            }
        };
        // If registration throws, an error is logged and the tracker continues without
        // lifecycle-driven resume and pause.
        try {
            ((Application)context).registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } catch (Exception e) {
            com.anythink.core.common.i.c.a("Error", "Error, cannot registerActivityLifecycleCallbacks here!", com.anythink.core.common.b.i.a().p());
        }
        timer = new e_2(adData.l.B(), new Runnable() {
            @Override
            public void run() {
                showIfVisible(false);
            }
        });
    }

    public final void start() {
        // needShow is never reset in this class, so every later qualifying resume calls start
        // again.
        needShow = true;
        com.anythink.core.common.e.j j = adData.l;

        if (j.A() == 2 && j.B() >= 0) {
            timer.a();
        }
    }

    public final void stop() {
        if (lifecycleCallbacks != null) {
            ((Application) com.anythink.core.common.b.i.a().e()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
        timer.c();
    }

    private boolean isAdClosed() {
        return adData.j == 4;
    }

    public final void refresh() {
        if (adData.l.A() == 3) {
            showIfVisible(true);
        }
    }

    private void resumeIfNeeded() {
        if (needShow) {
            start();
        }
    }

    private void pauseTimer() {
        timer.b();
    }
    private void showIfVisible(boolean shouldRetry) {

        if (adData.j == 2) {
            return;
        }

        if (shouldRetry) {
            // Only refresh passes true, which skips the attachment and visibility checks.
            notifyImpression();
        } else if (view != null && view.getParent() != null && view.isShown()) {
            notifyImpression();
        }
    }

    private void notifyImpression() {
        if (listener != null) {
            // The listener runs inside a Runnable handed to i.a().a, and nothing is posted when no
            // listener was given.
            com.anythink.core.common.b.i.a().a(new Runnable() {
                @Override
                public void run() {
                    listener.onImpression();
                }
            });
        }
    }
}
