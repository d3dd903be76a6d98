/*
 * Keeps a text view showing the current weekday and date. Attaching registers a receiver for
 * minute ticks and for clock, date and time zone changes, then formats at once; detaching
 * unregisters the receiver. Attach and detach must stay paired, because each attach registers the
 * same receiver again.
 */
package com.renrenex.ClockSkinCoco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.AppCompatTextView;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import java.util.Date;
import java.util.Locale;

/**
 * Shows the day of the week and the date, e.g. "Mon, Jan 5" in English, in the local format.
 * While attached it is updated on each time tick and on time, date and time zone changes.
 */
public class DateView extends AppCompatTextView {
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDate();
        }
    };

    public DateView(Context context) {
        super(context);
    }

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateDate() {
        // The pattern is rebuilt on each update, so a locale change shows on the next tick. The
        // skeleton asks for the short weekday, short month and day; the locale decides their order
        // and separators.
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd");
        setText(DateFormat.format(pattern, new Date()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        getContext().registerReceiver(timeReceiver, filter);
        // Formats now, since the first tick may be up to a minute away.
        updateDate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(timeReceiver);
    }
}
