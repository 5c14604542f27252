/*
 * Handles incoming Google Cloud Messaging intents and turns each one into a status-bar
 * notification plus local broadcasts. onHandleIntent runs on the IntentService worker thread,
 * picks the text by message type and passes the payload extras to sendNotification.
 * sendNotification reads a badge count from the json_prm payload and sends it to a local
 * broadcast, the launcher badge and the appBadge preferences. It then forwards the payload to an
 * in-app broadcast chosen by action type name and posts the notification.
 */
package com.zenlavik.tedxand.Notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.MainMenuTab;
import com.zenlavik.tedxand.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * Incremented after each post so new notifications stack instead of replacing earlier ones;
     * static, so it persists across service instances but starts again at 1 when the process
     * restarts.
     */
    public static int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Payload keys read from the message extras; any key the message lacks yields null.
        String mesaj = intent.getExtras().getString("notification_message");
        String action_type_id = intent.getExtras().getString("action_type_id");
        String action_type_name = intent.getExtras().getString("action_type_name");
        String id = intent.getExtras().getString("id");
        String jsonPrm = intent.getExtras().getString("json_prm");

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; unknown message types
             * are ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Error and deleted types show the extras dump as text and pass 0 for action type,
                // name and id, so they reach the default routing branch below.
                sendNotification("Send error: " + extras.toString(), "0", "0", "0", jsonPrm);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), "0", "0", "0", jsonPrm);
            } else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(mesaj, action_type_id, action_type_name, id,jsonPrm);
            }
        }
        // Runs after every branch, including ignored message types.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    private void sendNotification(String msg, String actionTypeId, String actionTypeName, String id, String jsonPrm) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String newBadgeSize = "0";
        try {
            // A null payload parses as an empty object and keeps the badge at 0; a malformed
            // payload or a non-integer badge is swallowed with the same result. Example:
            // {"badge":3} gives 3.
            JSONObject jsonPrmJson = new JSONObject(jsonPrm == null ? "{}" : jsonPrm);
            if (!jsonPrmJson.isNull("badge")) {
                newBadgeSize = Integer.toString(jsonPrmJson.getInt("badge"));
            }
        } catch (JSONException e) {
        }

        Intent intent = new Intent(this, MainMenuTab.class);
        intent.putExtra("basketListIconLoad", "0");

        PendingIntent contentIntent;
        Intent newIntent;
        if(actionTypeId != null){
            newIntent = new Intent(this, LoginActivity.class);
            newIntent.putExtra("getIdExtra",id);
        } else  {
            newIntent = new Intent(this, LoginActivity.class);
            newIntent.putExtra("getIdExtra",id);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose getIdExtra is overwritten with the latest id.
        contentIntent = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The vibration pattern alternates off and on durations in milliseconds, starting with a
        // 1000 ms wait.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_l_tedx)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[] {1000, 1000, 1000, 1000, 1000});

        //Badge update broadcast
        Intent intent_ = new Intent("NotificationBadgeUpdate");
        // The badge travels as a string; NotificationBadgeUpdate listeners receive the same value
        // that is stored below.
        intent_.putExtra("badge",newBadgeSize);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_);
        try {
            // Positive counts set the launcher badge and 0 clears it; a ShortcutBadgeException
            // from the library is ignored.
            if (Integer.valueOf(newBadgeSize) > 0) {
                ShortcutBadger.setBadge(getApplicationContext(), Integer.valueOf(newBadgeSize));
            } else {
                ShortcutBadger.setBadge(getApplicationContext(),0);

            }
        } catch (ShortcutBadgeException ex) {
        }

        SharedPreferences getAppBadge = getSharedPreferences("appBadge", MODE_PRIVATE);
        SharedPreferences.Editor appBadgeEditor = getAppBadge.edit();
        appBadgeEditor.putString("badge", newBadgeSize);
        appBadgeEditor.commit();

        // Routing by action type name; the constant-first equals keeps a null name from throwing
        // and sends it to the final branch, which also passes the message text.
        if("RunFrameworkTranID".equals(actionTypeName)){
            Intent intent_1 = new Intent("openPaymentConfirmation");
            intent_1.putExtra("jsonPrm",jsonPrm);
            intent_1.putExtra("ID",id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent_1);

        }else if("ShowNotificationLabel".equals(actionTypeName)) {//Show popup notification
            Intent intent_1 = new Intent("showNotificationLabel");
            intent_1.putExtra("jsonPrm",jsonPrm);
            intent_1.putExtra("ID",id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent_1);

        }else{
            Intent intent_1 = new Intent("showNotificationLabel");
            intent_1.putExtra("jsonPrm",jsonPrm);
            intent_1.putExtra("message",msg);
            intent_1.putExtra("ID",id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent_1);
        }
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        NOTIFICATION_ID++;
    }
}
