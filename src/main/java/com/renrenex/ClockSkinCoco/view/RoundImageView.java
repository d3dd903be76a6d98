/*
 * Draws the view's drawable clipped to a circle or a rounded rectangle by painting with a bitmap
 * shader instead of letting ImageView draw it. The constructor reads the shape and the corner
 * radius. onMeasure fixes a square size and radius for the circle shape, and onSizeChanged records
 * the full-view bounds for the rounded shape. onDraw rebuilds the shader from the current drawable
 * before each paint. Shape type and corner radius survive state saving through a Bundle that wraps
 * the parent's state.
 */
package com.renrenex.ClockSkinCoco.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.renrenex.ClockSkinCoco.R;

/**
 * An ImageView that draws its drawable as a circle or as a rounded rectangle.<br>
 * The shape type is read from the riv_type attribute:<br>
 * 0) circle<br>
 * 1) round rect<br>
 * The corner radius is read from riv_border_radius (10dp by default).
 */
public class RoundImageView extends AppCompatImageView {
    /**
     * Shape type values as read from the riv_type attribute; any other value draws a circle
     * with an identity shader scale.
     */
    protected static final int TYPE_CIRCLE = 0;
    private static final int TYPE_ROUND_RECT = 1;

    /**
     * Kept so onMeasure can read the circle size from resources.
     */
    private final Context context;

    /**
     * Shared anti-aliased paint whose shader updateShader replaces on every draw.
     */
    private final Paint paint;
    /**
     * Reused for each new shader; only a uniform scale is set, with no translation, so the bitmap
     * is anchored at the view's top-left corner.
     */
    private final Matrix shaderMatrix;
    private int shapeType;
    private int borderRadius;
    /**
     * Full-view rectangle for the rounded shape; assigned only in onSizeChanged, and only when the
     * shape is a round rect.
     */
    private RectF bounds;

    /**
     * Circle side and half-side in pixels, assigned only in onMeasure when the shape is a circle;
     * the circle is centred at (radius, radius).
     */
    private int size, radius;

    /*
     * Reads the shape type and the border radius from the AttributeSet.
     *
     * @param context  the context
     * @param attrs the attributes of the view
     */
    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        shaderMatrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);
        // The typed array must be recycled after the last read, so both values are read before
        // recycle is called.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        // The corner radius in pixels; the 10dp default becomes 20px at density 2.0.
        borderRadius = a.getDimensionPixelSize(R.styleable.RoundImageView_riv_border_radius,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        shapeType = a.getInt(R.styleable.RoundImageView_riv_type, TYPE_CIRCLE);
        a.recycle();
    }

    /**
     * Convert a drawable to a bitmap.
     */
    private Bitmap toBitmap(Drawable drawable) {
        // Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap;
        // Bitmap.createBitmap rejects a width or height of zero or less, so the drawable needs
        // positive intrinsic dimensions.
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Builds a clamped BitmapShader from the current drawable and scales it to the shape; with no
     * drawable the previous shader is kept.
     */
    private void updateShader() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        Bitmap source = toBitmap(drawable);
        Shader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float scale = 1.0f;
        switch (shapeType) {
            case TYPE_CIRCLE:
                // Scales the bitmap's shorter side to the circle size: a 192x128 bitmap in a 96px
                // circle gives 96/128 = 0.75, so the 128px side becomes 96px.
                int bSize = Math.min(source.getWidth(), source.getHeight());
                scale = size * 1.0f / bSize;
                break;
            case TYPE_ROUND_RECT:
                // Uses the larger of the two axis ratios so the bitmap covers the whole view: a
                // 100x100 bitmap in a 200x100 view gives max(2.0, 1.0) = 2.0, and the lower 100px
                // of the 200px-tall image fall outside the rectangle.
                scale = Math.max(getWidth() * 1.0f / source.getWidth(), getHeight() * 1.0f
                        / source.getHeight());
                break;
        }
        shaderMatrix.setScale(scale, scale);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a drawable nothing is painted; super.onDraw is never called, so ImageView's own
        // drawing does not happen.
        if(getDrawable() == null){
            return;
        }
        updateShader();
        // Any type other than round rect draws the circle.
        if (shapeType == TYPE_ROUND_RECT) {
            canvas.drawRoundRect(bounds, borderRadius, borderRadius, paint);
        } else {
            canvas.drawCircle(radius, radius, radius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the circle shape overrides measurement; the round rect keeps ImageView's measured
        // size.
        if (shapeType == TYPE_CIRCLE) {
            size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            size = (int) context.getResources().getDimension(R.dimen.roundlist_app_icon_size);
            // The side comes from the roundlist_app_icon_size dimension, so the view is that
            // square whatever size the layout asks for.
            radius = size / 2;
            setMeasuredDimension(size, size);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A Bundle is what onSaveInstanceState produces; any other Parcelable is handed straight
        // to the parent.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // These keys must match the ones written in onSaveInstanceState.
            super.onRestoreInstanceState(bundle.getParcelable("state_instance"));
            shapeType = bundle.getInt("state_type");
            borderRadius = bundle.getInt("state_border_radius");
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // size, radius and bounds are not saved because measure and layout set them again.
        Bundle bundle = new Bundle();
        bundle.putParcelable("state_instance", super.onSaveInstanceState());
        bundle.putInt("state_type", shapeType);
        bundle.putInt("state_border_radius", borderRadius);
        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on every size change so the rounded rectangle spans the current width and
        // height.
        if (shapeType == TYPE_ROUND_RECT) {
            bounds = new RectF(0, 0, getWidth(), getHeight());
        }
    }
}
