/*
 * Keeps four weather location strings in a static array, loaded from default shared preferences
 * with fixed fallbacks. Slot 0 holds a full location string whose part before the first comma is
 * shown. Slots 1 to 3 hold a name and an offset joined by a backtick. showDialog fills the fields
 * from the array and registers a receiver for the LOCATION.FOUND broadcast while the dialog is
 * open. Cancel, the cancel button and save each unregister it; save then writes the array to
 * preferences and calls CocosClockFragment.updateWeather.
 */
package com.renrenex.ClockSkinCoco;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renrenex.myclockskinApp.widgetprovider.LocationSearch;

public class WeatherLocations {
    private final Context context;
    private BroadcastReceiver locationReceiver;

    private EditText offset2Edit;
    private EditText offset3Edit;
    private EditText offset4Edit;

    private EditText text2Edit;
    private EditText text3Edit;
    private EditText text4Edit;

    private String currentLocation;

    EditText mainEditText;

    /**
     * Static, so every instance and every caller of getLocations shares one array; each new
     * instance reloads it from preferences.
     */
    private static final String[] locations = new String[4];

    public WeatherLocations(Context context) {
        this.context = context;
        loadLocations();
    }

    private void saveLocations() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        // Slot 0 takes currentLocation, which is the full string from the last LOCATION.FOUND
        // broadcast or setCurrentLocation, not the text in mainEditText. Typing a name without a
        // search result leaves slot 0 as it was.
        locations[0] = currentLocation;

        // Example: name "London" and offset "-1" are stored as "London`-1", the form that
        // showDialog splits on the backtick.
        locations[1] = text2Edit.getText().toString() + "`" + offset2Edit.getText().toString();
        locations[2] = text3Edit.getText().toString() + "`" + offset3Edit.getText().toString();
        locations[3] = text4Edit.getText().toString() + "`" + offset4Edit.getText().toString();

        // String.valueOf stores a null slot as the text "null" rather than removing the key.
        editor.putString("Skin_Weather_Location_1", String.valueOf(locations[0]));
        editor.putString("Skin_Weather_Location_2", String.valueOf(locations[1]));
        editor.putString("Skin_Weather_Location_3", String.valueOf(locations[2]));
        editor.putString("Skin_Weather_Location_4", String.valueOf(locations[3]));
        editor.apply();
    }

    /**
     * Only a missing key (null) falls back to a default; a stored empty string is kept as it is.
     */
    private void loadLocations() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        String location1 = prefs.getString("Skin_Weather_Location_1", null);
        if(location1 == null)
            locations[0] = "Paris,FR";
        else
            locations[0] = location1;
        // Seeding currentLocation here means a save without a search writes slot 0 back unchanged.
        currentLocation = locations[0];

        String location2 = prefs.getString("Skin_Weather_Location_2", null);
        if(location2 == null)
            locations[1] = "London`-1";
        else
            locations[1] = location2;
        String location3 = prefs.getString("Skin_Weather_Location_3", null);
        if(location3 == null)
            locations[2] = "New York`-6";
        else
            locations[2] = location3;
        String location4 = prefs.getString("Skin_Weather_Location_4", null);
        if(location4 == null)
            locations[3] = "Moscow`6";
        else
            locations[3] = location4;
    }

    /**
     * Returns the shared array itself, not a copy, so changes made through it are visible to every
     * instance.
     */
    public String[] getLocations() {
        return locations;
    }

    @SuppressLint("DefaultLocale")
    void showDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.location_dialog);

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mainEditText = dialog.findViewById(R.id.main_text);

        // A new receiver is created on each opening and replaces the field, so unregistering
        // always targets the latest receiver.
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context pContext, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("com.renrenex.ClockSkinCoco.LOCATION.FOUND")) {
                    Toast.makeText(pContext, "Location found", Toast.LENGTH_SHORT).show();

                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // The "location" extra must be a String array; only its first element is
                        // used. Example: "Paris,FR" is stored in full and "Paris" is shown.
                        String[] loc = (String[]) extras.get("location");
                        if (loc != null && loc.length > 0) {
                            Log.d("onReceive weather", loc[0] + " " + loc.length);
                            currentLocation = loc[0];
                            String[] locationsParts = loc[0].split(",");
                            mainEditText.setText(locationsParts[0]);
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renrenex.ClockSkinCoco.LOCATION.FOUND");
        // Dismissing a dialog does not fire its cancel listener, so each way of closing
        // unregisters the receiver exactly once.
        context.registerReceiver(locationReceiver, filter);
        // Back or a touch outside cancels the dialog; cancel and save dismiss it
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                context.unregisterReceiver(locationReceiver);
            }
        });


        Button btn_search = dialog.findViewById(R.id.search_button);

        String[] locationsParts = locations[0].split(",");

        mainEditText.setText(locationsParts[0]);

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a search for the typed text; the dialog changes only when a
                // LOCATION.FOUND broadcast reaches the receiver above.
                new LocationSearch(mainEditText.getText().toString(), true);
            }
        });


        // Example: "New York`-6" gives name "New York" and offset "-6". A string with no backtick,
        // or one that ends in a backtick, gives a single part and an empty offset field.
        String[] loc2Parts = locations[1].split("`");
        offset2Edit = dialog.findViewById(R.id.loc2_offset);
        text2Edit = dialog.findViewById(R.id.loc2_text);
        offset2Edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if(loc2Parts.length>0)
            text2Edit.setText(loc2Parts[0]);
        if(loc2Parts.length>1)
            offset2Edit.setText(loc2Parts[1]);
        else
            offset2Edit.setText("");

        String[] loc3Parts = locations[2].split("`");
        offset3Edit = dialog.findViewById(R.id.loc3_offset);
        text3Edit = dialog.findViewById(R.id.loc3_text);
        offset3Edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if(loc3Parts.length>0)
            text3Edit.setText(loc3Parts[0]);
        if(loc3Parts.length>1)
            offset3Edit.setText(loc3Parts[1]);
        else
            offset3Edit.setText("");

        String[] loc4Parts = locations[3].split("`");
        offset4Edit = dialog.findViewById(R.id.loc4_offset);
        text4Edit = dialog.findViewById(R.id.loc4_text);
        offset4Edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if(loc4Parts.length>0)
            text4Edit.setText(loc4Parts[0]);
        if(loc4Parts.length>1)
            offset4Edit.setText(loc4Parts[1]);
        else
            offset4Edit.setText("");

        Button btn_save = dialog.findViewById(R.id.save);
        Button btn_cancel = dialog.findViewById(R.id.cancel);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.unregisterReceiver(locationReceiver);
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.unregisterReceiver(locationReceiver);
                // saveLocations reads the edit fields after dismiss; the views still hold their
                // text. apply updates the in-memory preferences at once, so updateWeather already
                // sees the new values.
                saveLocations();
                CocosClockFragment.updateWeather();
            }
        });

        dialog.show();

    }

    /**
     * Writes slot 0 and its preference directly, and currentLocation, so a later save from the
     * dialog keeps it.
     */
    public void setCurrentLocation(String location){
        locations[0] = location;
        currentLocation = location;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        // Writes only the slot-0 key; slots 1 to 3 keep their stored values.
        editor.putString("Skin_Weather_Location_1", location);
        editor.apply();
    }
}
