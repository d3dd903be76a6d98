/*
 * Helpers that drive the launcher's settings round trip inside Robolectric. Fake apps are
 * registered with the shadow package manager. The settings are reached by clicking the info page's
 * icon and building SettingsActivity from the intent the launcher fired. List settings change
 * through their change listener, and closing the settings finishes them and brings the launcher
 * back. The steps that cause UI work end by idling the main looper, so callers can assert straight
 * after.
 */
package com.renrenex.ClockSkinCoco;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** Steps shared by AppListTest and SettingsTest: installing apps, opening and using the settings. */
final class TestLauncher {
    private TestLauncher() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app whose activity pkg.Main answers the given action (and category, if any). */
    static ComponentName install(String pkg, String label, String action, String category) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        // addActivityIfNotPresent reuses an existing entry, so installing the same package twice
        // relabels that one activity and gives it one more filter.
        ActivityInfo info = pm.addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(action);
        if (category != null) {
            filter.addCategory(category);
        }
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }

    static ComponentName installApp(String pkg, String label) {
        return install(pkg, label, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
    }

    /** Opens the settings the way a user does, from the icon of the launcher info page. */
    static PreferenceFragmentCompat openSettings(ActivityController<MainActivity> main) {
        for (Fragment page : main.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof LauncherInfoFragment) {
                // Clicks the icon of every LauncherInfoFragment found; with none, nothing is
                // started and the intent read below is null.
                page.getView().findViewById(R.id.icon).performClick();
            }
        }
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The settings cover the launcher, which is paused and stopped meanwhile.
        main.pause().stop();
        // Builds the settings from the intent the launcher itself started, so any extras the
        // launcher put on it reach SettingsActivity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Picks a value of a list setting as its list dialog does. */
    static ListPreference choose(PreferenceFragmentCompat settings, String key, String value) {
        ListPreference preference = (ListPreference) settings.findPreference(key);
        // A listener that returns false leaves the stored value as it was; the preference is
        // returned either way, so callers can check which happened.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
        idle();
        return preference;
    }

    /** Leaves the settings: the launcher comes back to the front. */
    static void closeSettings(PreferenceFragmentCompat settings, ActivityController<MainActivity> main) {
        settings.getActivity().finish();
        // restart then resume runs onRestart, onStart and onResume, undoing the pause and stop
        // done in openSettings.
        main.restart().resume();
        idle();
    }
}
