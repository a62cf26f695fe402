package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * A RecyclerView on which TritonApp applies a skin.
 * <p></p>
 * How to use: Create a RecyclerView in a XML layout as you would normally do, but use "TdRecyclerView"
 * instead of "RecyclerView".
 */
public class TdRecyclerView extends RecyclerView implements Skinnable {

    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdRecyclerView(Context context) {
        this(context, null);
    }


    public TdRecyclerView(Context context, AttributeSet attrs) {
        // Passes defStyleAttr 0, so only the XML attributes and the RecyclerView defaults apply.
        this(context, attrs, 0);
    }


    public TdRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The delegate gets the same defStyleAttr as super, so both resolve attributes from the
        // same style.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyleAttr);
        // The TritonApp cast and skin call are skipped in layout previews.
        if (!isInEditMode()) {
            // Style with TritonApp object
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }

    // To implement the Skinnable interface
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    protected void onAttachedToWindow() {
        // The delegate is notified after super on attach and before super on detach, so it only
        // runs while attached.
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
    public void setBackground(Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            super.setBackgroundDrawable(background);
        else
            super.setBackground(background);
    }


    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
    }


    /**
     * Foreground colour calls are ignored. Callers reading getForegroundColors must handle null.
     */
    @Override
    public void setForegroundColor(@ColorInt int color) {
        // This view does not support setting foreground color
    }


    @Override
    public void setForegroundColor(ColorStateList colorStateList) {
        // This view does not support setting foreground color
    }


    @Override
    public ColorStateList getForegroundColors() {
        // This view does not support setting foreground color
        return null;
    }

}
