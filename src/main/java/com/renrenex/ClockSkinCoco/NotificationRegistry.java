/*
 * Holds one process-wide NotificationList behind static methods, so every pager fragment and
 * adapter works on the same entries. It also reads display fields out of a notification's extras
 * Bundle using the platform's Notification extra keys.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Bundle;

class NotificationRegistry {

    /**
     * Static, so it lasts as long as the process and survives the destruction and recreation of
     * fragments.
     */
    private static final NotificationList entries = new NotificationList();

    public static int add(NotificationList.NotificationEntry entry) {
        return entries.insertSorted(entry);
    }

    public static int replace(NotificationList.NotificationEntry entry) {
        return entries.replace(entry);
    }

    static Bitmap getPicture(Bundle extras) {

        return (Bitmap) extras.getParcelable(Notification.EXTRA_PICTURE);
    }

    static boolean getShowChronometer(Bundle extras) {
        return extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER);
    }

    static CharSequence getText(Bundle extras) {
        return extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static CharSequence[] getTextLines(Bundle extras) {
        return extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    static CharSequence getTitle(Bundle extras) {
        return extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    /**
     * postTime is passed on, but the list ignores it when matching.
     */
    static int indexOf(String pkg, String tag, int id, long postTime) {


        return entries.indexOf(pkg, tag, id, postTime);
    }

    public static NotificationList.NotificationEntry removeEntry(String pkg, String tag, int id, long postTime) {
        return entries.removeEntry(pkg, tag, id, postTime);
    }

    static NotificationList getEntries() {
        return entries;
    }

    static boolean isVibrateDefault(Notification notification) {
        // defaults is a bit mask; only the DEFAULT_VIBRATE bit is tested, so other default flags
        // do not affect the result.
        return (notification.defaults & Notification.DEFAULT_VIBRATE) != 0;
    }

    static long[] getVibratePattern(Notification notification) {
        return notification.vibrate;
    }


    static Bitmap getLargeIcon(Bundle extras) {


        // A value under this key that is not a Bitmap yields null instead of an exception.
        Bitmap largeIcon = null;
        try {
            largeIcon = (Bitmap) extras.getParcelable(Notification.EXTRA_LARGE_ICON);
        } catch (ClassCastException e) {
            //ignored
        }
        return largeIcon;
    }


    /**
     * Uses the custom key "app_icon" rather than a Notification extra constant.
     */
    static Bitmap getAppIcon(Bundle extras) {
        return (Bitmap) extras.getParcelable("app_icon");
    }

}
