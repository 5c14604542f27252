// Stand-in for the Facebook SDK's FacebookActivity, its sign-in screen (a sign-in service, not rebuilt): see README.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Signs in the Facebook user of the profile file (FacebookSdk.profile()) without asking: sets the current
 * access token and finishes with RESULT_OK, or with RESULT_CANCELED and an "error" extra when the profile
 * cannot be read.
 */
public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this);
        try {
            AccessToken.setCurrentAccessToken(new AccessToken(FacebookSdk.profile().getProperty("id").trim()));
            setResult(RESULT_OK);
        } catch (FacebookException e) {
            setResult(RESULT_CANCELED, new Intent().putExtra("error", e.getMessage()));
        }
        finish();
    }
}
