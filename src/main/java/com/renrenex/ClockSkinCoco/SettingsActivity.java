/*
 * Shows the settings screen by inflating activity_settings and placing a new SettingsFragment into
 * its settings_container view.
 */
package com.renrenex.ClockSkinCoco;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Launching","Settings");
        setContentView(R.layout.activity_settings);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        //Set our custom preferences to be displayed instead.
        transaction.replace(R.id.settings_container, new SettingsFragment());
        // Runs on every onCreate, including after recreation, so replace swaps any restored
        // fragment in the container for a fresh one.
        transaction.commit();
    }
}
