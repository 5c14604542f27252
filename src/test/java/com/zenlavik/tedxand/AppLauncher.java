package com.zenlavik.tedxand;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric against a running stand-in server (README): launches the
 * launcher activity, lets the splash timer run, and prints the screen reached.
 * mvn -B -q test -Dtest=AppLauncher -Dservice=http://127.0.0.1:8080 -DtestOutputToFile=false
 * With -Dcountry=ID the app starts as one whose country was chosen before (a returning user).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        String service = System.getProperty("service", "http://127.0.0.1:8080");
        AppHost.point(service + "/Service.asmx", service + "/Directory.asmx");
        if (System.getProperty("country") != null) {
            AppHost.global().getSharedPreferences("userSettings", 0).edit()
                    .putInt("countryId", Integer.parseInt(System.getProperty("country"))).commit();
        }
        Activity screen = AppHost.launch();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        System.out.println(AppHost.screenText(screen));
    }
}
