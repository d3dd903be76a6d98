/*
 * Shows a dialog for one app list entry with a preferred checkbox, the entry's icon and label, and
 * three buttons. Change icon opens IconPickerDialog and gives it the preview ImageView to update.
 * Reset clears the stored custom image for the package and, when an icon pack is selected,
 * previews that pack's icon. Save closes the dialog and passes the checkbox state to
 * AppListBuilder.saveChecked. Icon changes and resets act as soon as their buttons are pressed,
 * while the checkbox state is stored only by save.
 */
package com.renrenex.ClockSkinCoco;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class IconEditDialog {
    private final Context context;
    private final Activity activity;

    IconEditDialog(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @SuppressLint("DefaultLocale")
    void show(final AppListBuilder.AppEntry entry) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.applist_pref);
        if(dialog.getWindow()!=null) {
            // The window background is made transparent, so the default dialog frame colour does
            // not show around the layout.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final CheckBox checkbox = dialog.findViewById(R.id.cbpreferred);
        checkbox.setChecked(entry.checked);

        final ImageView iconImageView = dialog.findViewById(R.id.item_image);
        iconImageView.setImageDrawable(entry.icon);

        TextView textView = dialog.findViewById(R.id.item_text);
        textView.setText(String.format("%s : %s", context.getString(R.string.settings_for), entry.resolveLabel));

        Button button = dialog.findViewById(R.id.changeicon);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new IconPickerDialog(context, activity).showIconPicker(entry, iconImageView);
            }
        });
        button = dialog.findViewById(R.id.reseticon);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Writing null for a key removes it from SharedPreferences, so the custom image
                // stored under "<packageName>_image_data" is dropped.
                editor.putString(entry.packageName + "_image_data", null);
                editor.apply();

                AppState.IconPackEntry icons = null;
                if( MainActivity.appState != null ) {
                    icons = MainActivity.appState.getSelectedIconPack();
                }
                // The preview changes only when MainActivity.appState exists, an icon pack is
                // selected, and the pack returns a drawable for this package.
                if (icons != null) {
                    Drawable icon = icons.getIconForPackage(entry.packageName, entry.defaultIcon);
                    if (icon != null) {
                        iconImageView.setImageDrawable(icon);
                    }
                }
            }
        });
        button = dialog.findViewById(R.id.save);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only the checked flag is saved here; icon changes were already handled by the
                // other two buttons when they were pressed.
                AppListBuilder.saveChecked(activity, entry, checkbox.isChecked());
            }
        });
        dialog.show();
    }
}
