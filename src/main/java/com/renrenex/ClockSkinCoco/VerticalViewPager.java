/*
 * Turns ViewPager into a vertical pager without changing its paging logic. Every touch event is
 * mapped to swapped, rescaled coordinates before ViewPager sees it, and mapped back afterwards. A
 * page transformer then draws each horizontally placed page in a vertical slot. Scroll queries are
 * swapped the same way, so parents see only vertical scrolling, and children that can still scroll
 * vertically keep their drags.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewPager paging up and down. The pager itself still works horizontally: the touch events
 * reach it with x and y swapped (scaled to the other side), and each page is moved back from its
 * horizontal slot and shifted vertically by the same fraction of a page.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // reverseDrawingOrder is false, so pages are drawn in their natural order.
        setPageTransformer(false, new VerticalPageTransformer());
        // The edge glow of ViewPager is drawn on the left and right sides only.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Swaps x and y of the event, scaled so a full height maps to a full width. Applying it
     * twice gives back the original position.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Example for a pager 320 wide and 400 high: (100, 200) becomes (160, 125), and swapping
        // that again gives (100, 200). The event is changed in place, so every caller must swap it
        // back.
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Children get the event unswapped.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(swapXY(ev));
        // The parent offsets the event back after dispatch, so leave it as it came.
        swapXY(ev);
        return handled;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Never horizontal, so horizontal containers around this pager keep sideways drags.
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Moving up or down is possible exactly when the internal horizontal pager could move to
        // the previous or next page.
        return super.canScrollHorizontally(direction);
    }

    /**
     * ViewPager asks this before taking a drag, with the swapped event: dx is the vertical
     * move and x, y the swapped position. A child that can still scroll vertically keeps the drag.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Maps the swapped position back to real coordinates; at 320 by 400, a swapped (160, 125)
        // gives (100, 200). Multiplying before dividing limits the integer rounding.
        return childCanScrollVertically(v, checkV, dx, y * getWidth() / getHeight(), x * getHeight() / getWidth());
    }

    private boolean childCanScrollVertically(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            // Adding the scroll offsets turns the parent's coordinates into content coordinates
            // before the children are hit-tested.
            int scrolledX = x + v.getScrollX();
            int scrolledY = y + v.getScrollY();
            // Topmost child first, as ViewPager does.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (scrolledX >= child.getLeft() && scrolledX < child.getRight()
                        && scrolledY >= child.getTop() && scrolledY < child.getBottom()
                        && childCanScrollVertically(child, true, dy, scrolledX - child.getLeft(), scrolledY - child.getTop())) {
                    return true;
                }
            }
        }
        // The pager itself arrives with checkV false and is only searched; children are asked with
        // checkV true. A positive dy is a downward finger move, so the child must be able to
        // scroll up, hence -dy.
        return checkV && v.canScrollVertically(-dy);
    }

    private static class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // Cancel the horizontal slide, then move the page down by the same fraction.
            page.setTranslationX(page.getWidth() * -position);
            // Example: a page at position 1 sits one width to the right; a translationX of minus
            // one width brings it back, and a translationY of one height places it just below the
            // current page.
            page.setTranslationY(page.getHeight() * position);
        }
    }
}
