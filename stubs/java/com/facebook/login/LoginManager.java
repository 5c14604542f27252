// Stand-in for the Facebook SDK's LoginManager (a sign-in service, not rebuilt): see README.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /** Ends the stand-in session: the current access token is dropped. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
