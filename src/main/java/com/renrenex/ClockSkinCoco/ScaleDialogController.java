/*
 * Shows the clock skin settings dialog and passes its changes to the Cocos2d-x Lua scene and to
 * the default shared preferences. Moving the seek bar previews the scale live through
 * fragment.queueLuaCall, and Cancel or the screen turning off puts back the scale the dialog
 * opened with. Save applies display, sort, heart rate and fullscreen through fragment.applyScale,
 * sends display and fullscreen to Lua and stores every value. A screen-off receiver is registered
 * for each dialog and unregistered on each way the dialog closes. The three working fields are
 * read by queued Lua calls when those calls run, not when they are queued.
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
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

class ScaleDialogController {

    /**
     * Scale offset equal to seek bar progress minus 12; Lua receives sizeOffset / 50 + 1 and the
     * label shows sizeOffset * 2 percent.
     */
    private int sizeOffset;
    private boolean heartRateOn;
    /**
     * Cycles through 0, 1 and 2, shown with the off, on and flat icons.
     */
    private int fullscreenMode;

    private final Context context;
    private final CocosClockFragment fragment;

    /**
     * Replaced on each showScaleDialog call; the unregister calls inside the dialog read this
     * field, so it must still hold this dialog's receiver.
     */
    private BroadcastReceiver screenOffReceiver;

    ScaleDialogController(CocosClockFragment fragment, Context context) {
        this.context = context;
        this.fragment = fragment;
    }

    @SuppressLint("DefaultLocale")
    void showScaleDialog(int size_dx_50, String skinName, int displaymode, int sort_by, boolean hr_on, int fullmode) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.scale_dialog);


        final ConstraintLayout layout = dialog.findViewById(R.id.linearLayout);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Kept so Cancel and screen off can restore the scale the dialog opened with.
        final int oldValue = size_dx_50;
        final String skinKey=skinName;

        sizeOffset = size_dx_50;
        // listen for screenOff
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // dismiss does not fire the cancel listener, so this path unregisters the
                    // receiver itself.
                    dialog.dismiss();
                    ScaleDialogController.this.context.unregisterReceiver(screenOffReceiver);

                    sizeOffset = oldValue;
                    fragment.queueLuaCall(new Runnable() {
                        @Override
                        public void run() {
                            // For example an opening offset of 10 sends "1.2".
                            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETSCALE__", String.valueOf((sizeOffset / 50.f) + 1.0f));
                        }
                    });
                }
            }
        };
        IntentFilter iff = new IntentFilter();
        iff.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenOffReceiver, iff);
        // Back or a touch outside cancels the dialog; the buttons and screen off dismiss it
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Only unregisters the receiver; the previewed scale stays on screen and nothing
                // is saved.
                context.unregisterReceiver(screenOffReceiver);
            }
        });

        final TextView scaleText = dialog.findViewById(R.id.scaleText);
        // For example an offset of 10 shows "20 %", matching the scale 1.2 sent to Lua.
        scaleText.setText(String.format("%s %d %%", context.getString(R.string.scaling_value), sizeOffset*2));

        final ToggleButton displayToggle = dialog.findViewById(R.id.display);
        displayToggle.setChecked(displaymode == 1);

        final ToggleButton sortToggle = dialog.findViewById(R.id.sort);
        boolean is_sort_by_date = (sort_by == 2);
        sortToggle.setChecked(is_sort_by_date);
        // When the button is clicked
        sortToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pick the sort order from the toggle button's label

                int sort_value = 2;
                // The click has already flipped the toggle, so its label shows the new order: the
                // sort_by_name label gives 1, any other label gives 2.
                if( sortToggle.getText().equals(context.getResources().getString(R.string.sort_by_name))){
                    sort_value = 1;
                }
                else{
                    sort_value = 2;
                }
                // Passes -1 in the display slot, with the current, still unsaved heart rate and
                // fullscreen values.
                fragment.applyScale(-1,sort_value,heartRateOn,fullscreenMode);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                        WatchApp.getInstance()
                ).edit();
                // The sort order is stored at once, while the other settings wait for Save.
                editor.putString("sp_clock_skin_sort",String.valueOf(sort_value));
                editor.apply();
            }
        });



        heartRateOn = hr_on;
        final ImageView heart = dialog.findViewById(R.id.heart);
        heart.setImageResource(heartRateOn ? R.drawable.heart_rate_on : R.drawable.heart_rate_off);

        heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes only the local flag and the icon; the value reaches applyScale and the
                // preferences only on Save.
                heartRateOn = !heartRateOn;
                heart.setImageResource(heartRateOn ? R.drawable.heart_rate_on : R.drawable.heart_rate_off);
            }
        });

        final ImageView full_screen = dialog.findViewById(R.id.fullscreen);
        fullscreenMode = fullmode;
        if(fullscreenMode == 1) {
            full_screen.setImageResource(R.drawable.fullscreen_on);
        } else if(fullscreenMode == 2) {
            full_screen.setImageResource(R.drawable.fullscreen_flat);
        } else {
            full_screen.setImageResource(R.drawable.fullscreen_off);
        }

        full_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps from 0 to 1 to 2 and back to 0; a starting value outside that range, such
                // as 5, becomes 6 and wraps to 0.
                fullscreenMode++;
                if(fullscreenMode  > 2) {
                    fullscreenMode = 0;
                }
                if(fullscreenMode == 1) {
                    full_screen.setImageResource(R.drawable.fullscreen_on);
                } else if(fullscreenMode == 2) {
                    full_screen.setImageResource(R.drawable.fullscreen_flat);
                } else {
                    full_screen.setImageResource(R.drawable.fullscreen_off);
                }
            }
        });

        final SeekBar scaleBar = dialog.findViewById(R.id.scaleBar);
        // The bar is offset by 12, so progress 0 means sizeOffset -12, scale 0.76 and a label of
        // -24 %.
        scaleBar.setProgress(sizeOffset+12);

        final Button saveButton = dialog.findViewById(R.id.save);
        final Button cancelButton = dialog.findViewById(R.id.cancel);
        final Button changeskinButton = dialog.findViewById(R.id.changeSkin);
        final Button resetcacheButton = dialog.findViewById(R.id.resetCache);

        scaleBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs once before the first draw, then removes itself so the thumb is not
                // replaced on every frame.
                Drawable thumb = context.getResources().getDrawable(R.drawable.thumb);
                scaleBar.setThumb(thumb);

                scaleBar.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        scaleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sizeOffset = scaleBar.getProgress()-12;
                scaleText.setText(String.format("%s %d %%", context.getString(R.string.scaling_value),sizeOffset*2));

                // Each change queues its own Lua call, and each call reads sizeOffset when it
                // runs, so a burst of changes ends on the latest value.
                fragment.queueLuaCall(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETSCALE__", String.valueOf((sizeOffset / 50.f) + 1.0f));
                    }
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the layout animates over 300 ms to the constraints of
                // scale_dialog_anim; onStopTrackingTouch animates it back to those of
                // scale_dialog.
                ConstraintSet constraintSet = new ConstraintSet();
                ConstraintSet finalConstraintSet = new ConstraintSet();
                Transition transition = new ChangeBounds();
                transition.setDuration(300);
                transition.setInterpolator(new LinearInterpolator());

                constraintSet.clone(layout);
                finalConstraintSet.clone(context, R.layout.scale_dialog_anim);
                TransitionManager.beginDelayedTransition((ViewGroup) scaleBar.getParent(), transition);
                finalConstraintSet.applyTo(layout);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ConstraintSet constraintSet = new ConstraintSet();
                ConstraintSet finalConstraintSet = new ConstraintSet();
                Transition transition = new ChangeBounds();
                transition.setDuration(300);
                transition.setInterpolator(new LinearInterpolator());

                constraintSet.clone(layout);
                finalConstraintSet.clone(context, R.layout.scale_dialog);
                TransitionManager.beginDelayedTransition((ViewGroup) scaleBar.getParent(), transition);
                finalConstraintSet.applyTo(layout);
            }
        });

        changeskinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Leaves the previewed scale in place and saves nothing before sending the skin
                // change request.
                dialog.dismiss();
                context.unregisterReceiver(screenOffReceiver);

                Intent intent = new Intent("com.example.ClockSkinCoco.SET.SKIN");
                WatchApp.getInstance().sendBroadcast(intent);
            }
        });

        resetcacheButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //reset skin related memory
                Log.d("saveMemory","Lua_memory_"+skinKey);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                        WatchApp.getInstance()
                ).edit();
                // Clears the skin's stored Lua memory by writing an empty string under its key,
                // and then asks Lua to reset that skin.
                editor.putString("Lua_memory_"+skinKey,"");
                editor.apply();

                dialog.dismiss();
                context.unregisterReceiver(screenOffReceiver);

                fragment.queueLuaCall(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__RESETSKIN__", skinKey);
                    }
                });
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                context.unregisterReceiver(screenOffReceiver);

                // Restores the opening offset and sends its scale to Lua, which undoes the live
                // preview.
                sizeOffset = oldValue;
                fragment.queueLuaCall(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETSCALE__", String.valueOf((sizeOffset / 50.f) + 1.0f));
                    }
                });
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                context.unregisterReceiver(screenOffReceiver);

                int displayValue = 1;
                // The display value comes from the toggle's label: the display_bright label gives
                // 1, any other label gives 2.
                if( displayToggle.getText().equals(context.getResources().getString(R.string.display_bright))){                                    displayValue = 1;
                }
                else{
                    displayValue = 2;
                }
                // The sort order is the one the toggle shows: checked is by date.
                fragment.applyScale(displayValue, sortToggle.isChecked() ? 2 : 1, heartRateOn, fullscreenMode);

                final int DisplayMode = displayValue;
                fragment.queueLuaCall(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETDISPLAY__", String.valueOf(DisplayMode));
                        // fullscreenMode is read when the queued call runs, not when Save is
                        // pressed.
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETFULLSCREEN__", String.valueOf(fullscreenMode));
                    }
                });



                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                        WatchApp.getInstance()
                ).edit();
                // Every value is stored as a string, with the heart rate stored as "true" or
                // "false".
                editor.putString("sp_clock_skin_size_offset",String.valueOf(sizeOffset));
                editor.putString("sp_clock_skin_display",String.valueOf(displayValue));
                editor.putString("sp_clock_skin_hr",String.valueOf(heartRateOn));
                editor.putString("sp_clock_skin_fullscreen",String.valueOf(fullscreenMode));
                editor.apply();
            }
        });

        dialog.show();
    }
}
