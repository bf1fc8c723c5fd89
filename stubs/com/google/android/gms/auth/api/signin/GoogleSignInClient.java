// Stand-in for Google Sign-In's GoogleSignInClient: builds the sign-in intent, which carries the server
// client id.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final String serverClientId;

    GoogleSignInClient(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public Intent getSignInIntent() {
        return new Intent().putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, serverClientId);
    }

    /**
     * A finished task that changes nothing here; Google Sign-In signs the account out.
     */
    public Task<Void> signOut() {
        return new Task<>(null, null);
    }
}
