// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service, not rebuilt): see README.
package com.facebook;

import android.content.Context;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Starts the stand-in SDK. The signed-in Facebook user is the profile written in one small settings file
 * (id, email, first_name, last_name): system property "facebook.profile", else stubs/facebook-profile.properties
 * from the working folder.
 */
public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    /** Keeps the application context and reads back the access token kept from an earlier sign-in. */
    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        AccessToken.load(applicationContext);
    }

    static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    /** The profile of the Facebook user who signs in; throws when the settings file cannot be read. */
    static Properties profile() {
        Path file = Paths.get(System.getProperty("facebook.profile", "stubs/facebook-profile.properties"));
        Properties profile = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            profile.load(in);
        } catch (IOException e) {
            throw new FacebookException("Facebook profile not readable: " + file.toAbsolutePath());
        }
        if (profile.getProperty("id", "").trim().isEmpty()) {
            throw new FacebookException("Facebook profile has no id: " + file.toAbsolutePath());
        }
        return profile;
    }
}
