/*
 * Builds the settings screen from R.xml.app_preferences and wires each known preference key to its
 * action. Two unit flags, celsius and kilometres, are cached in static fields. The change
 * listeners set them from the chosen list index, and isCelsius and isKilometres refresh them from
 * the stored string when one exists, so other code can read the units while this fragment is
 * closed. Most actions go through WatchApp.getMainActivity() and do nothing when no main activity
 * is registered. Several restart that activity by finishing it and starting its own intent again.
 * Every lookup is null-checked, so a key missing from the XML gets no listener.
 */
package com.renrenex.ClockSkinCoco;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * These are the defaults until a stored value or a list change sets them; as statics they are
     * shared by every caller.
     */
    private static boolean celsius = true;
    private static boolean kilometres = true;


    /**
     * Reads the stored "Skin_Weather_Temp" string on each call. Boolean.valueOf gives true only
     * for "true", ignoring case, so "false" or any other text yields false. With nothing stored,
     * the last cached result is returned, which is true at first.
     */
    public static boolean isCelsius () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        String temp = prefs.getString("Skin_Weather_Temp",null);
        if( temp!=null ) celsius=Boolean.valueOf(temp);
        return celsius;
    }

    /**
     * Same rule as isCelsius, applied to the distance unit key.
     */
    public static boolean isKilometres () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        String distanceUnitValue = prefs.getString("Skin_Distance_Unit",null);
        if( distanceUnitValue!=null ) kilometres=Boolean.valueOf(distanceUnitValue);
        return kilometres;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.app_preferences);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());

        ListPreference weatherTempPref = (ListPreference) findPreference("Skin_Weather_Temp");
        String temp = prefs.getString("Skin_Weather_Temp",null);
        if( weatherTempPref!=null ) {
            // Unlike isCelsius, a missing stored value resets the cache to false here.
            celsius=Boolean.valueOf(temp);
            weatherTempPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObj) {
                    String newValue = newValueObj.toString();
                    int index = weatherTempPref.findIndexOfValue(newValue);
                    // The first list entry means Celsius. Index 0 sets true, and any other index,
                    // including -1 for a value not in the list, sets false.
                    celsius=index==0;
                    Log.d("Pref",newValue + ":" + index +" " + celsius);
                    return true;
                }
            });
        }

        ListPreference distanceUnitPref = (ListPreference) findPreference("Skin_Distance_Unit");
        String distanceUnitValue = prefs.getString("Skin_Distance_Unit",null);
        if( distanceUnitPref!=null ) {
            kilometres = Boolean.valueOf(distanceUnitValue);
            distanceUnitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObj) {
                    String newValue = newValueObj.toString();
                    int index = distanceUnitPref.findIndexOfValue(newValue);
                    // As with temperature, index 0 in the list means kilometres and every other
                    // index means false.
                    kilometres = index == 0;
                    return true;
                }
            });
        }

        ListPreference menu_type = (ListPreference) findPreference("sp_launcher_appstyle");
        if( menu_type!=null && WatchApp.getMainActivity() != null) {
           String style = prefs.getString("sp_launcher_appstyle", null);
           // The stored style must be a decimal index within the entries array, defaulting to "0".
           // For example, "2" shows the third entry's label as the summary.
           int style_value = Integer.valueOf( style == null?"0":style);
            final CharSequence[] items = menu_type.getEntries();
            menu_type.setSummary(items[style_value]);

            menu_type.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int index = menu_type.findIndexOfValue(newValue.toString());
                    // The position of the new value among the entry values is used directly as an
                    // index into the entry labels, so values and labels must line up one to one.
                    // The same index is passed to setListStyle.
                    preference.setSummary(items[index]);
                    if (WatchApp.getMainActivity() != null) {
                        try {
                            // A ClassCastException from applying the style is ignored, and the
                            // preference change is still accepted.
                            WatchApp.getMainActivity().setListStyle(index);
                        } catch (ClassCastException ignored) {}
                    }
                    return true;
                }
            });
        }

        Preference launchPref = findPreference("launchSetting");
        if (launchPref != null ) {
            launchPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Each click builds a new dialog bound to the fragment's current context.
                    final WeatherLocations weatherDialog = new WeatherLocations(getContext());
                    weatherDialog.showDialog();
                    return true;
                }
            });
        }

        Preference healthPref = findPreference("healthSetting");
        if (healthPref != null) {
            healthPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final BodySettingsDialog healthDialog = new BodySettingsDialog(getContext());
                    healthDialog.showDialog();
                    return true;
                }
            });
        }


        Preference setSkin = findPreference("setskin");
        if( setSkin != null ) {
            setSkin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CocosClockFragment.runSetSkin();
                    return true;
                }
            });
        }

        Preference skinPrefs = findPreference("skinprefs");
        if( skinPrefs != null ) {
            skinPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                // The offset is read at click time, so the latest stored value is used; with
                // nothing stored, the scale passed is "0".
                String scale = prefs.getString("sp_clock_skin_size_offset",null);
                CocosClockFragment.runSetScale(scale==null?"0":scale);
                return true;
                }
            });
        }

        Preference resetPedometer = findPreference("resetpedometer");
        if( resetPedometer != null ) {
            resetPedometer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Nothing happens and no toast appears unless both the main activity and its
                    // list fragment exist.
                    if( WatchApp.getMainActivity()!= null && WatchApp.getMainActivity().getListFragment()!= null ) {
                        WatchApp.getMainActivity().getListFragment().restoreStepState();
                        Toast.makeText(getContext(), "Step counter is reset.", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
        }

        Preference restart = findPreference("restart");
        if ( restart != null ) {
            restart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (final Preference preference) {
                    if( WatchApp.getMainActivity() != null ) {
                        // Restarts the main activity: its intent is saved first, then the activity
                        // is finished and the same intent is started from this fragment.
                        Intent intent = WatchApp.getMainActivity().getIntent();
                        WatchApp.getMainActivity().finish();
                        startActivity(intent);
                    }
                return true;
                }
            });
        }

        Preference resetLauncher = findPreference("google_Widget");
        if( resetLauncher != null ) {
            resetLauncher.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only shows a notice. WidgetFragment reads "google_Widget" when it is next
                    // created, so the change appears only after a restart.
                    Toast.makeText(getContext(),"Will need to restart the laucher",Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        }

        Preference exit = findPreference("exit");
        if ( exit != null ) {
            exit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    if( WatchApp.getMainActivity() != null ) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.quit_launcher)
                                .setMessage(R.string.are_you_sure)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clears every preferred-activity choice held for this
                                        // package, so it no longer handles intents by default,
                                        // before the activity closes.
                                        WatchApp.getMainActivity().getPackageManager().clearPackagePreferredActivities(WatchApp.getMainActivity().getPackageName());
                                        WatchApp.getMainActivity().finish();
                                    }

                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                    return true;
                }
            });
        }

        Preference uninstall = findPreference("uninstall");
        if ( uninstall != null ) {
            uninstall.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    if( WatchApp.getMainActivity() != null ) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.uninstall_launcher)
                                .setMessage(R.string.are_you_sure)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runs only after the user confirms in this dialog; "no"
                                        // closes the dialog without doing anything.
                                        WatchApp.getMainActivity().disableLauncherAndFinish();
                                    }

                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                    return true;
                }
            });
        }

        ListPreference hr = (ListPreference) findPreference("sp_clock_skin_hr");
        if ( hr != null ) {
            hr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    if( WatchApp.getMainActivity() != null && WatchApp.getMainActivity().getClockFragment() != null)  {
                        // Only a value of "true", in any case, enables heart rate. The clock
                        // fragment is told right away, while the listener runs, before the
                        // framework stores the value.
                        WatchApp.getMainActivity().getClockFragment().setHeartRateEnabled(Boolean.valueOf((String)newValue));
                    }
                    return true;
                }
            });
        }

        CheckBoxPreference dpiOverride = (CheckBoxPreference) findPreference("app_dpi_override");
        if( dpiOverride != null ) {
            dpiOverride.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only turning the override off restarts the app; turning it on just lets the
                    // flag be stored.
                    if( !(Boolean)newValue ) {
                        if( WatchApp.getMainActivity() != null ) {
                            Toast.makeText(getContext(), "DPI reset, app will restart", Toast.LENGTH_LONG).show();
                            Intent intent = WatchApp.getMainActivity().getIntent();
                            WatchApp.getMainActivity().finish();
                            startActivity(intent);
                        }
                    }
                    return true;
                }
            });
        }
        ListPreference dpiValue = (ListPreference) findPreference("app_dpi_value");
        if ( dpiValue != null ) {
            String dpi = prefs.getString("app_dpi_value",null);
            // The summary shows the stored DPI text, or nothing when no value is stored.
            dpiValue.setSummary(dpi);

            dpiValue.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    preference.setSummary(newValue.toString());

                    Toast.makeText(getContext(), "DPI set to " + newValue + " app will restart", Toast.LENGTH_LONG).show();
                    // Uses the same finish-then-start restart as the restart preference. Without a
                    // main activity, only the toast appears.
                    if (WatchApp.getMainActivity() != null) {
                        Intent intent = WatchApp.getMainActivity().getIntent();
                        WatchApp.getMainActivity().finish();
                        startActivity(intent);
                    }

                return true;
                }
            });
        }
        ListPreference iconPack = (ListPreference) findPreference("iconPack");
        if( iconPack != null && MainActivity.appState != null ) {
            HashMap<String,AppState.IconPackEntry> hash = MainActivity.appState.getIconPacks(true);
            Iterator it = hash.entrySet().iterator();
            // The array has one slot more than there are packs, for the fixed "System" choice at
            // index 0. Pack names follow HashMap iteration order, which is unsorted; for example,
            // two packs give ["System", nameA, nameB].
            String[] entries = new String[hash.entrySet().size()+1];
            int i = 0;
            entries[i++]="System";
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                AppState.IconPackEntry entry = (AppState.IconPackEntry) pair.getValue();
                entries[i++]=entry.name;
                Log.d("IconsPref",i+" " + entry.name);
            }
            String icon = prefs.getString("iconPack",null);
            iconPack.setEntries(entries);
            // Labels and values are the same names, so the stored "iconPack" value is either a
            // pack name or "System".
            iconPack.setEntryValues(entries);
            iconPack.setSummary(icon);
            iconPack.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    Log.d("Prefs",newValue.toString());
                    preference.setSummary(newValue.toString());
                    return true;
                }
            });
        }

    }
}
