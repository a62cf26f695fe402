// Stand-in for com.devadvance.circularseekbar.CircularSeekBar (the library is not available here): a
// small circular seek bar (circle, progress arc from the top clockwise, pointer) driven by touch.
package com.devadvance.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircularSeekBar extends View {

    /**
     * This stub's listener has only onProgressChanged, so the start and end of a touch are never
     * reported. The library's interface also declares onStartTrackingTouch and
     * onStopTrackingTouch.
     */
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);
    }

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleRect = new RectF();
    private final float mStrokeWidth;
    private final float mPointerRadius;
    private OnCircularSeekBarChangeListener mListener;
    private int mMax = 100;
    private int mProgress;
    private int mPointerAlpha = 255;
    private int mPointerAlphaOnTouch = 135;


    public CircularSeekBar(Context context) {
        this(context, null);
    }


    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Custom XML attributes in attrs are not read here, so colors and sizes always start at these
     * fixed defaults. The library reads its own styled attributes, such as circle and pointer
     * color.
     */
    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mStrokeWidth = 5 * density;
        mPointerRadius = 7 * density;
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(mStrokeWidth);
        mCirclePaint.setColor(Color.DKGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setColor(Color.CYAN);
        mPointerPaint.setColor(Color.CYAN);
        mPointerHaloPaint.setColor(Color.CYAN);
        mPointerHaloPaint.setAlpha(mPointerAlphaOnTouch);
    }


    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener l) { mListener = l; }
    public int getProgress()                    { return mProgress; }
    public int getCircleColor()                 { return mCirclePaint.getColor(); }
    public int getCircleProgressColor()         { return mProgressPaint.getColor(); }
    public void setCircleProgressColor(int c)   { mProgressPaint.setColor(c); invalidate(); }
    public void setPointerColor(int c)          { mPointerPaint.setColor(c); mPointerPaint.setAlpha(mPointerAlpha); invalidate(); }
    public void setPointerHaloColor(int c)      { mPointerHaloPaint.setColor(c); mPointerHaloPaint.setAlpha(mPointerAlphaOnTouch); invalidate(); }
    public void setPointerAlpha(int alpha)      { mPointerAlpha = alpha; mPointerPaint.setAlpha(alpha); invalidate(); }
    public void setPointerAlphaOnTouch(int a)   { mPointerAlphaOnTouch = a; mPointerHaloPaint.setAlpha(a); }


    public void setMax(int max) {
        mMax = Math.max(1, max);
        setProgress(mProgress);
    }


    public void setProgress(int progress) {
        setProgress(progress, false);
    }


    private void setProgress(int progress, boolean fromUser) {
        progress = Math.max(0, Math.min(progress, mMax));
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
            if (mListener != null) {
                mListener.onProgressChanged(this, progress, fromUser);
            }
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        float radius = (Math.min(getWidth(), getHeight()) / 2f) - mPointerRadius - mStrokeWidth;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mCircleRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(mCircleRect, mCirclePaint);

        float sweep = 360f * mProgress / mMax;
        canvas.drawArc(mCircleRect, -90, sweep, false, mProgressPaint);

        double angle = Math.toRadians(sweep - 90);
        float px = cx + (float) (radius * Math.cos(angle));
        float py = cy + (float) (radius * Math.sin(angle));
        if (isPressed()) {
            canvas.drawCircle(px, py, mPointerRadius * 1.5f, mPointerHaloPaint);
        }
        canvas.drawCircle(px, py, mPointerRadius, mPointerPaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setPressed(true);
                double degrees = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f)) + 90;
                setProgress((int) Math.round(((degrees + 360) % 360) * mMax / 360), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
