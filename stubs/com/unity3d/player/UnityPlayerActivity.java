/*
 * Stand-in for Unity's UnityPlayerActivity, the host activity that runs the game. Here it is a
 * plain Activity, so the SDK can be started without the Unity engine.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
