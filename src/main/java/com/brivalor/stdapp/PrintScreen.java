/*
 * Automates a screenshot tour of the app. Twelve seconds after construction it collects the
 * widgets that would be displayed, selects each one in turn, waits, and saves a capture of the
 * window under the "Screenshots" folder, with one capture of the open drawer menu inserted after
 * the first widget. Control loops through the handler: nextScreenshot prepares a screen and posts
 * mPrintRunnable, which captures it and calls screenshotTaken, which moves mCurrentWidgetIdx on
 * and calls nextScreenshot again. After the last widget it selects the now-playing widget and
 * releases the handler.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.WidgetManager;
import com.brivalor.util.Assert;

import java.util.ArrayList;

@SuppressWarnings("FieldCanBeLocal")
public class PrintScreen {
    private static final String SCREENSHOTS_FOLDER_NAME = "Screenshots";

    /**
     * -1 while the drawer menu is being captured, otherwise an index into mWidgetBundles starting
     * at 0.
     */
    private int mCurrentWidgetIdx;
    /**
     * Filled once by addActiveWidgets with the bundles that passed FragmentUtil.shouldBeDisplayed,
     * in widget manager order.
     */
    private final ArrayList<Bundle> mWidgetBundles = new ArrayList<>();

    /**
     * Created with the constructing thread's looper, so every step of the tour runs on that thread
     * one after another.
     */
    private Handler mHandler = new Handler();
    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            printWidgetScreens();
        }
    };

    private Runnable mPrintRunnable = new Runnable() {
        @Override
        public void run() {
            // The tour advances only through screenshotTaken, so a null decor view or an exception
            // passed to Assert.fail stops all further captures.
            try {
                // Menu screenshot
                boolean menuScreenshot = mCurrentWidgetIdx < 0;
                Bundle widgetBundle = menuScreenshot ? null : mWidgetBundles.get(mCurrentWidgetIdx);
                // "AppMenu" for the drawer, otherwise the widget's label string, or its "Class"
                // name when "Label" is 0 (getInt gives 0 for a missing key).
                String title = menuScreenshot ? "AppMenu" : (widgetBundle.getInt("Label") == 0) ? widgetBundle.getString("Class") : mMainActivity.getResources().getString(widgetBundle.getInt("Label"));
                // For example "Now Playing" becomes "NowPlaying" and "a/b" becomes "a_b".
                title = title.replace('/', '_').replaceAll(" ", "");

                View contentView = mMainActivity.getWindow().getDecorView();
                if (contentView != null) {
                    contentView.setBackgroundResource(R.color.stdapp_background_dark);
                    // Screenshot
                    ApplicationUtil.takeScreenShots(contentView, SCREENSHOTS_FOLDER_NAME, title);

                    // The drawer opened by nextScreenshot stays open until its capture is done.
                    if (menuScreenshot)
                        mMainActivity.closeDrawer();

                    screenshotTaken();
                }
            } catch (Exception e) {
                Assert.fail(e);
            }
        }
    };

    private final MainActivity mMainActivity;

    protected PrintScreen(MainActivity launcherActivity) {
        mMainActivity = launcherActivity;
        // Nothing more is needed from the caller; the tour starts from this delayed post.
        mHandler.postDelayed(mStartRunnable, 12000);
    }

    /**
     * The null check makes a repeated call do nothing.
     */
    private void release() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStartRunnable);
            mHandler.removeCallbacks(mPrintRunnable);
            mHandler = null;
            mStartRunnable = null;
            mPrintRunnable = null;
        }
    }

    private void printWidgetScreens() {
        addActiveWidgets();
        nextScreenshot();
    }

    /**
     * Shows the screen for mCurrentWidgetIdx and posts the capture after a settle delay: 1500 ms
     * normally, 12000 ms for the four listed classes. An index outside the list returns without
     * posting, which ends the tour, as with index 0 on an empty list.
     */
    private void nextScreenshot() {
        boolean menuScreenshot = mCurrentWidgetIdx < 0;
        long delay = 1500;

        if (menuScreenshot) {
            mMainActivity.openDrawer();
        } else {
            // Widgets
            int count = mWidgetBundles.size();
            if ((mCurrentWidgetIdx >= 0) && (mCurrentWidgetIdx < count)) {
                Bundle widgetBundle = mWidgetBundles.get(mCurrentWidgetIdx);
                String className = widgetBundle.getString("Class");
                if ((className != null) && (
                        className.equals("com.brivalor.stdapp.MediaHistoryWidget")
                        || className.equals("com.brivalor.stdapp.StationBrowserWidget")
                        || className.equals("com.brivalor.stdapp.feed.PodcastPagerFragment")
                    || className.equals("com.brivalor.stdapp.feed.NewsPagerFragment"))) {
                    delay = 12000;
                }

                setActiveWidget(widgetBundle);
            } else {
                return;
            }
        }

        mHandler.postDelayed(mPrintRunnable, delay);
        // The title is set right away, long before the delayed capture runs.
        updateActionBarTitle(menuScreenshot);
    }

    /**
     * With three widgets the order is index 0, then -1 (menu), then reset to 0 and incremented to
     * 1, then 2. At 2 == size-1 the tour ends. With one widget, the menu capture resets to 0,
     * which is already the last index.
     */
    private void screenshotTaken() {
        if (mCurrentWidgetIdx == 0) {
            // Menu screenshot
            mCurrentWidgetIdx = -1;
            nextScreenshot();
        } else {
            // Start widgets screenshots
            if (mCurrentWidgetIdx == -1)
                mCurrentWidgetIdx = 0;

            if (mCurrentWidgetIdx == (mWidgetBundles.size() - 1)) {
                mMainActivity.getWidgetManager().selectWidgetByClassName("com.brivalor.stdapp.NowPlayingWidget");
                mMainActivity.getSupportActionBar().setTitle(R.string.tritonApp_nowPlaying_label);
                release();
            } else {
                mCurrentWidgetIdx++;
                nextScreenshot();
            }
        }
    }

    /**
     * Selects by "Id" when it is non-empty, otherwise by "Class". Without a widget manager nothing
     * is selected, but the drawer is closed either way.
     */
    private void setActiveWidget(Bundle widgetBundle) {
        WidgetManager widgetManager = mMainActivity.getWidgetManager();
        if (widgetManager != null) {
            String widgetId = widgetBundle.getString("Id");
            if (!TextUtils.isEmpty(widgetId))
                widgetManager.selectWidgetById(widgetId);
            else
                widgetManager.selectWidgetByClassName(widgetBundle.getString("Class"));
        }
        mMainActivity.closeDrawer();
    }

    /**
     * A fragment is instantiated for each bundle only so FragmentUtil.shouldBeDisplayed can judge
     * it against the current app config and station. A null list leaves mWidgetBundles empty.
     */
    private void addActiveWidgets() {
        ArrayList<Bundle> widgetBundles = mMainActivity.getWidgetManager().getWidgetList();
        if (widgetBundles != null) {
            Bundle appConfig = mMainActivity.getAppConfig();
            Bundle station = mMainActivity.getStation();

            for (Bundle widgetBundle : widgetBundles) {
                Fragment fragment = FragmentUtil.instantiateFromBundle(mMainActivity, widgetBundle);
                if (FragmentUtil.shouldBeDisplayed(fragment, appConfig, station, widgetBundle))
                    mWidgetBundles.add(widgetBundle);
            }
        }
    }

    /**
     * A widget's title changes only when its "Label" resource id is positive; otherwise the
     * previous title stays.
     */
    private void updateActionBarTitle(boolean menuScreenshot) {
        if (menuScreenshot) {
            mMainActivity.getSupportActionBar().setTitle(mMainActivity.getApplicationInfo().labelRes);
        } else {
            int labelResId = mWidgetBundles.get(mCurrentWidgetIdx).getInt("Label");
            if (labelResId > 0)
                mMainActivity.getSupportActionBar().setTitle(labelResId);
        }
    }
}
