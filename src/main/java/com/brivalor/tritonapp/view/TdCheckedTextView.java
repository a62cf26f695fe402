/*
 * Wraps CheckedTextView so the application skins it when it is built and so check-state changes
 * reach one project listener, together with a flag that tells user clicks apart from code.
 * performClick raises mFromUi, and setChecked(boolean) passes that flag to setChecked(boolean,
 * boolean), which notifies the listener and then clears the flag. Background calls go to the
 * View's own background, and foreground calls go to the text colors. The skin delegate is told
 * when the view attaches to and detaches from a window.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import androidx.annotation.ColorInt;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * A CheckedTextView that supports skinning.<br>
 * The view is skinned by the application when created and uses its text colors as foreground colors.
 */
public class TdCheckedTextView extends CheckedTextView implements Skinnable, TdCheckable {

    // Listener
    private boolean mBroadcasting;
    /**
     * True from the start of performClick until it ends or until the next setChecked, so
     * setChecked can report fromUser.
     */
    private boolean mFromUi;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    // Skinning
    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdCheckedTextView(Context context) {
        this(context, null);
    }


    public TdCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }


    public TdCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Created before the application skins the view, so the delegate already exists for any
        // skinning call made from skin(), such as getBackgroundResource.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // Layout-editor previews skip skinning, because skinning casts the application context to
        // TritonApp.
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
        // The delegate is told before the superclass detaches, the reverse of the attach order
        // above.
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
        // View.setBackground exists only from API 16 (JELLY_BEAN), so older releases use the
        // deprecated setBackgroundDrawable.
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
        return super.getTextColors();
    }


    @Override
    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }


    @Override
    public void setForegroundColor(@ColorInt int color) {
        super.setTextColor(color);
    }


    @Override
    public boolean performClick() {
        mFromUi = true;
        final boolean handled = super.performClick();
        // The view does not toggle itself: a later setChecked() is not from the user
        mFromUi = false;
        return handled;
    }


    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, mFromUi);
    }


    protected void setChecked(boolean checked, boolean fromUser) {
        // Notifies only on a real change. mBroadcasting drops notifications for setChecked calls
        // made from inside the listener. Such a nested call still sets the state below, but the
        // outer call then sets its own value after it.
        if ((isChecked() != checked) && !mBroadcasting) {
            mBroadcasting = true;
            if (mOnCheckedChangeListener != null) {
                // The listener runs before super.setChecked, so isChecked() inside it still
                // returns the old state.
                mOnCheckedChangeListener.onCheckedChanged(this, checked, fromUser);
            }
            mBroadcasting = false;
        }

        // Cleared on every call, so only the first setChecked after a click counts as coming from
        // the user.
        mFromUi = false;
        super.setChecked(checked);
    }


    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }
}
