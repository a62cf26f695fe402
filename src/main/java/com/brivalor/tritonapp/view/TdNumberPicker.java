/*
 * Joins the app's skinning system and turns the skin's foreground color into the picker's
 * selection divider color and pressed-button highlight. The constructor reads the pressed color
 * and divider thickness from the NumberPicker styleable and builds an outlined rectangle drawable
 * with that stroke width. It then creates the skin delegate and applies the app skin. Each
 * foreground color change recolors the divider and writes it, together with a flat color drawable,
 * into private fields of the base picker by reflection. A nested EditText clears its focus on the
 * Done action.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.ColorInt;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TritonApp;

import java.lang.reflect.Field;

import net.simonvt.numberpicker.NumberPicker;

public class TdNumberPicker extends NumberPicker implements Skinnable {

    private SkinnableViewDelegate mSkinnableViewDelegate;

    /**
     * Serves as the single foreground color: it is read back by getForegroundColors and used for
     * both the divider and the pressed highlight.
     */
    private int mVirtualButtonPressedColor;
    private int mSelectionDividerHeight;
    private Drawable mSelectionDivider;


    public TdNumberPicker(Context context) {
        this(context, null);
    }


    public TdNumberPicker(Context context, AttributeSet attrs) {
        // Uses the app's numberPickerStyle attribute as the default style, so the styled values
        // below come from the theme when the XML does not set them.
        this(context, attrs, R.attr.numberPickerStyle);
    }


    public TdNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        {   // Load the custom parameters from the style
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker, defStyleAttr, 0);

            if (typedArray != null) {
                mVirtualButtonPressedColor = typedArray.getColor(R.styleable.NumberPicker_virtualButtonPressedDrawable, 0);
                // Defaults to a 1 px thickness when the style does not set one.
                mSelectionDividerHeight = typedArray.getDimensionPixelSize(R.styleable.NumberPicker_selectionDividerHeight, 1);
                typedArray.recycle();
            }
        }

        // Create the divider from the color and the draw thickness
        mSelectionDivider = new ShapeDrawable(new RectShape());
        ((ShapeDrawable) mSelectionDivider).getPaint().setStrokeWidth(mSelectionDividerHeight);
        ((ShapeDrawable) mSelectionDivider).getPaint().setStyle(Paint.Style.STROKE);    // Draw an outline

        // The divider must exist before the skin below is applied, because a skin that sets a
        // foreground color reaches internalUpdateCustomParams, which recolors mSelectionDivider.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, 0);

        // Style with TritonApp object
        if (!isInEditMode()) {
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }


    /**
     * Set private fields of the base class that we want to change.
     */
    private void internalUpdateCustomParams() {

        ((ShapeDrawable) mSelectionDivider).getPaint().setColor(mVirtualButtonPressedColor);
        // A new ColorDrawable is built on each call and holds the current color.
        final Drawable buttonDrawable = new ColorDrawable(mVirtualButtonPressedColor);

        boolean selectionDividerFound = false;
        boolean buttonDrawableFound = false;

        // Searches the base class's declared fields by name and stops once both are found; any
        // exception from set is ignored, so a missing or unwritable field leaves that part of the
        // base picker's drawing unchanged.
        for (Field field : NumberPicker.class.getDeclaredFields()) {

            if (field.getName().equals("mSelectionDivider") && !selectionDividerFound) {
                field.setAccessible(true);
                try {
                    field.set(this, mSelectionDivider);
                } catch (Exception ignored) {
                }
                selectionDividerFound = true;

            } else if (field.getName().equals("mVirtualButtonPressedDrawable") && !buttonDrawableFound) {
                field.setAccessible(true);
                try {
                    field.set(this, buttonDrawable);    // /!\ Monkey patching
                } catch (Exception ignored) {
                }
                buttonDrawableFound = true;
            }

            if (selectionDividerFound && buttonDrawableFound)
                break;
        }
    }


    /**
     * Override onEditorAction() of the base class to clear the focus when
     * the editor action is pressed.
     */
    public static class CustomEditText extends EditText {

        public CustomEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }


        @Override
        public void onEditorAction(int actionCode) {
            super.onEditorAction(actionCode);
            // Runs after the base handling, so Done first triggers the normal editor action and
            // then drops focus from the text field.
            if (actionCode == EditorInfo.IME_ACTION_DONE)
                clearFocus();
        }

    }


    // To implement the Skinnable interface
    // -----------------------------------------------------------------------------------------------------------------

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


    @Override
    public ColorStateList getForegroundColors() {
        // Wraps the stored color in a list that is not stateful.
        return ColorStateList.valueOf(mVirtualButtonPressedColor);
    }


    @Override
    public void setForegroundColor(ColorStateList colorStateList) {
        // Only the list's default color is kept, so any per-state colors are lost.
        setForegroundColor(colorStateList.getDefaultColor());
    }


    @Override
    public void setForegroundColor(@ColorInt int color) {
        mVirtualButtonPressedColor = color;
        // Updates the stored color before pushing it into the base picker's fields.
        internalUpdateCustomParams();
    }

}
