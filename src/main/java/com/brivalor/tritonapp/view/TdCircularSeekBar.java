/*
 * Adds skinning and four tick marks to the CircularSeekBar library widget. The constructor reads
 * the pointer radius, circle stroke width and halo border width attributes as floats and
 * multiplies them by display density. onDraw uses these values to draw short marks at the top,
 * right, bottom and left of the ring before the library draws. A skin's foreground color is
 * applied to the pointer, the halo and the progress arc, and the delegate tracks attach and
 * detach.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TritonApp;

public class TdCircularSeekBar extends CircularSeekBar implements Skinnable {
    /**
     * Defaults used when an attribute is absent, then multiplied by display density.
     */
    private static final float DEFAULT_POINTER_RADIUS = 7;
    private static final float DEFAULT_CIRCLE_STROKE_WIDTH = 5;
    private static final float DEFAULT_POINTER_HALO_BORDER_WIDTH = 2;

    // Dimensions read from the CircularSeekBar attributes
    private float mPointerRadius;
    private float mCircleStrokeWidth;
    private float mPointerHaloBorderWidth;

    // Drawable elements
    private final Paint mLinePaint;

    // Skinning
    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdCircularSeekBar(Context context) {
        this(context, null);
    }


    public TdCircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public TdCircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Built before skin(this) runs at the end of the constructor, so skinning can reach the
        // delegate.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // Read the dimensions needed for the custom drawing
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircularSeekBar, defStyle, 0);
        if (a != null) {
            float density = getResources().getDisplayMetrics().density;
            // Example: with no attribute and a density of 2.0, the radius is 7 * 2 = 14 px.
            mPointerRadius = a.getFloat(R.styleable.CircularSeekBar_pointer_radius, DEFAULT_POINTER_RADIUS) * density;
            mCircleStrokeWidth = a.getFloat(R.styleable.CircularSeekBar_circle_stroke_width, DEFAULT_CIRCLE_STROKE_WIDTH) * density;
            mPointerHaloBorderWidth = a.getFloat(R.styleable.CircularSeekBar_pointer_halo_border_width, DEFAULT_POINTER_HALO_BORDER_WIDTH) * density;
            a.recycle();
        }

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setDither(true);
        // Set to 3 px and not scaled by density, unlike the dimensions above.
        mLinePaint.setStrokeWidth(3);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);

        // Layout-editor previews skip the cast of the application context to TritonApp.
        if (!isInEditMode()) {
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSkinnableViewDelegate.onAttachedToWindow();
    }


    @Override
    public void onDetachedFromWindow() {
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }


    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }


    @Override
    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }


    @Override
    public void setBackground(Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            super.setBackgroundDrawable(drawable);
        } else {
            super.setBackground(drawable);
        }
    }


    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
    }


    @Override
    public ColorStateList getForegroundColors() {
        return ColorStateList.valueOf(getCircleProgressColor());
    }


    @Override
    public void setForegroundColor(ColorStateList colors) {
        // Only the default color is used, so any state-specific colors in the list are dropped.
        setForegroundColor(colors.getDefaultColor());
    }


    @Override
    public void setForegroundColor(@ColorInt int color) {
        setPointerColor(color);
        setPointerHaloColor(color);
        setPointerAlpha(255);
        // The pointer is fully opaque at rest and has alpha 135 while touched.
        setPointerAlphaOnTouch(155 - 20);
        setCircleProgressColor(color);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The custom marks are drawn first, so the library's circle and pointer paint over them.
        onCustomDraw(canvas);
        super.onDraw(canvas);
    }


    private void onCustomDraw(Canvas canvas) {
        // Moves the origin to the view centre so the marks can be drawn at plus or minus r on each
        // axis.
        canvas.translate(getWidth() / 2, getHeight() / 2);

        // Outer end of the marks, inset by the stroke width, the pointer radius and 1.5 halo
        // borders. Example: width 200 px at density 2 gives r = 100 - 10 - 14 - 6 = 70. Each mark
        // is 10 * 3/2 = 15 px long, so the top one runs from y = -70 to -55.
        float r = (getWidth() / 2f) - mCircleStrokeWidth - mPointerRadius - (1.5f * mPointerHaloBorderWidth);
        mLinePaint.setColor(getCircleColor());

        // Top
        canvas.drawLine(0, -r, 0, -r + (mCircleStrokeWidth * 3 / 2), mLinePaint);

        // Right
        canvas.drawLine(r - (mCircleStrokeWidth * 3 / 2), 0, r, 0, mLinePaint);

        // Bottom
        canvas.drawLine(0, r - (mCircleStrokeWidth * 3 / 2), 0, r, mLinePaint);

        // Left
        canvas.drawLine(-r, 0, -r + (mCircleStrokeWidth * 3 / 2), 0, mLinePaint);
        // Undoes the first translate before the library draws. Java integer division truncates
        // toward zero, so for a width of 201 the shifts are 100 and -100 and cancel exactly.
        canvas.translate(-getWidth() / 2, -getHeight() / 2);
    }


    public void updateSkin() {
        // Feeds the view's own saved state straight back into its restore path. What that
        // refreshes is decided by CircularSeekBar's restore code.
        onRestoreInstanceState(onSaveInstanceState());
    }
}
