package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The horizontal pager of IdleFragment: notifications, clock, apps, tools and settings.
 */
public class HorizontalViewPager extends BaseViewPager {

    public HorizontalViewPager(Context context) {
        super(context);
    }

    public HorizontalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
