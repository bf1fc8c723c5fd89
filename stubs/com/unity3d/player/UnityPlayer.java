/*
 * Stand-in for Unity's UnityPlayer. UnitySendMessage would call a method of a GameObject in the
 * game; here it logs the three values under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", String.format("%s.%s(%s)", gameObject, method, message));
    }
}
