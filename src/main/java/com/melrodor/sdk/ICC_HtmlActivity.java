/*
 * Holds the SDK's single WebView for as long as this activity lives, attaching it on create and
 * detaching it on destroy, and forwards activity results to the Google sign-in.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the SDK's page while the page has something to show, and passes the Google sign-in
 * result on.
 */
public class ICC_HtmlActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Moves the shared WebView out of any earlier parent into this activity; creating this
        // activity before the SDK exists throws from getInstance().
        ICC_SDK_T.getInstance().attachHtmlActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Reads _instance directly so that an activity outliving destroy() does not throw; detach
        // also ignores an activity other than the one attached.
        if (ICC_SDK_T._instance != null) ICC_SDK_T._instance.detachHtmlActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only forwards when a Google login helper has already been created.
        if (ICC_GoogleLogin.getInstance() != null) ICC_GoogleLogin.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
