/*
 * A TdImageView with a checked state, shown to drawables as state_checked and reported to one
 * listener. The initial state comes from android:checked in the layout. To mark the next change as
 * user-initiated, call activateFromUiFlag just before setChecked. setChecked passes the flag to
 * the listener and always clears it afterwards.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.brivalor.tritonapp.R;

/**
 *  Skinnable ImageView that supports checked state.
 */
public class TdCheckedImageView extends TdImageView implements TdCheckable
{
    /**
     * Added to the drawable state while checked.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    /**
     * Prevents nested notifications when the listener itself calls setChecked.
     */
    private boolean mBroadcasting;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private boolean mChecked;
    /**
     * One-shot marker that the next change comes from user interaction.
     */
    private boolean mFromUi;


    public TdCheckedImageView(Context context)
    {
        this(context, null);
    }


    public TdCheckedImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public TdCheckedImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TdCheckable, defStyleAttr, 0);
        boolean checked = typedArray.getBoolean(R.styleable.TdCheckable_android_checked, false);
        typedArray.recycle();
        // Runs before any listener can be set, so the value from the layout is applied silently;
        // false is a no-op.
        setChecked(checked);
    }


    //###############################################################################################
    // CHECKABLE IMPLEMENTATION
    //###############################################################################################
    @Override
    public void toggle()
    {
        setChecked(!mChecked);
    }


    @Override
    public boolean isChecked()
    {
        return mChecked;
    }


    protected void activateFromUiFlag()
    {
        mFromUi = true;
    }


    @Override
    public void setChecked(boolean checked)
    {
        // Equal values skip the refresh and the callback.
        if (mChecked != checked) {
            mChecked = checked;
            // Rebuilds the drawable state, which reads mChecked in onCreateDrawableState.
            refreshDrawableState();

            broadcastCheckedChange(checked);
        }

        // Always reset, so the flag never carries past this call.
        mFromUi = false;
    }


    private void broadcastCheckedChange(boolean checked)
    {
        if (!mBroadcasting) {
            // While true, a setChecked call made from inside the listener still changes state but
            // sends no second callback.
            mBroadcasting = true;

            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, checked, mFromUi);
            }

            mBroadcasting = false;
        }
    }


    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
    {
        mOnCheckedChangeListener = listener;
    }


    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
        // The extra slot requested here is where mergeDrawableStates writes state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }
}
