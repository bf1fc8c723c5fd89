/*
 * Signs the user in with Google and hands the account's ID token to callers through dispatchEvent.
 * The client ID comes from the SDK's Google Play config: the constructor builds the sign-in client
 * when an ID is present, and login retries the build otherwise. login starts the sign-in intent
 * from the SDK's HTML activity with request code 9001, and onActivityResult turns the returned
 * intent into either the token with code 0 or a failure message with code 1.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.melrodor.sdk.util.ICC_Logger;

import org.json.JSONObject;

public class ICC_GoogleLogin extends ICC_FunctionBase {
    protected static ICC_GoogleLogin _instance = null;
    private final String GOOGLE_CLIENT_ID = "GOOGLE_CLIENT_ID";

    private Activity mActivity;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Without a client_id the constructor returns before setIsInit, leaving mGoogleSignInClient
     * null until login builds it.
     */
    protected ICC_GoogleLogin(Activity act) {
        super("google_login_result");
        mActivity = act;

        JSONObject google_play_config = ICC_SDK_T.getInstance().getGooglePlayConfig();
        String client_id = google_play_config == null ? "" : google_play_config.optString("client_id");
        if (client_id == null || client_id.equals("")) return;

        // requestIdToken with the configured client ID makes the signed-in account carry the ID
        // token that handleSignInResult reports.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(client_id)
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(act, gso);
        setIsInit(true);
    }

    /**
     * 单例
     * return null if not yet init
     */
    public synchronized static ICC_GoogleLogin getInstance() {
        if (_instance == null) return null;
        return _instance;
    }

    /**
     * The Activity is used only on first creation; later calls return the existing instance.
     */
    public synchronized static ICC_GoogleLogin getInstance(Activity act) {
        if (_instance == null) {
            ICC_Logger.info(String.format("ICC_GoogleLogin Initialization(Activity:%s)", act));
            _instance = new ICC_GoogleLogin(act);
        }
        return getInstance();
    }

    public void login() {
        if (!isInit()) {
            JSONObject google_play_config = ICC_SDK_T.getInstance().getGooglePlayConfig();
            String client_id = google_play_config == null ? "" : google_play_config.optString("client_id");
            // With still no client_id it reports code 1 and calls setGooglePlayConfig, then
            // returns; a later login checks the config again.
            if (client_id == null || client_id.equals("")) {
                dispatchEvent(generateContent(1, "The google login parameter cannot be empty"));
                ICC_SDK_T.getInstance().setGooglePlayConfig();
                return;
            }

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(client_id)
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);
            setIsInit(true);
        }

        // Signing out first clears the previously chosen account, so the user picks an account
        // instead of the last one being reused.
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The request code 9001 must match the one checked in onActivityResult.
        ICC_SDK_T.getInstance().getHtmlActivity().startActivityForResult(signInIntent, 9001);
    }


    /**
     * Only results for code 9001 are handled; exceptions from handling are printed, not passed on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                handleSignInResult(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getResult throws ApiException when sign-in failed, and its status code picks the message;
     * every failure, including a null account, dispatches code 1.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) throws Exception {
        try {
            GoogleSignInAccount account = completedTask
                    .getResult(ApiException.class);
            if (account != null) {
                dispatchEvent(generateContent(0, account.getIdToken()));
            } else {
                dispatchEvent(generateContent(1, "account is null"));
            }

        } catch (ApiException e) {
            e.printStackTrace();
            int code = e.getStatusCode();
            switch (code) {
                case GoogleSignInStatusCodes
                        .SIGN_IN_CANCELLED:
                    dispatchEvent(generateContent(1, String.format("google login cancel > code:%d  msg:%s", e.getStatusCode(), e.getStatusMessage())));
                    break;
                case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                    dispatchEvent(generateContent(1, String.format("google login inProgress > code:%d  msg:%s", e.getStatusCode(), e.getStatusMessage())));
                    break;
                case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                default:
                    dispatchEvent(generateContent(1, String.format("google login fail >code:%d  msg:%s", e.getStatusCode(), e.getStatusMessage())));
            }
        }
    }

    /**
     * Only the singleton is dropped; the next getInstance(Activity) builds a new instance that
     * reads the config again.
     */
    public void destroy() {
        _instance = null;
    }
}
