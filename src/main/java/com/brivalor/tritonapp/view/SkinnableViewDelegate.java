/*
 * Held by a skinnable view; it records the view's initial look and re-skins the view when a
 * skin-update broadcast arrives. The constructor captures the layout background resource, a
 * plain-color background if there is one, and the foreground colors. The owning view forwards its
 * attach and detach callbacks, so the delegate is registered only while the view is attached. On
 * each broadcast, onReceive first restores the captured colors and then asks the application to
 * apply the skin. Each skin therefore starts from the layout's defaults rather than from the
 * previous skin.
 */
package com.brivalor.tritonapp.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TritonApp;
import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.util.Assert;

/**
 *  Skinnable view delegate.
 */
public class SkinnableViewDelegate extends BroadcastReceiver
{
    /**
     * Marks that no plain background color was captured.
     */
    private static final int INVALID_COLOR = Integer.MIN_VALUE;
    private static final IntentFilter SKIN_UPDATED_INTENT_FILTER = new IntentFilter("com.brivalor.TritonApp.action.SKIN_UPDATED");

    private final ColorStateList mInitialForegroundColors;
    private final LocalBroadcastManager mLocalBroadcastManager;
    private int mInitialBackgroundColor = INVALID_COLOR;
    private final int mInitialBackgroundRes;
    private final View mSkinnableView;


    public SkinnableViewDelegate(View skinnableView, AttributeSet attrs, int defStyleAttr)
    {
        // Keep the target view
        Assert.assertNotNull(skinnableView);
        // The view is later cast to Skinnable in the constructor and in onReceive.
        Assert.assertTrue(skinnableView instanceof Skinnable);
        mSkinnableView = skinnableView;

        // getContext reads mSkinnableView, so that field must be set first.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());

        // Keep the default background (can be a drawable or a color)
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TdView, defStyleAttr, 0);
        // 0 when the layout sets no background.
        mInitialBackgroundRes = typedArray.getResourceId(R.styleable.TdView_android_background, 0);
        typedArray.recycle();

        Drawable defaultBackground = mSkinnableView.getBackground();
        if (defaultBackground instanceof ColorDrawable) {
            // Only a ColorDrawable background is recorded; other drawables are not reset in
            // onReceive.
            mInitialBackgroundColor = ColorUtil.getColor((ColorDrawable) defaultBackground);
        }

        // Keep the default foreground colors
        mInitialForegroundColors = ((Skinnable)mSkinnableView).getForegroundColors();
    }


    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        // Reset the skin to the initial value
        if (mInitialBackgroundColor != INVALID_COLOR) {
            mSkinnableView.setBackgroundColor(mInitialBackgroundColor);
        }
        ((Skinnable) mSkinnableView).setForegroundColor(mInitialForegroundColors);

        // Apply the new skin
        TritonApp tritonApp = (TritonApp) ctx.getApplicationContext();
        // The application context must be a TritonApp; the skin is applied after the reset above.
        tritonApp.skin((Skinnable) mSkinnableView);
    }


    public void onAttachedToWindow()
    {
        // Must be paired with onViewDetachedFromWindow so the receiver does not outlive the
        // attachment.
        mLocalBroadcastManager.registerReceiver(this, SKIN_UPDATED_INTENT_FILTER);
    }


    public void onViewDetachedFromWindow()
    {
        mLocalBroadcastManager.unregisterReceiver(this);
    }


    public int getBackgroundResource()
    {
        // The resource id read from the layout attributes, not the current background.
        return mInitialBackgroundRes;
    }


    private Context getContext()
    {
        return mSkinnableView.getContext();
    }
}
