/*
 * Static helpers that read facts about the running app from its own Context and PackageManager:
 * its name, version, store URLs, locale, launcher activity and icon. They also build an intent
 * that restarts the app as the launcher does, and save a view as a PNG file. Lookups that can fail
 * return an empty string or null instead of throwing. The screenshot helper reports write errors
 * through Assert.
 */
package com.brivalor.tritonapp.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Information about the application.
 */
public abstract class ApplicationUtil {
    private static final String TAG = Log.makeTag("ApplicationUtil");


    public static String getName(Context context) {
        final CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // Returns an empty string instead of null, so callers can use the name directly in text.
        return (label == null) ? "" : label.toString();
    }


    public static String getVersionName(Context context) {
        try {
            final String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none; that case and a failed lookup of
            // the app's own package both give an empty string.
            return (versionName == null) ? "" : versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }


    public static String getGooglePlayUrl(Context context) {
        // Web address of the store page; getGooglePlayAppUrl gives the market-scheme form, which
        // opens the store app.
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }


    public static String getGooglePlayAppUrl(Context context) {
        return "market://details?id=" + context.getPackageName();
    }


    public static Locale getAppLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }


    public static ActivityInfo getLauncherActivityInfo(Context context) {
        // setPackage limits the lookup to this app's own launcher activity; the result is null
        // when the app declares none.
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        return (resolveInfo == null) ? null : resolveInfo.activityInfo;
    }


    /**
     * Intent that brings the app to the front as the launcher does.
     */
    public static Intent createLauncherActivityIntent(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ActivityInfo activityInfo = getLauncherActivityInfo(context);
        // Uses an explicit component when the launcher activity is known, otherwise an intent
        // limited to the package.
        if (activityInfo != null)
            intent.setClassName(activityInfo.packageName, activityInfo.name);
        else
            intent.setPackage(context.getPackageName());
        // NEW_TASK allows starting from a non-activity context, and RESET_TASK_IF_NEEDED brings an
        // existing task forward the way a launcher tap does.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }


    public static Drawable getIconDrawable(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }


    public static Bitmap getIconBitmap(Context context) {
        final Drawable icon = getIconDrawable(context);
        // Only a BitmapDrawable icon gives a bitmap; any other drawable type, such as a vector or
        // adaptive icon, gives null.
        return (icon instanceof BitmapDrawable) ? ((BitmapDrawable) icon).getBitmap() : null;
    }


    /**
     * Save the view as "title.png" in the given folder of the app's pictures directory (no storage permission needed).
     */
    public static void takeScreenShots(View rootView, String folderName, String title) {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw IllegalArgumentException.
        final Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        rootView.draw(new Canvas(bitmap));

        final File folder = new File(rootView.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), folderName);
        // The result of mkdirs is ignored, so an existing folder is fine.
        folder.mkdirs();
        // try-with-resources closes the stream even when compress fails; a file with the same
        // title is overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(folder, title + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (IOException e) {
            // Write errors are reported through Assert and not thrown, so the caller gets no
            // signal that the save failed.
            Assert.fail(TAG, e);
        }
    }
}
