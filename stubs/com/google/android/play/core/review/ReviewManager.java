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
        return new Task<>(new ReviewInfo(context.getPackageName()));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("ReviewManager", "launchReviewFlow " + reviewInfo + " over " + activity.getClass().getName());
        return new Task<>(null);
    }
}
