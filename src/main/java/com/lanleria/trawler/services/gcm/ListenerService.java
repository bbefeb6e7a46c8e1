/*
 * Turns each incoming push message into a system notification that opens the app's main activity.
 * The bundle is loaded into a GCMNotification. For app-update messages, its data is re-read as an
 * AppUpdate and stored as JSON in preferences, and it may suppress the notification. The main
 * activity class is looked up by the name from the app config. The notification is posted with id
 * 0, so each new one replaces the last.
 */
package com.lanleria.trawler.services.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;

import com.google.android.gms.gcm.GcmListenerService;
import com.lanleria.core.App;
import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.helpers.UiHelper;
import com.lanleria.core.models.GCMNotification;
import com.lanleria.core.preferences.AppPreferences;
import com.lanleria.trawler.R;

public class ListenerService<T> extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        GCMNotification notification = new GCMNotification<>();
        notification.loadNotification(data);
        // Non-update messages keep both values empty, so their notification has no text and
        // carries an empty data extra.
        String message = "";
        String messageData = "";

        if (notification.isAppUpdate()) {
            Gson gson = new Gson();
            // Round-trips the raw data through its string form into the typed AppUpdate, which
            // then replaces the data on the notification.
            GCMNotification.AppUpdate appUpdate = gson.fromJson(notification.getData().toString(), GCMNotification.AppUpdate.class);
            notification.setData(appUpdate);
            message = appUpdate.getMessage();
            messageData = gson.toJson(appUpdate);

            // Saved before the suppression check, so the latest update details are kept even when
            // no notification is shown.
            AppPreferences.getPreferences().edit().putString("app_update_details", messageData).apply();

            // Example: version code 42 with installed version 42 and update notifications off
            // returns here; with installed version 41 the notification is still shown.
            if (appUpdate.getVersionCode() != null && appUpdate.getVersionCode() <= AppConfigProvider.getInstance().getAppVersionCode() && !AppConfigProvider.getInstance().isReceiveUpdateNotifications())
                return;
        }

        String mainActivityName = AppConfigProvider.getInstance().getMainActivityName();
        if (mainActivityName == null)
            mainActivityName = "";

        try {
            Class<?> activityClass = Class.forName(mainActivityName);
            Intent intent = new Intent(this, activityClass);
            intent.putExtra("data", messageData);
            intent.putExtra("type", notification.getType());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(UiHelper.getAppName())
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager manager = (NotificationManager)
                    App.getInstance().getSystemService(NOTIFICATION_SERVICE);
            manager.notify(0, notificationBuilder.build());
        } catch (ClassNotFoundException cnfe) {
            // no activity to open, so no notification is shown
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
