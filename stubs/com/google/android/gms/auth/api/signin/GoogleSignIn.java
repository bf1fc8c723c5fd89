// Stand-in for Google Sign-In's GoogleSignIn. The sign-in intent is a plain Intent; the screen that answers
// it returns the account's id token as the extra EXTRA_ID_TOKEN.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** The server client id that the id token is asked for. */
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    /** The signed-in account's id token, in the intent that the sign-in screen returns. */
    public static final String EXTRA_ID_TOKEN = "id_token";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // Only the server client id of the options is kept in this stub; Google Sign-In also
        // honours their other requests.
        return new GoogleSignInClient(options.serverClientId);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Sign in action cancelled"));
        }
        return new Task<>(new GoogleSignInAccount(idToken), null);
    }
}
