/*
 * Stand-in for the Cocos2d-x engine's GL view, which is not served and not rebuilt here. A plain
 * View that draws one solid circle where the skin would be; no GL. queueEvent runs the event on
 * the main thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Cocos2dxRenderer renderer;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        facePaint.setColor(0xFF1E3A5F);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, facePaint);
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        this.renderer = renderer;
    }

    public void queueEvent(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * These only log, whereas GLSurfaceView, which the engine's view extends, pauses and resumes
     * its rendering thread.
     */
    public void onPause() {
        Log.d("Cocos", "GL view paused, renderer " + renderer);
    }

    public void onResume() {
        Log.d("Cocos", "GL view resumed, renderer " + renderer);
    }
}
