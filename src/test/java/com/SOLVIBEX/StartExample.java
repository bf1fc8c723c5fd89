/*
 * A runnable example rather than a check: it asserts nothing and only prints the Unity messages
 * produced by a simulated start and login.
 */
package com.SOLVIBEX;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melrodor.sdk.SdkTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: plays the host's part. Android creates the game activity, Unity's C# calls
 * Initilize and Login, the page answers the login with the token given on the command line, and
 * what reached Unity is printed.
 *
 * mvn -B test -Dtest=StartExample -Dtoken=YOUR_TOKEN
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        Robolectric.buildActivity(UnityMainActivity.class).setup();
        // Runs the main-looper tasks queued during activity setup, so the SDK's start work has
        // finished before Initilize is called.
        shadowOf(Looper.getMainLooper()).idle();

        ICCSDK.Initilize();
        ICCSDK.Login();

        // Falls back to example-token when no -Dtoken is given. JSONObject.quote escapes the
        // token, so any value still makes valid JSON.
        String token = System.getProperty("token", "example-token");
        SdkTestSupport.answer("login", "{\"sdk_result\":0,\"sdk_token\":" + JSONObject.quote(token) + "}");

        for (String message : SdkTestSupport.unity()) {
            System.out.println("Unity got " + message);
        }
    }
}
