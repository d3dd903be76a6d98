/*
 * A list row layout that takes a scale value from the ProximityScaling mechanism and applies it to
 * its icon child. onFinishInflate looks up the icon view, so setScalingAnimatorValue only works
 * after inflation has finished. The last value given is kept and read back through
 * getCurrentProximityValue.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 带缩放效果的应用列表项布局。
 * 管理应用图标的缩放。
 */
public class AppListItemLayout extends LinearLayout implements com.android.support.wearable.myView.ProximityScaling.ScalableItem {
    private float currentProximityValue;
    private ImageView appIcon;

    public AppListItemLayout(Context context) {
        this(context, null);
    }

    public AppListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getCurrentProximityValue() {
        return currentProximityValue;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        appIcon = findViewById(R.id.app_icon);
        TextView appName = findViewById(R.id.app_name);
    }

    @Override
    public float getProximityMinValue() {
        // These bounds are reported to the scaling mechanism: at 1.0 the icon keeps its natural
        // size, and at 1.6 (the max below) it is 60% larger.
        return 1.00f;
    }

    @Override
    public float getProximityMaxValue() {
        return 1.6f;
    }

    @Override
    public void setScalingAnimatorValue(float value) {
        currentProximityValue = value;

        // 缩放图标
        appIcon.setScaleX(value);
        appIcon.setScaleY(value);
    }
}
