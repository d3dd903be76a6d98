/*
 * A horizontal, centred row of dots that shows which page a ViewPager is on, with one dot per
 * adapter item. The constructor reads the XML attributes, fills in defaults and inflates one
 * animator for the selected dot and one for unselected dots. setViewPager rebuilds the dots,
 * subscribes to page changes and selects the pager's current item. onPageSelected moves the
 * selected drawable and animation from the dot at currentPage to the new position. All dots share
 * the same two Animator instances, and each is pointed at a new dot before it starts.
 */
package com.renrenex.ClockSkinCoco;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

public class PageCircleIndicator extends LinearLayout
		implements ViewPager.OnPageChangeListener {

	/**
	 * -1 means "not set"; initDefaults turns any negative size or margin into 5 dp.
	 */
	private int indicatorMargin = -1;
	private int dotWidth = -1;
	private int dotHeight = -1;
	/**
	 * 0 means no reverse animator was given; initDefaults then builds one by playing the selected
	 * animator backwards.
	 */
	private int unselectedAnimatorRes = 0;
	private int selectedAnimatorRes = R.animator.scale_with_alpha;
	private int selectedDrawableRes = R.drawable.white_radius;
	private int unselectedDrawableRes = R.drawable.white_radius;

	private Animator unselectedAnimator;
	private Animator selectedAnimator;
	private ViewPager viewPager;
	/**
	 * Index of the dot now drawn as selected; onPageSelected reads it to turn the old dot back to
	 * unselected.
	 */
	private int currentPage = 0;

	public PageCircleIndicator(Context context) {
		super(context);
		init(context, null);
	}

	public PageCircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * With null attrs the -1 markers stay and become 5 dp later, but with XML attrs a missing
	 * ci_width falls back to a raw 3 px, not 5 dp.
	 */
	private void readAttributes(Context ctx, AttributeSet attrs){
		if(attrs == null) return;
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.PageCircleIndicator);
		dotWidth = typedArray.getDimensionPixelSize(R.styleable.PageCircleIndicator_ci_width, 3);
		dotHeight = typedArray.getDimensionPixelSize(R.styleable.PageCircleIndicator_ci_height, 3);
		indicatorMargin = typedArray.getDimensionPixelSize(R.styleable.PageCircleIndicator_ci_margin, 8);

		selectedAnimatorRes = typedArray.getResourceId(R.styleable.PageCircleIndicator_ci_animator, R.animator.scale_with_alpha);
		unselectedAnimatorRes = typedArray.getResourceId(R.styleable.PageCircleIndicator_ci_animator_reverse, 0);

		selectedDrawableRes = typedArray.getResourceId(R.styleable.PageCircleIndicator_ci_drawable, R.drawable.white_radius);
		unselectedDrawableRes = typedArray.getResourceId(R.styleable.PageCircleIndicator_ci_drawable_unselected, selectedDrawableRes);

		// The TypedArray must be recycled once read, and every value is copied into fields before
		// this call.
		typedArray.recycle();
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		readAttributes(context, attrs);
		// Attributes are read before defaults are applied, so initDefaults fills in only what the
		// attributes left unset.
		initDefaults(context);
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		currentPage = 0; // addDots selects the first dot
		addDots(viewPager);
		this.viewPager.addOnPageChangeListener(this);
		onPageSelected(viewPager.getCurrentItem());
	}

	private void initDefaults(Context context){
		dotWidth = dotWidth < 0 ? dpToPx(5):dotWidth;
		dotHeight = dotHeight < 0 ? dpToPx(5):dotHeight;
		indicatorMargin = indicatorMargin < 0 ? dpToPx(5):indicatorMargin;

		selectedAnimatorRes = selectedAnimatorRes == 0 ? R.animator.scale_with_alpha: selectedAnimatorRes;
		selectedAnimator = AnimatorInflater.loadAnimator(context, selectedAnimatorRes);

		// ReverseInterpolator maps progress 0 to 1 and 1 to 0, so the unselected dot plays the
		// selected animation in reverse.
		if(unselectedAnimatorRes == 0){
			unselectedAnimator = AnimatorInflater.loadAnimator(context, selectedAnimatorRes);
			unselectedAnimator.setInterpolator(new ReverseInterpolator());
		}
		else
			unselectedAnimator = AnimatorInflater.loadAnimator(context, unselectedAnimatorRes);

		selectedDrawableRes = selectedDrawableRes == 0 ? R.drawable.white_radius : selectedDrawableRes;
		unselectedDrawableRes = unselectedDrawableRes == 0 ? selectedDrawableRes : unselectedDrawableRes;
	}

	/**
	 * Adding 0.5 rounds to the nearest pixel; for example, 5 dp at density 1.5 gives 7.5 + 0.5 = 8
	 * px.
	 */
	private int dpToPx(float dp) {
		float density = getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Dynamically add dots to the LinearLayout that represents the pager indicator.
	 * @param viewPager The ViewPager that is used with the indicator.
	 */
	private void addDots(ViewPager viewPager){
		// Old dots are cleared first, so binding a pager again does not add duplicate dots.
		removeAllViews();

		if(viewPager.getAdapter() != null){
			int count = viewPager.getAdapter().getCount();
			// With zero items the indicator stays empty, and onPageSelected returns early for that
			// same case.
			if(count <= 0) return;

			addDot(selectedDrawableRes, selectedAnimator);

			for (int i = 1; i < count; i++){
				addDot(unselectedDrawableRes, unselectedAnimator);
			}
		}
	}

	private void addDot(int drawable, Animator animator){
		// Ending a running animator moves its current target to the final values before the shared
		// instance is pointed at the next dot, so earlier dots rest in the animation's end state.
		if(animator.isRunning())
			animator.end();

		View dot = new View(getContext());
		dot.setBackgroundResource(drawable);
		// This addView overload builds LinearLayout.LayoutParams with the given width and height,
		// which is why the cast below holds.
		addView(dot, dotWidth, dotHeight);
		LayoutParams dotLayoutParams = (LayoutParams) dot.getLayoutParams();
		dotLayoutParams.leftMargin = indicatorMargin;
		dotLayoutParams.rightMargin = indicatorMargin;
		dot.setLayoutParams(dotLayoutParams);
		animator.setTarget(dot);
		animator.start();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		if (viewPager.getAdapter() == null || viewPager.getAdapter().getCount() <= 0)
			return;
		// Both shared animators are ended before being pointed at new dots, so an unfinished
		// change snaps to its final state instead of stopping halfway.
		if (unselectedAnimator.isRunning()) unselectedAnimator.end();
		if (selectedAnimator.isRunning()) selectedAnimator.end();
		View currentDot = getChildAt(currentPage);
		currentDot.setBackgroundResource(unselectedDrawableRes);
		unselectedAnimator.setTarget(currentDot);
		unselectedAnimator.start();
		// The position must be below the child count, since getChildAt returns null outside that
		// range.
		View selectedDot = getChildAt(position);
		selectedDot.setBackgroundResource(selectedDrawableRes);
		selectedAnimator.setTarget(selectedDot);
		selectedAnimator.start();
		currentPage = position;
	}

	private class ReverseInterpolator implements Interpolator {

		@Override
		public float getInterpolation(float value) {
			// For input from 0 to 1 this equals 1 - value, so a reverse animator at 0.25 progress
			// sits where the original would be at 0.75.
			return Math.abs(1.0f - value);
		}
	}
}
