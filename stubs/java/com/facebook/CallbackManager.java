// Stand-in for the Facebook SDK's CallbackManager (a sign-in service, not rebuilt): see README.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/** Hands the result of the sign-in screen to the callback registered for it (call from onActivityResult). */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
