/*
 * Loads four integer body settings (height, weight, daily step target, gender) from the app's
 * default shared preferences when constructed, shows them in a title-less dialog, and writes them
 * back when Save is pressed. The constructor fills the in-memory fields, showDialog binds the
 * input views and copies the fields into them, and the Save listener calls savePreferences, which
 * reads those views. savePreferences therefore works only after showDialog has bound the views.
 */
package com.renrenex.ClockSkinCoco;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

class BodySettingsDialog {
    private final Context context;
    /**
     * Package-visible, unlike the other values, so other classes in the package can read the
     * loaded height directly.
     */
    int bodyHeight = 0;
    private int bodyWeight = 0;
    private int stepTarget = 0;
    private int bodyGender = 0;
    private EditText heightInput;
    private EditText weightInput;
    private EditText stepTargetInput;
    private RadioButton maleButton;

    BodySettingsDialog(Context context) {
        this.context = context;
        loadPreferences();
    }

    /**
     * Falls back to 160, 60, 10000 and 0 (male) for any key that has never been stored.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        bodyHeight = prefs.getInt("body_height",160);
        bodyWeight = prefs.getInt("body_weight",60);
        stepTarget = prefs.getInt("step_target",10000);
        bodyGender = prefs.getInt("body_gender",0);
    }

    private void savePreferences() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        final SharedPreferences.Editor editor = prefs.edit();
        // All fields are parsed before any putInt. An empty or non-numeric entry, or one beyond
        // int range, throws NumberFormatException to the save button and nothing is written.
        // Fields parsed before it keep their new values in memory only.
        bodyHeight = Integer.parseInt(String.valueOf(heightInput.getText()));
        bodyWeight = Integer.parseInt(String.valueOf(weightInput.getText()));
        stepTarget = Integer.parseInt(String.valueOf(stepTargetInput.getText()));
        // 0 = male, 1 = female
        bodyGender = !maleButton.isChecked() ? 1 : 0;

        editor.putInt("body_height",bodyHeight);
        editor.putInt("body_weight",bodyWeight);
        editor.putInt("step_target",stepTarget);
        editor.putInt("body_gender",bodyGender);
        // apply() writes in the background; the fields were already updated, so reopening the
        // dialog on this instance shows the new values at once.
        editor.apply();
    }

    @SuppressLint("DefaultLocale")
    void showDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.body_dialog);
        // Clears the window background so that only what the layout itself draws is visible.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The views are looked up again on each showDialog call, and savePreferences always reads
        // the most recently bound set.
        heightInput = dialog.findViewById(R.id.heigth_text);
        weightInput = dialog.findViewById(R.id.weight_text);
        stepTargetInput = dialog.findViewById(R.id.steptarget_text);
        maleButton = dialog.findViewById(R.id.gender_male);
        final RadioButton femaleButton = dialog.findViewById(R.id.gender_female);

        // String.format uses the default locale, which is why the lint locale warning is
        // suppressed on this method.
        heightInput.setText(String.format("%d", bodyHeight));
        weightInput.setText(String.format("%d", bodyWeight));
        stepTargetInput.setText(String.format("%d", stepTarget));
        // A stored gender other than 0 or 1 leaves both buttons unchecked; saving then stores 1,
        // because male is not checked.
        maleButton.setChecked(bodyGender == 0);
        femaleButton.setChecked(bodyGender == 1);

        final Button saveButton = dialog.findViewById(R.id.save);
        final Button cancelButton = dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes only once the values are saved; a field that is not a number
                // leaves it open and stores nothing.
                try {
                    savePreferences();
                    dialog.dismiss();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }
}
