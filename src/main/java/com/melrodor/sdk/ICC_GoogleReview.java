/*
 * Requests an in-app review flow from Google Play's review API and launches it over one activity,
 * through a lazily created singleton. getInstance(Activity) builds the instance on its first call
 * and keeps that activity. show() requests ReviewInfo asynchronously, logs the outcome, and
 * launches the flow with the same activity only when the request succeeded.
 */
package com.melrodor.sdk;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.melrodor.sdk.util.ICC_Logger;

public class ICC_GoogleReview {
    protected static ICC_GoogleReview _instance;

    private Activity mActivity;

    /**
     * Returns null until getInstance(Activity) has created the instance.
     */
    public static synchronized ICC_GoogleReview getInstance() {
        if (_instance == null) {
            return null;
        } else {
            return _instance;
        }
    }

    /**
     * Only the first call's activity is stored; later calls ignore the argument and return the
     * existing instance.
     */
    public static synchronized ICC_GoogleReview getInstance(Activity activity) {
        if (_instance == null) {
            ICC_Logger.info(String.format("ICC_GoogleReview Initialization(Activity:%s)", activity));
            _instance = new ICC_GoogleReview(activity);
        }

        return getInstance();
    }

    protected ICC_GoogleReview(Activity activity) {
        mActivity = activity;
    }

    /**
     * 请求并启动应用内评价流程
     */
    public void show() {
        // A fresh ReviewManager is made on each call, and the listener below captures it to launch
        // the flow once ReviewInfo arrives.
        final ReviewManager manager = ReviewManagerFactory.create(mActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // A failed task has no result; log its exception instead
                ICC_Logger.debug(String.format("                 ICC_GoogleReview1  status(%s)  result(%s)", task.isSuccessful(),
                        task.isSuccessful() ? task.getResult().toString() : String.valueOf(task.getException())));
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();

                    // The empty listener means the end of the flow is not acted on, so show()
                    // reports nothing back to its caller.
                    manager.launchReviewFlow(mActivity, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> flowTask) {
                        }
                    });
                }
            }
        });
    }

}
