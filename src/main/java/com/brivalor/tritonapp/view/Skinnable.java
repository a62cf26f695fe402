/*
 * The surface the app's skinning code works through: the background as a drawable, color or
 * resource id, and the foreground as a color state list or a single color.
 */
package com.brivalor.tritonapp.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

public interface Skinnable
{
    Drawable getBackground();
    int getBackgroundResource();
    void setBackground(Drawable background);
    void setBackgroundColor(@ColorInt int color);

    ColorStateList getForegroundColors();
    void setForegroundColor(ColorStateList colors);
    void setForegroundColor(@ColorInt int foregroundColor);
}
