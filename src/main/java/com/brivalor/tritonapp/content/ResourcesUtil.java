/*
 * Converts density-independent sizes to pixels for the current screen and reads whole files or raw
 * resources into strings. The pixel helpers feed one into the other: a "dp" string is parsed to an
 * integer, then scaled by a density factor, usually the one returned by getDensityPixelScale.
 */
package com.brivalor.tritonapp.content;

import android.content.Context;

import androidx.annotation.RawRes;

import com.brivalor.util.Assert;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

public class ResourcesUtil {

    public static float getDensityPixelScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Accepts "16dp", "16DP" or "16", and the suffix check ignores case. Integer.parseInt throws
     * NumberFormatException for a decimal such as "1.5dp" or any other non-integer text.
     */
    public static int densityPixelsStringToPixels(float screenDensityScale, String densityPixelsStr) {
        int densityPixels;
        if (densityPixelsStr.toLowerCase(Locale.ENGLISH).endsWith("dp")) {
            densityPixels = Integer.parseInt(densityPixelsStr.substring(0, densityPixelsStr.length() - 2));
        } else {
            densityPixels = Integer.parseInt(densityPixelsStr);
        }
        return densityPixelsToPixels(screenDensityScale, densityPixels);
    }

    public static int densityPixelsToPixels(float screenDensityScale, int densityPixels) {
        // Example: with a scale of 1.5 and 15 dp, 15 * 1.5 + 0.5 = 23.0, which the cast turns into
        // 23 pixels.
        return (int) (densityPixels * screenDensityScale + 0.5f); // The 0.5 is for rounding
    }

    public static String readFileContent(File filePath) {
        byte[] buffer = null;

        try {
            InputStream stream = new FileInputStream(filePath);
            // The buffer size is fixed from available(), so at most that many bytes are read.
            buffer = new byte[stream.available()];
            int length = 0;
            int count;
            // Keeps reading until the buffer is full or read reports end of stream, because one
            // read call may return fewer bytes than asked for.
            while ((length < buffer.length) && ((count = stream.read(buffer, length, buffer.length - length)) != -1)) {
                length += count;
            }
            stream.close();
        } catch (Exception e) {
            // Any error while opening or reading goes to Assert.fail; null is returned only when
            // the buffer was never allocated.
            Assert.fail(e);
        }

        // The bytes are decoded with the platform default charset.
        return buffer != null ? new String(buffer) : null;
    }

    public static String readRawResourceContent(Context context, @RawRes int resourceId) {
        byte[] buffer = null;

        try {
            // Follows the same read loop as readFileContent, but opens a raw resource by id
            // instead of a file.
            InputStream stream = context.getResources().openRawResource(resourceId);
            buffer = new byte[stream.available()];
            int length = 0;
            int count;
            while ((length < buffer.length) && ((count = stream.read(buffer, length, buffer.length - length)) != -1)) {
                length += count;
            }
            stream.close();
        } catch (Exception e) {
            Assert.fail(e);
        }

        return buffer != null ? new String(buffer) : null;
    }
}
