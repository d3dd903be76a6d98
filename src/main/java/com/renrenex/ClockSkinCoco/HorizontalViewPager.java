/*
 * Adds no behaviour to BaseViewPager; its two constructors forward to it, so it can be built in
 * code or inflated from a layout.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The horizontal pager of IdleFragment: notifications, clock, apps, timer and calculator.
 */
public class HorizontalViewPager extends BaseViewPager {

    public HorizontalViewPager(Context context) {
        super(context);
    }

    public HorizontalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
