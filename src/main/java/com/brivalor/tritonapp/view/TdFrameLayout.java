/*
 * Gives FrameLayout the skinning hooks. The application skins it when it is built, the delegate is
 * told about attach and detach, and background calls reach the View's own background. It has no
 * foreground: getForegroundColors returns null and both setters ignore their input.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * A FrameLayout that supports skinning.<br>
 * The view is skinned by the application when created; it has no foreground colors.
 */
public class TdFrameLayout extends FrameLayout implements Skinnable {

    // Skinning
    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdFrameLayout(Context context) {
        this(context, null);
    }


    public TdFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public TdFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Built before the application skins the view, so any skinning call, such as
        // getBackgroundResource, finds it.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // Layout-editor previews skip skinning, which casts the application context to TritonApp.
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
        // The delegate is told before the superclass detaches, the reverse of the attach order.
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
        // View.setBackground exists only from API 16, so older releases use the deprecated
        // setBackgroundDrawable.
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
        // Callers get null rather than a color list, so code that reads foreground colors has to
        // allow for it.
        return null;
    }


    @Override
    public void setForegroundColor(ColorStateList colors) {
        // Do nothing
    }


    @Override
    public void setForegroundColor(@ColorInt int color) {
        // Do nothing
    }
}
