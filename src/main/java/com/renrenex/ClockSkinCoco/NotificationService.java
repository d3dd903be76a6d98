/*
 * Forwards status-bar notification events to the rest of the app and cancels notifications on
 * request. Every posted notification is broadcast as an "sbn" extra through the WatchApp instance.
 * A removal is broadcast only when NotificationRegistry already holds a matching entry. A receiver
 * that lives for the whole service lifetime takes cancel requests, and cancelFromExtras passes
 * their "key" extra to the listener's own cancelNotification.
 */
package com.renrenex.ClockSkinCoco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Objects;

public class NotificationService  extends NotificationListenerService {
    /**
     * Registered in onCreate and unregistered in onDestroy; both calls must stay paired, because
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.renrenex.watchapp.NOTIFICATION_LISTENER.CANCEL".equals(intent.getAction())) {
                // A cancel broadcast with no extras makes requireNonNull throw here, so
                // cancelFromExtras is never reached.
                cancelFromExtras(Objects.requireNonNull(intent.getExtras()));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renrenex.watchapp.NOTIFICATION_LISTENER.CANCEL");

        registerReceiver(cancelReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(cancelReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.v("Notif", "received " + sbn.getPackageName() + " tag:" + sbn.getTag() + " id:" + sbn.getId());

        // send info to main activity
        Intent newIntent = new Intent("com.renrenex.ClockSkinCoco.NOTIF.ADDED");
        // Any RuntimeException from packing or sending is swallowed, so a failed forward drops
        // only this one notice and the listener keeps running.
        try {
            newIntent.putExtra("sbn", sbn);
            WatchApp.getInstance().sendBroadcast(newIntent);
        } catch (final RuntimeException ignored) {
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.v("Notif", "onNotificationRemoved " + sbn);

        // Matches on package, tag, id and post time together; -1 means the registry has no such
        // entry, and then nothing is broadcast.
        int pos = NotificationRegistry.indexOf(sbn.getPackageName(), sbn.getTag(), sbn.getId(), sbn.getPostTime());
        if (pos == -1) {
            Log.d("Notif", "NOT FOUND:"+sbn.toString());
        } else {
            Log.d("Notif", "removed Notification pos=" + pos + " sbn=" + sbn.toString());
            Intent newIntent = new Intent("com.renrenex.ClockSkinCoco.NOTIF.REMOVED");
            newIntent.putExtra("sbn", sbn);
            sendBroadcast(newIntent);
        }
    }

    private void cancelFromExtras(Bundle bundle){
        String key = bundle.getString("key");

        try {
            // Only runs when the release string starts with "5." and the SDK is Lollipop or newer,
            // so on every other version the request is dropped silently.
            if (Build.VERSION.RELEASE.startsWith("5.") && Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                this.cancelNotification(key);
            }
        }
        catch (NullPointerException exception){}
    }

}
