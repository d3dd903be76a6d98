/*
 * Adds nothing to ViewPager; it only forwards both constructors, the one used from code and the
 * one layout inflation calls with XML attributes.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Common base of the launcher's horizontal pagers.
 */
public class BaseViewPager extends ViewPager {

    public BaseViewPager(Context context) {
        super(context);
    }

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
