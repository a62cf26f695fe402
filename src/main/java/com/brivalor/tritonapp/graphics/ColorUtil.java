package com.brivalor.tritonapp.graphics;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import androidx.annotation.ColorInt;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.lang.reflect.Field;

/**
 * Utility class to manipulate colors.
 */
public abstract class ColorUtil {
    private static final String TAG = Log.makeTag("ColorUtil");


    /**
     * Rewrites a "0x" or "0X" prefix to "#" for Color.parseColor, so "0xFF00FF" becomes "#FF00FF".
     * Any other string is passed on unchanged. Color.parseColor throws IllegalArgumentException
     * for formats it does not know, and charAt throws for an empty string.
     */
    public static int parseColor(String color) throws IllegalArgumentException {
        if (color.charAt(0) == '0') {
            char sec = color.charAt(1);
            if (sec == 'x' || sec == 'X') {
                color = "#" + color.substring(2);
            }
        }
        return Color.parseColor(color);
    }

    /**
     * Get the luminance of color.
     */
    public static int getLuminance(@ColorInt int color) {
        // Counting the perceptive luminance - human eye favors green color...
        return (int) (0.3f * Color.red(color)
                + 0.59f * Color.green(color)
                + 0.11f * Color.blue(color));
    }


    /**
     * Test whether a color is considered as dark.
     * <p/>
     * This test is using the luminance of color.
     */
    public static boolean isDark(@ColorInt int color) {
        return !isLight(color);
    }


    /**
     * Test whether a color is considered as light.
     * <p/>
     * This test is using the luminance of color.
     */
    public static boolean isLight(@ColorInt int color) {
        // Luminance is 0.3 R + 0.59 G + 0.11 B on 0..255 channels, with alpha ignored. Yellow
        // (255,255,0) gives 226 and counts as light; pure green gives 150 and counts as dark.
        return getLuminance(color) > 186;
    }


    /**
     * Lightens a dark color or darkens a light color.
     */
    public static int lightenDarkDarkenLight(@ColorInt int color, float percent) {
        // The sign of percent is ignored. The color decides the direction: dark colors get lighter
        // and light ones darker.
        percent = Math.abs(percent);

        if (!isDark(color)) {
            percent = -percent;
        }

        return lighten(color, percent);
    }


    /**
     * Lighten a color by some percentage [-1.0;1.0].
     */
    public static int lighten(@ColorInt int oldColor, float percent) {
        final float[] hsl = new float[3];

        argbToHsl(oldColor, hsl);
        // percent shifts lightness on the 0..1 scale rather than scaling it. For example,
        // lightness 0.4 plus 0.2 gives 0.6, and the result is clamped to 0..1.
        hsl[2] += percent;

        if (hsl[2] < 0) {
            hsl[2] = 0;
        } else if (hsl[2] > 1) {
            hsl[2] = 1;
        }

        // argbToHsl drops alpha, so it is carried over from the input here.
        return hslToArgb(hsl, Color.alpha(oldColor));
    }


    /**
     * Convert RGB to HSL colors.
     *
     * @param rgb    The RGB color to transform to HSL.
     * @param hslOut The HSL values to fill.
     */
    public static void argbToHsl(int rgb, float[] hslOut) {
        // Alpha bits are masked off, and each channel is scaled to 0..1.
        final float red = ((rgb & 0xFF0000) >> 16) / 255.0f;
        final float green = ((rgb & 0xFF00) >> 8) / 255.0f;
        final float blue = (rgb & 0xFF) / 255.0f;
        final float max = Math.max(Math.max(red, green), blue);
        final float min = Math.min(Math.min(red, green), blue);
        final float deltaMaxMin = max - min;

        float hue = 0.0f;
        float saturation = 0;
        final float lightness = 0.5f * (max + min);

        // When max equals min the color is grey, so hue and saturation stay 0; this also avoids
        // dividing by zero.
        if (deltaMaxMin != 0) {
            if (max == red) {
                hue = (green - blue) / deltaMaxMin;
                // Wraps negative values so the final hue lies in [0, 360).
                if (hue < 0) {
                    hue += 6.0f;
                }
            } else if (max == green) {
                hue = ((blue - red) / deltaMaxMin) + 2.0f;
            } else if (max == blue) {
                hue = ((red - green) / deltaMaxMin) + 4.0f;
            }

            saturation = deltaMaxMin / (1 - (Math.abs(2.0f * lightness - 1)));
        }

        // Hue is in degrees, saturation and lightness in 0..1. Pure red gives (0, 1, 0.5).
        hslOut[0] = hue * 60;
        hslOut[1] = saturation;
        hslOut[2] = lightness;
    }


    /**
     * Convert HSL to RGB values.
     */
    public static int hslToArgb(float[] hsl, int alpha) {
        final float h = hsl[0];
        final float s = hsl[1];
        final float l = hsl[2];
        // c is the chroma, x the middle component, and m the amount added to every channel.
        final float c = s * (1 - Math.abs(2 * l - 1));
        final float sector = h / 60;
        // Sector modulo 2
        final float h1 = sector >= 4 ? sector - 4 : sector >= 2 ? sector - 2 : sector;
        final float x = c * (1 - Math.abs(h1 - 1));
        final float m = l - c * 0.5f;

        float r = 0;
        float g = 0;
        float b = 0;

        // The sector decides which channel gets c and which gets x. A hue of 300 degrees or more
        // falls into the last branch.
        if (sector < 1) {
            r = c;
            g = x;
        } else if (sector < 2) {
            r = x;
            g = c;
        } else if (sector < 3) {
            g = c;
            b = x;
        } else if (sector < 4) {
            g = x;
            b = c;
        } else if (sector < 5) {
            r = x;
            b = c;
        } else {
            r = c;
            b = x;
        }

        int red = (int) ((r + m) * 255 + 0.5f);
        int green = (int) ((g + m) * 255 + 0.5f);
        int blue = (int) ((b + m) * 255 + 0.5f);

        // Channels are not clamped here. Input in the ranges argbToHsl produces keeps each channel
        // within 0..255.
        return alpha << 24 | red << 16 | green << 8 | blue;
    }


    /**
     * Workaround used to access package "hidden" field {@link ColorStateList#mStateSpecs}
     */
    public static int[][] getStates(ColorStateList colorList) {
        int[][] states = null;

        try {
            // Reads a private framework field by name. Any exception goes to Assert.fail, and
            // states stays null unless the read succeeded.
            Field field = ColorStateList.class.getDeclaredField("mStateSpecs");
            field.setAccessible(true);
            states = (int[][]) field.get(colorList);
            // The array read here is the ColorStateList's own field value, so writing to it
            // changes that list.
            field.setAccessible(false);
        } catch (Exception e) {
            Assert.fail(TAG, e);
        }

        return states;
    }


    /**
     * Workaround used to access package "hidden" field {@link ColorStateList#mColors}
     */
    public static int[] getColors(ColorStateList colorList) {
        int[] colors = null;

        try {
            // Same reflection approach as getStates, with the same null result if the read does
            // not succeed.
            Field field = ColorStateList.class.getDeclaredField("mColors");
            field.setAccessible(true);
            colors = (int[]) field.get(colorList);
            field.setAccessible(false);
        } catch (Exception e) {
            Assert.fail(e);
        }

        return colors;
    }


    /**
     * This method tries to use the best way to get the color of a
     * {@link ColorDrawable}.<br>
     * <br>
     * It is required as for Android 2.2 and 2.3.x only way is a workaround using
     * reflection.
     *
     * @return The color.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getColor(ColorDrawable drawable) {
        Assert.assertNotNull(drawable);
        int color;

        // Honeycomb added ColorDrawable.getColor(). Older releases need reflection into the
        // drawable's state object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            color = drawable.getColor();
        } else {
            try {
                Field fieldState = ColorDrawable.class.getDeclaredField("mState");
                fieldState.setAccessible(true);
                Object obj = fieldState.get(drawable);

                Field fieldColor = obj.getClass().getDeclaredField("mUseColor");
                fieldColor.setAccessible(true);
                color = (Integer) fieldColor.get(obj);

                fieldColor.setAccessible(false);
                fieldState.setAccessible(false);
            } catch (Exception e) {
                Assert.fail(e);
                // Transparent black is returned when reflection fails.
                color = 0;
            }
        }

        return color;
    }
}
