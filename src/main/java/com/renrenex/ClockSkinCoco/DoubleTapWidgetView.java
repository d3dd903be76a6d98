/*
 * Intercepts touches on a hosted widget so that a double tap, or a touch lifted more than 300 ms
 * after it went down, asks the user to confirm deletion. The stored long-click listener runs only
 * after that confirmation. The "widgetdouble" preference, on by default, turns the check on and
 * off.
 */
package com.renrenex.ClockSkinCoco;

import android.app.AlertDialog;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

public class DoubleTapWidgetView extends AppWidgetHostView {
    /**
     * Time of the last ACTION_DOWN in milliseconds; starting at 0 means the first touch never
     * counts as a double tap.
     */
    private long lastTapTime;
    /**
     * Kept here instead of being handed to View, so only the confirmed gesture ever calls it.
     */
    private View.OnLongClickListener longClickListener;
    private final Context ownerContext;

    public DoubleTapWidgetView(Context context) {
        super(context);

        ownerContext = context;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean doubleTap = false;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Two downs less than 300 ms apart count as a double tap, for example downs at
                // 1000 and 1250 ms.
                if (System.currentTimeMillis() - lastTapTime < 300) {
                    doubleTap = true;
                }
                lastTapTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                // An up more than 300 ms after the last down counts as a long press, for example a
                // down at 1000 and an up at 1400 ms.
                if (System.currentTimeMillis() - lastTapTime > 300) {
                    doubleTap = true;
                }
                break;
        }
        // Read on every intercepted event, so a changed preference takes effect on the next touch.
        boolean allow_double = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).getBoolean("widgetdouble",true);

        // double tap or long press detected - confirm, then fire onLongClick
        if (doubleTap && allow_double) {
            new AlertDialog.Builder(ownerContext)
                    .setTitle(R.string.delete_widget)
                    .setMessage(R.string.are_you_sure)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // longClickListener must have been set by the time the user confirms.
                            longClickListener.onLongClick(DoubleTapWidgetView.this);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .show();
            // Returning true takes the gesture away from the widget's children; otherwise touches
            // pass through to the widget.
            return true;
        }
        return false;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        longClickListener = l;
    }
}
