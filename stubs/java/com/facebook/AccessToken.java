// Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt): see README.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in Facebook user's token; kept in the app's preferences like the SDK's token cache. */
public class AccessToken {
    private static final String CACHE = "com.facebook.AccessTokenManager.SharedPreferences";
    private static AccessToken current;
    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
        Context context = FacebookSdk.getApplicationContext();
        if (context != null) {
            SharedPreferences.Editor cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit();
            if (token == null) {
                cache.remove("userId");
            } else {
                cache.putString("userId", token.userId);
            }
            cache.commit();
        }
    }

    /** Reads back the token kept by an earlier sign-in (FacebookSdk.sdkInitialize). */
    static void load(Context context) {
        String userId = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).getString("userId", null);
        current = userId == null ? null : new AccessToken(userId);
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return false;
    }
}
