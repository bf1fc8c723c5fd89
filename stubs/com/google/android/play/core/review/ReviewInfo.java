// Stand-in for Play Core's ReviewInfo: the permission to show one review flow for this app.
package com.google.android.play.core.review;

public class ReviewInfo {
    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "ReviewInfo(" + packageName + ")";
    }
}
