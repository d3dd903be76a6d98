/*
 * Turns the package manager's launcher activities into AppEntry records, picks each icon from a
 * stored image or the selected icon pack, and sorts preferred apps first. Both list fragments call
 * loadApps when created and on refresh, and call launch on a tap. saveChecked writes the preferred
 * flag under the same key loadApps reads, then asks MainActivity's IdleFragment to refresh the
 * shown list. All state lives in the default SharedPreferences and MainActivity.appState; the
 * class itself keeps none.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Builds the list of launchable apps shown by the app list fragments.
 */
public class AppListBuilder {

    /**
     * One launchable activity. icon is what the lists show, defaultIcon the app's own icon;
     * checked marks a preferred app, listed first.
     */
    public static class AppEntry {
        public String packageName;
        public String className;
        public String label;
        /**
         * The label as the package manager gives it. label starts equal to it and is what the
         * lists show and sort by.
         */
        public String resolveLabel;
        public Drawable icon;
        public Drawable defaultIcon;
        public boolean checked;
    }

    /**
     * Keyed by package and class, so two launcher activities of one package are preferred
     * separately, unlike the stored image, which is per package.
     */
    private static String preferredKey(AppEntry entry) {
        // e.g. "org.sample.app/org.sample.app.MainActivity_preferred"
        return entry.packageName + "/" + entry.className + "_preferred";
    }

    /**
     * All activities answering MAIN/LAUNCHER, preferred ones first, then by label. The icon is
     * the image stored for the package by the icon picker, else the selected icon pack's icon,
     * else the app's own.
     */
    public static ArrayList<AppEntry> loadApps(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        AppState.IconPackEntry iconPack = null;
        // appState is set in MainActivity.onCreate; before that no icon pack is applied.
        if (MainActivity.appState != null) {
            iconPack = MainActivity.appState.getSelectedIconPack();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        ArrayList<AppEntry> apps = new ArrayList<>();
        // Flags 0 returns every matching activity. Each one becomes an entry, so a package with
        // two launcher activities appears twice.
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            AppEntry entry = new AppEntry();
            entry.packageName = info.activityInfo.packageName;
            entry.className = info.activityInfo.name;
            entry.resolveLabel = info.loadLabel(pm).toString();
            entry.label = entry.resolveLabel;
            entry.defaultIcon = info.loadIcon(pm);
            entry.checked = prefs.getBoolean(preferredKey(entry), false);
            // Keyed by package only, so every launcher activity of a package shows the same stored
            // image.
            String imageData = prefs.getString(entry.packageName + "_image_data", null);
            if (imageData != null) {
                // The string is expected to be what AppState.IconPackEntry.encodeIcon wrote.
                // Base64.decode throws IllegalArgumentException on text that is not Base64.
                byte[] png = Base64.decode(imageData, Base64.DEFAULT);
                entry.icon = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeByteArray(png, 0, png.length));
            } else if (iconPack != null) {
                entry.icon = iconPack.getIconForPackage(entry.packageName, entry.defaultIcon);
            } else {
                entry.icon = entry.defaultIcon;
            }
            apps.add(entry);
        }
        // Example: a preferred "Timer" sorts before an unpreferred "Alarm". Labels "alarm" and
        // "Alarm" compare equal, and the stable sort keeps them in query order.
        Collections.sort(apps, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry a, AppEntry b) {
                if (a.checked != b.checked) {
                    return a.checked ? -1 : 1;
                }
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        return apps;
    }

    /**
     * Starts the entry's activity in its own task, as AppListFragment does on a tap.
     */
    static void launch(Fragment fragment, AppEntry info) {
        ComponentName cn = new ComponentName(info.packageName, info.className);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        // NEW_TASK with RESET_TASK_IF_NEEDED starts the app in its own task, or brings that task
        // forward if it is already running, as a home screen launch does.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Log.d("AppListUtil", cn.toString());
        // An entry whose activity no longer exists is ignored silently.
        try {
            fragment.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
        }
    }

    /**
     * Stores whether the entry is preferred, updates it and reloads the shown app list, so the
     * new order and any icon changed in the same dialog show at once.
     */
    public static void saveChecked(Activity activity, AppEntry entry, boolean checked) {
        // apply writes to disk later but updates the in-memory preferences at once, so the reload
        // below already reads the new flag.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean(preferredKey(entry), checked);
        editor.apply();
        // Keeps the caller's entry in step without waiting for the reload. The cast below requires
        // the activity to be MainActivity.
        entry.checked = checked;
        ((MainActivity) activity).getListFragment().refreshAppFragment();
    }
}
