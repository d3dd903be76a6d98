/*
 * Tracks a one-axis drag on a child view, then either flings its content view off screen or
 * springs it back. The container forwards its intercept and touch events here. On ACTION_DOWN,
 * onInterceptTouchEvent asks the callback for the touched view and its content view. Once travel
 * along the axis passes touchSlop it returns true, and the container then sends later events to
 * onTouchEvent. That method moves the content view with the finger and, on release, reads the
 * shared VelocityTracker to pick settleView or animateBack. The orientation field decides X or Y
 * for every coordinate, velocity, size and translation helper.
 */
package com.renrenex.ClockSkinCoco;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import java.util.Objects;

class SwipeDismissTouchListener {
    /**
     * Static, so one stateless interpolator serves every instance.
     */
    private static final LinearInterpolator interpolator = new LinearInterpolator();

    private final Handler handler;
    private final SwipeDismissCallback callback;
    private final int orientation;
    /**
     * Floor that computeAlpha clamps to, so a view dragged past half its size is fully transparent
     * rather than negative.
     */
    private final float minAlpha = 0;

    /**
     * Pointer position on the axis at the down event. Once a swipe starts it is re-based to
     * pointer minus current translation, so translation always equals pointer minus downPosition.
     */
    private float downPosition;
    private float speed;
    /**
     * Pixels of travel along the axis before a drag counts as a swipe.
     */
    private float touchSlop;
    private boolean swiping;
    private boolean blocked;
    /**
     * Dismissability captured at the down event; onTouchEvent uses it to decide whether dragging
     * fades the view.
     */
    private boolean canDismiss;
    private final VelocityTracker velocityTracker;
    private View targetView;
    private Runnable pendingRunnable;
    private View contentView;

    /**
     * Lets the container map an event to a child, say whether that child may be dismissed, name
     * the view that is actually moved, and finish a dismiss or restore.
     */
    interface SwipeDismissCallback {
        View findTouchedView(MotionEvent ev);
        boolean isDismissable(View targetView);
        View getContentView(View targetView);
        void onSwipeStart(View targetView);
        void dismissView(View targetView);
        void restoreView(View targetView);
    }

    /**
     * pSpeed scales both fling thresholds in onTouchEvent; pMinimumTravel becomes touchSlop.
     */
    SwipeDismissTouchListener(int orientation, SwipeDismissCallback dismissCallback, float pSpeed, float pMinimumTravel) {
        callback = dismissCallback;
        // A Handler built with no arguments binds to the calling thread's Looper, so construct
        // this on a thread that has one, such as the UI thread.
        handler = new Handler();
        this.orientation = orientation;
        velocityTracker = VelocityTracker.obtain();
        speed = pSpeed;
        touchSlop = pMinimumTravel;
    }

    void setSpeed(float speed) {
        this.speed = speed;
    }

    void setTouchSlop(float touchSlop) {
        this.touchSlop = touchSlop;
    }

    /**
     * Returns true only while a swipe is under way, which tells the container to take over the
     * gesture.
     */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                blocked = false;
                targetView = callback.findTouchedView(ev);
                // Cleared on every down so motion from a previous gesture cannot feed this
                // gesture's fling decision.
                velocityTracker.clear();
                if (targetView != null) {
                    contentView = callback.getContentView(targetView);
                    canDismiss = callback.isDismissable(targetView);
                    velocityTracker.addMovement(ev);
                    downPosition = getPointerCoord(ev);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (targetView != null && !blocked) {
                    velocityTracker.addMovement(ev);
                    float coord = getPointerCoord(ev);
                    // Example: touchSlop 20 and down at 100. A move to 115 does nothing; a move to
                    // 125 starts the swipe.
                    if(Math.abs(coord - downPosition) > touchSlop) {
                        callback.onSwipeStart(targetView);
                        swiping = true;
                        // Example: the view is already at translation 30 and the pointer is at
                        // 125. downPosition becomes 95, so the first delta is 125 - 95 = 30 and
                        // the view does not jump.
                        downPosition = getPointerCoord(ev) - getTranslation(contentView);
                        cancelPending();
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Resets all gesture state so the next down starts fresh; swiping false also makes
                // the return false.
                swiping = false;
                targetView = null;
                contentView = null;
                blocked = false;
                cancelPending();
                break;

            default:
                break;
        }
        return swiping;
    }

    private void cancelPending() {
        if(pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    /**
     * Returns false when no swipe is active, so the container handles the event itself.
     */
    boolean onTouchEvent(MotionEvent ev) {
        if (blocked)
            return true;

        if(!swiping) {
            cancelPending();
            return false;
        }

        // Every event of an active swipe, including the release, is fed to the tracker so the
        // fling velocity includes the final motion.
        velocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                if(targetView != null) {
                    float delta = getPointerCoord(ev) - downPosition;
                    // A non-dismissable view rubber-bands, moving at most 15% of its size.
                    // Example: size 400 gives a cap of 60. A finger offset of 200 gives 60 *
                    // sin(pi/4), about 42. An offset of 400 or more gives ±60.
                    if (!callback.isDismissable(targetView)) {
                        float size = getSize(contentView);
                        float maxBounce = 0.15f * size;
                        if (Math.abs(delta) >= size)
                            delta = delta > 0 ? maxBounce : -maxBounce;
                        else
                            delta = maxBounce * ((float) Math.sin(Math.PI / 2 * (delta / size)));
                    }

                    setTranslation(contentView, delta);
                    // Alpha follows canDismiss from the down event; a view that cannot be
                    // dismissed keeps its alpha and only moves.
                    updateViewAlpha(contentView, canDismiss);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(targetView != null) {
                    // Units of 1000 give pixels per second, capped at speed * 2000. Example: speed
                    // 1 gives a cap of 2000 px/s and a fling minimum of 100 px/s.
                    velocityTracker.computeCurrentVelocity(1000, speed * 2000f);
                    float minFlingVelocity = speed * 100f;
                    float velocity = getVelocity(velocityTracker);
                    float crossVelocity = getCrossVelocity(velocityTracker);
                    // A dismiss needs an along-axis speed above the minimum, greater than the
                    // cross-axis speed, and in the same direction the view is already displaced.
                    // Example: translation +50 with velocity -800 px/s springs back.
                    boolean dismiss = Math.abs(velocity) > minFlingVelocity
                            && Math.abs(velocity) > Math.abs(crossVelocity)
                            && (velocity>0 == getTranslation(contentView) > 0);
                    if (dismiss) {
                        // Even a valid fling restores a view the callback now reports as not
                        // dismissable.
                        if (callback.isDismissable(targetView))
                            settleView(targetView, velocity);
                        else {
                            callback.restoreView(targetView);
                            animateBack(targetView);
                        }
                    } else {
                        callback.restoreView(targetView);
                        animateBack(targetView);
                    }
                }
                return true;

            default:
                return true;
        }
    }

    /**
     * Moves the content view by its full size and lets DismissEndListener call dismissView at the
     * end. The target is negative for negative velocity, for zero velocity with negative
     * translation, and for zero velocity and zero translation in vertical orientation; otherwise
     * it is positive.
     */
    void settleView(final View targetView, float velocity) {
        final View contentView = callback.getContentView(targetView);
        final boolean useAlpha = callback.isDismissable(targetView);
        final float toPosition;
        if(velocity < 0 || (velocity == 0 && getTranslation(contentView) < 0) ||
                (velocity == 0 && getTranslation(contentView) == 0 && orientation == LinearLayout.VERTICAL))
            toPosition = -getSize(contentView);
        else
            toPosition = getSize(contentView);

        // Duration is the time to cover the remaining distance at the fling speed, capped at 400
        // ms. Example: size 400, translation 100, velocity 1500 gives 1000 * 300 / 1500 = 200 ms;
        // velocity 500 gives 600, capped to 400. Zero velocity uses the fixed 200 ms.
        final int durationFixed = 200;
        int duration;
        if(velocity != 0) {
            final int durationMax = 400;
            duration = (int) (1000 * Math.abs(toPosition - getTranslation(contentView)) / Math.abs(velocity));
            duration = Math.min(durationMax, duration);
        } else
            duration = durationFixed;

        // A hardware layer keeps fading cheap during the animation; DismissEndListener removes it.
        contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ObjectAnimator animator = createTranslationAnimator(contentView, toPosition);
        animator.setInterpolator(interpolator);
        animator.setDuration(duration);
        animator.addListener(new DismissEndListener(targetView, contentView));
        animator.addUpdateListener(new ViewAlphaUpdateListener(contentView, useAlpha));
        animator.start();
    }

    /**
     * Returns to translation 0 over 150 ms with the default interpolator. Alpha is updated on
     * every frame and once more at the end, so the view finishes at the alpha for translation 0,
     * which is 1.
     */
    private void animateBack(final View targetView) {
        final View contentView = callback.getContentView(targetView);
        final boolean useAlpha = callback.isDismissable(targetView);

        ObjectAnimator animator = createTranslationAnimator(contentView, 0);
        animator.setDuration(150);
        animator.addUpdateListener(new ViewTranslationUpdateListener(contentView, useAlpha));
        animator.addListener(new ViewResetEndListener(contentView, useAlpha));
        animator.start();
    }

    // Fades out linearly over half the view size in either direction
    private float computeAlpha(View view) {
        float size = getSize(view);
        float visibleScreenDim = 0.5f * size;
        float translation = getTranslation(view);
        float startOffset = 0;

        // Example: size 400 gives a fade distance of 200. Translation 100 or -100 gives 0.5; 200
        // or more in either direction clamps to minAlpha.
        float translationCoef = 1;
        if (translation >= startOffset)
            translationCoef = 1 - (translation - startOffset) / visibleScreenDim;
        else if (translation < size)
            translationCoef = 1 + (startOffset + translation) / visibleScreenDim;
        return Math.max(minAlpha, translationCoef);
    }

    private class ViewResetEndListener extends AnimatorListenerAdapter {
        final View view;
        final boolean useAlpha;

        ViewResetEndListener(View view, boolean useAlpha) {
            this.view = view;
            this.useAlpha = useAlpha;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            updateViewAlpha(view, useAlpha);
        }
    }

    /**
     * The hardware layer is kept only while the view is partly transparent and is dropped at
     * exactly 0 or 1. Parents are invalidated even when alpha is not applied.
     */
    private void updateViewAlpha(View contentView, boolean useAlpha) {
        if(useAlpha) {
            float alpha = computeAlpha(contentView);
            if(alpha!=0 && alpha!=1)
                contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            else
                contentView.setLayerType(View.LAYER_TYPE_NONE, null);

            contentView.setAlpha(computeAlpha(contentView));
        }
        invalidateParents(contentView);
    }

    private class DismissEndListener extends AnimatorListenerAdapter {
        final View swipedView;
        final View contentView;

        DismissEndListener(View targetView, View contentView) {
            this.swipedView = targetView;
            this.contentView = contentView;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // dismissView runs only after the content view has reached its off-screen position;
            // the layer is then released.
            callback.dismissView(swipedView);
            contentView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    private class ViewTranslationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        final View view;
        final boolean useAlpha;

        ViewTranslationUpdateListener(View view, boolean useAlpha) {
            this.view = view;
            this.useAlpha = useAlpha;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            updateViewAlpha(view, useAlpha);
        }
    }

    private class ViewAlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        final View view;
        final boolean useAlpha;

        ViewAlphaUpdateListener(View view, boolean useAlpha) {
            this.view = view;
            this.useAlpha = useAlpha;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            updateViewAlpha(view, useAlpha);
        }
    }

    /**
     * Starts from the view's layout bounds, which are in the parent's coordinates.
     */
    private static void invalidateParents(View view) {
        invalidateParentRect(view, new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
    }

    private static void invalidateParentRect(View view, RectF rect) {
        // Walks up through every ancestor that is a View. Each one maps the rectangle through its
        // own matrix and invalidates that region.
        while (view.getParent()!=null && view.getParent() instanceof View) {
            view = (View) view.getParent();
            view.getMatrix().mapRect(rect);
            // floor and ceil round outward so fractional edges are still redrawn.
            view.invalidate((int) Math.floor(rect.left), (int) Math.floor(rect.top), (int) Math.ceil(rect.right), (int) Math.ceil(rect.bottom));
        }
    }

    private float getPointerCoord(MotionEvent ev) {
        return orientation == LinearLayout.HORIZONTAL ? ev.getX() : ev.getY();
    }

    private float getVelocity(VelocityTracker velocityTracker) {
        return orientation == LinearLayout.HORIZONTAL ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
    }

    private float getCrossVelocity(VelocityTracker velocityTracker) {
        return orientation == LinearLayout.HORIZONTAL ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
    }

    private float getTranslation(View targetView) {
        return orientation == LinearLayout.HORIZONTAL ? targetView.getTranslationX() : targetView.getTranslationY();
    }

    private float getSize(View targetView) {
        // Uses the measured size, which is zero before the view has been measured.
        return orientation == LinearLayout.HORIZONTAL ? targetView.getMeasuredWidth() : targetView.getMeasuredHeight();
    }

    private ObjectAnimator createTranslationAnimator(View targetView, float toPosition) {
        return ObjectAnimator.ofFloat(targetView,
                orientation == LinearLayout.HORIZONTAL ? "translationX" : "translationY", toPosition);
    }

    private void setTranslation(View targetView, float translation) {
        if(orientation == LinearLayout.HORIZONTAL)
            targetView.setTranslationX(translation);
        else
            targetView.setTranslationY(translation);
    }
}
