// Stand-in for the Facebook SDK's CallbackManagerImpl (a sign-in service, not rebuilt): see README.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class CallbackManagerImpl implements CallbackManager {
    /** Request code of the sign-in screen, as the SDK's (0xface). */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private FacebookCallback<LoginResult> loginCallback;

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Unlike the SDK, which reads the sign-in outcome from the result intent, success here
        // comes from RESULT_OK and the current token.
        if (resultCode == Activity.RESULT_OK && token != null) {
            loginCallback.onSuccess(new LoginResult(token));
        } else if (data != null && data.getStringExtra("error") != null) {
            loginCallback.onError(new FacebookException(data.getStringExtra("error")));
        } else {
            loginCallback.onCancel();
        }
        return true;
    }
}
