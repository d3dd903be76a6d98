/*
 * Draws a scroll indicator as a thin arc near the view's edge: a faint 80° track from 320° to 400°
 * and a brighter 25° segment inside it, with angles running clockwise from the 3 o'clock position.
 * updateProgress moves the segment's start according to list position, and updateBounds sets the
 * drawing rectangle. updateBounds must be called before the first draw, because arcBounds is only
 * created there. Neither update method invalidates the view, so the caller must trigger a redraw.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleScroller extends View {

    private Paint backgroundPaint, progressPaint; // Paint工具
    private int centerX = 0; // 中心X坐标
    private int centerY = 0; // 中心Y坐标
    private RectF arcBounds; // 圆弧矩形

    private float progressStartAngle = 320.0f; // 圆弧进度起始角度
    private float progressSweep = 0.0f; // 圆弧进度扫过角度

    public CircleScroller(Context context) {
        super(context);
        initPaints();
    }

    public CircleScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CircleScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    // 初始化画笔
    private void initPaints() {
        backgroundPaint = new Paint();
        progressPaint = new Paint();

        progressStartAngle = 320.0f;
        // Fixed segment length that replaces the field's initial 0; the progress formula subtracts
        // it from 80 so the segment stays within the track.
        progressSweep = 25.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        backgroundPaint.setColor(getContext().getResources().getColor(R.color.bluelight));
        backgroundPaint.setStrokeWidth(6);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setDither(true);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        // An alpha of 70 out of 255 dims the track so the full-strength progress segment drawn
        // next stands out over it.
        backgroundPaint.setAlpha(70);
        canvas.drawArc(arcBounds, 320, 80, false, backgroundPaint);
        canvas.save();

        // 绘制进度
        progressPaint.setColor(getContext().getResources().getColor(R.color.bluelight));
        progressPaint.setStrokeWidth(6);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawArc(arcBounds, progressStartAngle, progressSweep, false, progressPaint);

        canvas.restore();
    }

    // 进度更新
    public void updateProgress(int firstVisible, int visibleCount, int totalCount) {
        if (totalCount > visibleCount) {
            // The start moves across the 80° track minus the 25° sweep, which keeps the arc's end
            // near 400° (40°). With 10 of 110 items shown from item 50, the start is
            // 50*55/100+320 = 347.5. When all items are shown the angle stays unchanged, which
            // avoids dividing by zero.
            progressStartAngle = firstVisible * (80.0f - progressSweep) / (totalCount - visibleCount) + 320.0f;
        }
    }

    // 大小变化
    public void updateBounds(int width, int height) {
        centerX = width / 2;
        centerY = height / 2;

        float strokeWidth = 6;
        // The inset equals the stroke width so the 6px round-capped stroke, centered on the oval's
        // outline, is not clipped by the view's edges.
        float padding = strokeWidth;

        // 定义圆弧绘制的边界矩形
        arcBounds = new RectF(padding, padding, centerX * 2 - padding, centerY * 2 - padding);
    }


}
