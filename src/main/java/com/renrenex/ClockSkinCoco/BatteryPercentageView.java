/*
 * Text view that shows the battery charge as a percentage and colors it by level. At construction
 * it builds a flat threshold/color table from two resource arrays. While attached to a window it
 * listens for battery-change broadcasts, registering on attach and unregistering on detach. Each
 * broadcast recomputes the percentage, the text and the color.
 */
package com.renrenex.ClockSkinCoco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.BatteryManager;
import android.util.AttributeSet;

public class BatteryPercentageView extends android.support.v7.widget.AppCompatTextView {
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case Intent.ACTION_BATTERY_CHANGED:
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // EXTRA_LEVEL is a count out of EXTRA_SCALE, so it is normalized to 0–100 and
                    // the fraction is truncated; a level of 37 on a scale of 50 gives 74.
                    level = (int) (level * 100.0f / scale);
                    setText(formatPercentage(level));
                    setTextColor(colorForLevel(level));
                    break;
            }
        }
    };
    private int[] levelColors;

    public BatteryPercentageView(Context context) {
        this(context, null);
    }

    public BatteryPercentageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryPercentageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColorLevels(context);
    }

    private void initColorLevels(Context context) {
        Resources res = context.getResources();
        TypedArray colorLevels = res.obtainTypedArray(R.array.batterymeter_color_levels);
        TypedArray colorValues = res.obtainTypedArray(R.array.batterymeter_color_values);

        final int n = colorLevels.length();
        // Pairs are interleaved, with even slots holding an upper percent threshold and odd slots
        // its color; both resource arrays are read at the same index, and the level array's length
        // sets the pair count.
        levelColors = new int[n * 2];
        for (int i = 0; i < n; i++) {
            levelColors[i * 2] = colorLevels.getInt(i, 0);
            levelColors[i * 2 + 1] = colorValues.getColor(i, 0);
        }

        colorLevels.recycle();
        colorValues.recycle();
    }

    /**
     * Walks the pairs in order and stops at the first threshold at or above the percent. With
     * thresholds 15 and 100, 10% gets the first color and 50% the second. If none matches, the
     * last color read is kept, and an empty table gives 0.
     */
    private int colorForLevel(int percent) {
        int color = 0;
        for (int i = 0; i < levelColors.length; i += 2) {
            int thresh = levelColors[i];
            color = levelColors[i + 1];
            if (percent <= thresh) break;
        }
        return color;
    }

    private String formatPercentage(int level) {
        return String.valueOf(level) + "%";
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 监听电池事件
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // For a sticky broadcast such as ACTION_BATTERY_CHANGED, registerReceiver returns the
        // latest intent, which is fed straight to the receiver so the view is filled at once.
        Intent sticky = getContext().registerReceiver(batteryReceiver, filter);
        if (sticky != null) {
            // 初始触发一次
            batteryReceiver.onReceive(getContext(), sticky);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(batteryReceiver);
    }
}
