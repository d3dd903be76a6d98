/*
 * Pager that reports single taps as clicks on the current page while keeping its swipe behavior.
 * Every touch event passes through an OnTouchListener into a GestureDetector, and the detector's
 * listener calls the registered OnItemClickListener with the current page index. Because the touch
 * listener returns false, the pager's own touch handling still runs after the detector has seen
 * each event.
 */
package com.renrenex.ClockSkinCoco;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 带点击监听器功能的 ViewPager。
 * 允许检测到单次点击手势。
 */
public class ClickableViewPager extends BaseViewPager {
    
    /**
     * 页面项点击监听器的接口。
     */
    public interface OnItemClickListener {
        /**
         * 调用时检测到对当前页面的点击。
         * @param position 当前页面位置的从零开始的索引。
         */
        void onItemClick(int position);
    }

    private OnItemClickListener itemClickListener;

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGestureDetector();
    }

    /**
     * 初始化手势检测器以检测点击事件。
     */
    private void setupGestureDetector() {
        // 创建手势检测器
        GestureDetector gestureDetector = new GestureDetector(getContext(), new TapGestureListener());
        
        // 设置触摸监听器处理手势检测
        setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility") // 对此自定义视图抑制警告
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // 将触摸事件传递给手势检测器
                gestureDetector.onTouchEvent(event);
                // 返回false让视图自身的触摸处理继续进行以便滚动
                return false;
            }
        });
    }

    /**
     * 用于检测单次点击事件的私有手势监听器。
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // 检测到单次点击时通知点击监听器
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getCurrentItem());
            }
            return true;
        }
    }

    /**
     * 设置页面项点击事件的监听器。
     * @param listener 要附加的点击监听器
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Only one listener is held, and a new one replaces the old; passing null turns click
        // reporting off.
        itemClickListener = listener;
    }

}
