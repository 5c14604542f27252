package com.zenlavik.tedxand.Notification;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenlavik.tedxand.Global;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Screen-less step started after a login: registers the device through RegisterApp (GCM register, then
 * SetDeviceToken for the user now logged in; RegisterApp stores the id in preferences named after MainMenuTab),
 * then finishes.
 */
public class NotificationRequest extends Activity {
    GoogleCloudMessaging gcm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global global = (Global) getApplicationContext();
        int appVersion = getAppVersion(this);
        gcm = GoogleCloudMessaging.getInstance(this);
        String[] globalData = new String[]{
                global.getServiceUrl(),
                global.getLoginId(),
                global.getLoginToken(),
                global.getVersion(),
                global.getLanguageCode(),
                getPackageName(),
                global.getApplicationId(),
                Integer.toString(global.getCompanyIdA()),
                Integer.toString(global.getCompanyIdB())};
        new RegisterApp(getApplicationContext(), gcm, appVersion, globalData).execute();
        finish();
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
