/*
 * A digit picker fixed to 0–9 that wraps around and restyles the views inside the platform
 * NumberPicker. Each addView overload passes the new child to styleChildViews. That method makes
 * EditText children larger and orange, then sets the divider colour again through reflection.
 * Focus is blocked for descendants, so the keyboard never opens.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Field;

public final class NumberPicker extends android.widget.NumberPicker {
    public NumberPicker(Context context, AttributeSet attrs) {
        // With wrapping on, scrolling past 9 lands on 0 and scrolling below 0 lands on 9.
        super(context, attrs);
		/*
		 *  Set the minimum and maximum values of the NumberPicker.
		 */
        this.setMaxValue(9);
        this.setMinValue(0);

        this.setWrapSelectorWheel(true);
		/*
		 *  Prevent the keyboard from popping up when the NumberPicker gets focused.
		 */
        this.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Runs once for every added child, so the divider colour is set again on each add; children
     * that are not an EditText still trigger that divider step.
     */
    private final void styleChildViews(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setTextSize(45.0F);
            ((EditText) view).setTextColor(ContextCompat.getColor(this.getContext(), R.color.holo_orange_dark));
        }

		/*
		 *  Set the color of the divider that's displayed on top and bottom of the selected number.
		 */
        this.setDividerColor(ContextCompat.getColor(this.getContext(), R.color.holo_orange_dark));
    }

    /**
     * If any reflection step fails, the stack trace is printed and the picker keeps its default
     * divider.
     */
    private final void setDividerColor(int color) {
        // The divider drawable is a private field of the framework NumberPicker, so it is set by reflection.
        try {
            // Looked up by name on the framework class rather than on this subclass, because
            // getDeclaredField only sees fields declared on that exact class.
            Class<?> picker = Class.forName("android.widget.NumberPicker");
            Field divider = picker.getDeclaredField("mSelectionDivider");
            divider.setAccessible(true);
            ColorDrawable colorDrawable = new ColorDrawable(color);
            divider.set(this, colorDrawable);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each overload lets the parent add the child first and then styles it, so children added
     * through any of these three signatures get the same look.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        this.styleChildViews(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        this.styleChildViews(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        this.styleChildViews(child);
    }
}
