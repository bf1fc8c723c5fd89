// Stand-in for Play Core's ReviewManager: requesting succeeds with a ReviewInfo; launching logs the flow
// under the tag "ReviewManager" and completes.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<ReviewInfo>(new ReviewInfo(context.getPackageName()), null);
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        if (reviewInfo == null) return new Task<Void>(null, new IllegalArgumentException("No ReviewInfo"));
        Log.i("ReviewManager", "launchReviewFlow " + reviewInfo + " over " + activity.getClass().getName());
        return new Task<Void>(null, null);
    }
}
