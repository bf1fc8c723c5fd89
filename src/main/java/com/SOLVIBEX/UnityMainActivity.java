/*
 * Hosts the Unity player and forwards lifecycle events to the ICC_SDK singleton. onCreate creates
 * that singleton by passing this activity to getInstance(this), and every later call uses the
 * no-argument getInstance. Main holds the most recently created instance for static access.
 */
package com.SOLVIBEX;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.melrodor.sdk.ICC_SDK;
import com.unity3d.player.UnityPlayerActivity;

public class UnityMainActivity extends UnityPlayerActivity {
    public static UnityMainActivity Main = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Main = this;
        ICC_SDK.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ICC_SDK.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ICC_SDK.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        // The SDK is notified before super for resume, pause and stop, but after super for start,
        // restart, new intents and activity results.
        ICC_SDK.getInstance().onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        ICC_SDK.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop(){
        ICC_SDK.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        ICC_SDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Configuration changes are not forwarded to the SDK.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding results lets the SDK receive replies to activities it started from this one.
        ICC_SDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
