/*
 * Binds a Bundle of item data to a RecyclerView row by handing each field to a small updater
 * object tied to one view. A subclass registers nested holders and updaters while the holder is
 * being constructed. Each update(Bundle) then passes every nested holder the sub-bundle stored
 * under its name, runs every updater against the bundle, and may start an optional background
 * parser; when that parser succeeds, it triggers another update with the same bundle. The
 * add*Updater helpers look up a view under the root and register the matching updater only when
 * that view exists. release() tears down the parser, the nested holders and the updaters, and
 * leaves the holder with no view or bundle.
 */
package com.brivalor.tritonapp.viewholder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.tritonapp.FavoriteDatabase;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.content.ResourcesUtil;
import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.util.LocaleUtil;
import com.brivalor.tritonapp.view.OnCheckedChangeListener;
import com.brivalor.tritonapp.view.TdCheckable;
import com.brivalor.tritonapp.view.TdCompoundImageButton;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply the layout wiring through the abstract hooks. The base class owns traversal:
 * nested holders and updaters form a tree, and update, release, setBitmapCache, getViewCount and
 * findViewById all walk it recursively.
 */
public abstract class ViewHolder extends RecyclerView.ViewHolder
{
    /**
     * The last bundle passed to update. The parser success callback re-runs update with it, and
     * release clears it.
     */
    protected Bundle mBundle;
    protected View mRootView;
    /**
     * Only stored here and pushed down to nested holders; no updater in this class reads it.
     */
    private BitmapCache mBitmapCache;
    /**
     * Keyed by the name given to addNestedViewHolder, which is also the key of the sub-bundle that
     * holder receives. Stays null until the first holder with views is added.
     */
    private HashMap<String, ViewHolder> mNestedViewHolders;
    /**
     * Created on first use by addViewUpdater. update runs the updaters in insertion order.
     */
    private ArrayList<ViewUpdater<?>> mViewUpdaterList;
    /**
     * Null unless the holder was built with the enhancer flag and createEnhancer returned a
     * parser.
     */
    private Parser mEnhancer;
    private EnhancerListener mEnhancerListener;
    /**
     * Zero until setSelectButtonId runs. setOnClickListener ignores non-positive ids, so attaching
     * a select listener before that does nothing.
     */
    private int mSelectButtonId;
    private int mShareButtonId;


    /**
     * Shorthand for a holder without the background parser.
     */
    public ViewHolder(View rootView) {
        this(rootView, false);
    }


    /**
     * Runs the subclass hooks from inside the superclass constructor. Overrides of createEnhancer,
     * addNestedWidgets and addViewUpdaters therefore execute before the subclass's own field
     * initializers and constructor body, and must not rely on fields set there.
     */
    public ViewHolder(View rootView, boolean enhancerEnabled) {
        super(rootView);

        Assert.assertNotNull(rootView);
        mRootView = rootView;

        // The parser and its listener are set up before views are wired. The initial update passes
        // null, which startEnhancer skips, so no parse starts during construction.
        if (enhancerEnabled) {
            initEnhancer();
        }

        // Order matters: nested holders first, then updaters, then the empty update, which puts
        // every registered view into its no-data state.
        addNestedWidgets(rootView);
        addViewUpdaters();

        // Default update
        update(null);
    }


    /**
     * The parser is released first, so no parse callback can call update on a half-torn-down
     * holder. Afterwards mRootView is null: getContext returns null, and the add*Updater helpers
     * and setSelected cannot be used.
     */
    public void release() {
        releaseEnhancer();

        // Each nested holder releases its own parser, children and updaters before the map is
        // dropped.
        if (mNestedViewHolders != null) {
            for (String key : mNestedViewHolders.keySet())
                mNestedViewHolders.get(key).release();

            mNestedViewHolders.clear();
            mNestedViewHolders = null;
        }

        if (mViewUpdaterList != null) {
            // Updaters null their view references; ButtonViewUpdater also removes its click
            // listener.
            for (ViewUpdater<?> viewUpdater : mViewUpdaterList)
                viewUpdater.release();

            mViewUpdaterList.clear();
            mViewUpdaterList = null;
        }

        mBitmapCache = null;
        mBundle = null;
        mRootView = null;
    }


    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }


    /**
     * Propagates recursively, so setting the cache on the top holder reaches every nested level.
     */
    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;

        // Update nested view holders
        if (mNestedViewHolders != null) {
            for (String key : mNestedViewHolders.keySet())
                mNestedViewHolders.get(key).setBitmapCache(bitmapCache);
        }
    }


    public Bundle getBundle() {
        return mBundle;
    }


    /**
     * Returns null after release, because the root view reference is cleared.
     */
    public Context getContext() {
        return mRootView == null ? null : mRootView.getContext();
    }


    /**
     * The full refresh path; a null bundle clears every view and every nested holder. The bundle
     * reference itself is kept, not copied, and some updaters write cached values back into it.
     */
    public void update(Bundle bundle) {
        // Cancel any running background job
        cancelEnhancer();

        // Ref to the current bundle
        mBundle = bundle;

        // Update the nested view holders
        if (mNestedViewHolders != null) {
            for (String key : mNestedViewHolders.keySet()) {
                // Example: for an outer bundle holding a sub-bundle under "cover", the holder
                // registered as "cover" gets that sub-bundle, while this holder's own updaters
                // read the outer bundle. A missing key gives null, so that nested holder is
                // cleared rather than left showing old content.
                Bundle childBundle = (bundle == null) ? null : bundle.getBundle(key);
                mNestedViewHolders.get(key).update(childBundle);
            }
        }

        // Update the child views
        if (mViewUpdaterList != null) {
            for (ViewUpdater<?> viewUpdater : mViewUpdaterList) {
                viewUpdater.update(bundle);
            }
        }

        // Runs last, so the views already show the known data before the parser is handed the
        // bundle.
        startEnhancer(bundle);
    }


    /**
     * Resolves the id through findViewById below, which only sees views that have an updater in
     * this holder or a nested one, not every child of the root view.
     */
    public void setOnClickListener(int viewId, View.OnClickListener listener) {

        if (viewId > 0) {
            View view = findViewById(viewId);
            if (view != null)
                view.setOnClickListener(listener);
        }
    }


    /**
     * Registers a no-op button updater so the view becomes findable, is tagged with this holder,
     * and loses its listener on release. Returns null when the layout has no such view.
     */
    public View setSelectButtonId(int id) {
        mSelectButtonId = id;
        return addButtonViewUpdater(id);
    }


    /**
     * Takes effect only after setSelectButtonId has registered the view.
     */
    public void setOnSelectClickListener(View.OnClickListener listener) {
        setOnClickListener(mSelectButtonId, listener);
    }


    /**
     * Unlike the click helpers, this searches the root view directly. Views that are not
     * TdCheckable are left unchanged.
     */
    public void setSelected(boolean selected) {
        View view = mRootView.findViewById(mSelectButtonId);
        if (view instanceof TdCheckable) {
            ((TdCheckable) view).setChecked(selected);
        }
    }


    /**
     * Same pattern as setSelectButtonId, for the share button used by setOnShareClickListener.
     */
    protected View addShareButtonViewUpdater(int buttonId) {
        mShareButtonId = buttonId;
        return addButtonViewUpdater(buttonId);
    }


    public void setOnShareClickListener(View.OnClickListener listener) {
        setOnClickListener(mShareButtonId, listener);
    }


    protected void setDefaultImage(String key, Bundle bundle) {
        // The nested holder under key must be an ImageViewHolder, otherwise the cast throws. A key
        // with no holder is a no-op.
        ImageViewHolder viewHolder = (ImageViewHolder) getNestedViewHolder(key);
        if (viewHolder != null)
            viewHolder.setDefaultImageBundle(bundle);
    }


    /**
     * Counts updaters across the whole tree, not distinct views. Example: a holder with two
     * updaters and one nested holder with three reports 5. addNestedViewHolder uses a count of
     * zero to drop empty holders.
     */
    public int getViewCount() {
        int result = (mViewUpdaterList == null) ? 0 : mViewUpdaterList.size();

        // Nested view holders
        if (mNestedViewHolders != null) {
            for (String key : mNestedViewHolders.keySet())
                result += mNestedViewHolders.get(key).getViewCount();
        }

        return result;
    }


    /**
     * Searches depth-first: this holder's updaters in insertion order, then nested holders in
     * HashMap iteration order, which is unspecified. If several nested holders share an id, which
     * one matches is not predictable.
     */
    public View findViewById(int id) {
        // Current view
        if (mViewUpdaterList != null) {
            for (ViewUpdater<?> viewUpdater : mViewUpdaterList) {
                if (viewUpdater.mView.getId() == id)
                    return viewUpdater.mView;
            }
        }

        // Nested view holders
        if (mNestedViewHolders != null) {
            for (String key : mNestedViewHolders.keySet()) {
                View view = mNestedViewHolders.get(key).findViewById(id);
                if (view != null)
                    return view;
            }
        }

        return null;
    }


    //--------------------------------------------------------------------------------------------
    //  Abstracts Methods
    //--------------------------------------------------------------------------------------------


    /**
     * Create the widgets of this holder
     */
    protected abstract void addNestedWidgets(View rootView);

    /**
     * Called once from the constructor, after addNestedWidgets. Implementations register updaters
     * through the add*Updater helpers.
     */
    protected abstract void addViewUpdaters();

    protected abstract String makeTag();


    //--------------------------------------------------------------------------------------------
    //  Enhancer
    //--------------------------------------------------------------------------------------------
    protected Parser createEnhancer(Context context) {
        // Returning null disables the parser; a subclass returns a parser to enable it. Called
        // from the constructor only when the enhancer flag is set, with the root view's context.
        return null;
    }


    private void initEnhancer() {
        mEnhancer = createEnhancer(getContext());

        if (mEnhancer != null) {
            // Cancel and failure are simply forwarded to the listener. Success first re-runs
            // update with the current bundle, so the views pick up whatever the parser added, and
            // only then notifies the listener.
            mEnhancer.setParserListener(new Parser.ParserListener() {
                @Override
                public void onParseCancelled(Parser parser) {
                    if (mEnhancerListener != null)
                        mEnhancerListener.onEnhancerCancelled(ViewHolder.this);
                }

                @Override
                public void onParseFailed(Parser parser, int errorCode) {
                    if (mEnhancerListener != null)
                        mEnhancerListener.onEnhancerFailed(ViewHolder.this, errorCode);
                }

                @Override
                public void onParseSuccess(Parser parser) {
                    // update itself ends in startEnhancer. Another parse therefore starts unless
                    // the bundle now has NpeDone set to true or the parser's getUrl returns null.
                    update(mBundle);

                    if (mEnhancerListener != null)
                        mEnhancerListener.onEnhancerSuccess(ViewHolder.this);
                }
            });
        }
    }


    /**
     * Also drops the listener, so no callback reaches it after release.
     */
    private void releaseEnhancer() {
        if (mEnhancer != null)
            mEnhancer.release();

        mEnhancer = null;
        mEnhancerListener = null;
    }


    /**
     * True only when the enhancer flag was set and createEnhancer returned a parser, and only
     * until release.
     */
    public boolean isEnhancerEnabled() {
        return mEnhancer != null;
    }


    public void setEnhancerListener(EnhancerListener listener) {
        mEnhancerListener = listener;
    }


    /**
     * Called at the start of every update, so a parse started for the previous bundle is cancelled
     * before the next bundle is bound.
     */
    private void cancelEnhancer() {
        if (mEnhancer != null)
            mEnhancer.cancel();
    }


    private void startEnhancer(Bundle bundle) {
        // Start the enhancer
        if (mEnhancer != null && bundle != null && !bundle.getBoolean("NpeDone")) {
            mEnhancer.setDataBundle(bundle);
            if (mEnhancer.getUrl() != null)
                mEnhancer.parseAsync();
        }
    }


    //--------------------------------------------------------------------------------------------
    //  Nested Holder
    //--------------------------------------------------------------------------------------------
    protected void addNestedViewHolder(ViewHolder viewHolder, String name) {
        // A null name fails the assertion. A null holder or an empty name is then ignored without
        // error.
        Assert.assertNotNull(name);

        if (viewHolder == null || TextUtils.isEmpty(name))
            return;

        // No view => no keep
        if (viewHolder.getViewCount() == 0) {
            // A holder with no updaters anywhere in its tree is released at once and never stored,
            // so getNestedViewHolder returns null for its name.
            viewHolder.release();
        } else {

            // Instantiate the map
            if (mNestedViewHolders == null)
                mNestedViewHolders = new HashMap<>();

            // A second holder added under the same name replaces the first in the map.
            mNestedViewHolders.put(name, viewHolder);
        }
    }


    protected ViewHolder getNestedViewHolder(String name) {
        // Returns null for unknown names and for holders dropped because they had no views.
        return (mNestedViewHolders == null) ? null : mNestedViewHolders.get(name);
    }


    //--------------------------------------------------------------------------------------------
    //  ViewUpdater
    //--------------------------------------------------------------------------------------------
    protected void addViewUpdater(ViewUpdater<?> updater) {
        // Null is ignored.
        if (updater != null) {

            if (mViewUpdaterList == null)
                mViewUpdaterList = new ArrayList<>();

            mViewUpdaterList.add(updater);
        }
    }


    //--------------------------------------------------------------------------------------------
    //  Button Updater
    //--------------------------------------------------------------------------------------------
    protected View addButtonViewUpdater(int viewId) {

        // Returns the view, or null when the layout lacks it. The tag lets code that holds only
        // the clicked view reach this holder through getTag().
        View view = mRootView.findViewById(viewId);

        if (view != null) {
            view.setTag(this);
            addViewUpdater(new ButtonViewUpdater(view));
        }
        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  Image Updater
    //--------------------------------------------------------------------------------------------
    protected ImageView addImageViewBitmapUpdater(int viewId, String bitmapBundleKey) {

        // Every add* helper follows one pattern. It finds the view under the root, registers the
        // matching updater only when the view is found, and returns the view (null when absent) so
        // the subclass can configure it further.
        ImageView view = mRootView.findViewById(viewId);

        if (view != null)
            addViewUpdater(new ImageViewBitmapUpdater(view, bitmapBundleKey));

        return view;
    }

    protected ImageView addImageViewResUpdater(int viewId, String bitmapBundleKey) {

        // The value under the key is an int drawable resource id.
        ImageView view = mRootView.findViewById(viewId);

        if (view != null)
            addViewUpdater(new ImageViewResUpdater(view, bitmapBundleKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  CityTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addCityTextViewUpdater(int viewId, String bundleKey) {

        // The bundle value under bundleKey must be a double array holding latitude, then
        // longitude.
        TextView view = mRootView.findViewById(viewId);

        if (view != null)
            addViewUpdater(new CityTextViewUpdater(view, bundleKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  CountryTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addCountryTextViewUpdater(int viewId, String bundleKey) {

        TextView view = mRootView.findViewById(viewId);

        if (view != null)
            addViewUpdater(new CountryTextViewUpdater(view, bundleKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  DayOfWeekTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addDayOfWeekTextViewUpdater(int textViewId, String timestampBundleKey) {

        // The value under the key is a long millisecond timestamp, shown as a weekday name.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new DayOfWeekTextViewUpdater(view, timestampBundleKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  DurationTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addDurationTextViewUpdater(int textViewId, String timestampKey) {

        // The value is an int number of milliseconds, not the long used by the date updaters.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new DurationTextViewUpdater(view, timestampKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  IntPercentTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addIntPercentTextViewUpdater(int textViewId, String intKey) {

        // The value is an int, shown with a trailing percent sign.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new IntPercentTextViewUpdater(view, intKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  FloatTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addFloatTextViewUpdater(int textViewId, String floatKey) {

        // The value is a float.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new FloatTextViewUpdater(view, floatKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  HourOfDayTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addHourOfDayTextViewUpdater(int textViewId, String timestampBundleKey) {

        // Shows the hour of day from a long timestamp; minutes are dropped in 12-hour mode.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new HourOfDayTextViewUpdater(view, timestampBundleKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  HourOfDayMinutesTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addHourOfDayMinutesTextViewUpdater(int textViewId, String timestampBundleKey) {

        // Like addHourOfDayTextViewUpdater, but always shows minutes.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new HourOfDayMinutesTextViewUpdater(view, timestampBundleKey));

        return view;
    }



    protected TextView addFullDateTextViewUpdater(int textViewId, String timestampBundleKey, String rawdateBundleKey, String timeFormatName) {

        // Shows a full date in the app locale. If the long timestamp is missing, it is parsed from
        // a raw string, using a pattern read from the bundle under the key timeFormatName; the
        // pattern is not the name itself.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new RawDateTextViewUpdater(view, timestampBundleKey, rawdateBundleKey, timeFormatName));

        return view;
    }



    //--------------------------------------------------------------------------------------------
    //  IntegerTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addIntegerTextViewUpdater(int textViewId, String intKey) {

        // The value is an int, shown as plain digits.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new IntegerTextViewUpdater(view, intKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  LanguageTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addLanguageTextViewUpdater(int viewId, String bundleKey) {

        // The value is a language string, passed to LocaleUtil.getLocalizedLanguage.
        TextView view = mRootView.findViewById(viewId);

        if (view != null)
            addViewUpdater(new LanguageTextViewUpdater(view, bundleKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  ScrollViewUpdater
    //--------------------------------------------------------------------------------------------
    protected ScrollView addScrollViewUpdater(int scrollViewId) {
        // Resets the scroll position to the top whenever the item changes; needs no bundle key.
        ScrollView view = mRootView.findViewById(scrollViewId);

        if (view != null)
            addViewUpdater(new ScrollViewUpdater(view));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  StringArrayTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addStringArrayTextViewUpdater(int textViewId, String stringArrayBundleKey) {

        // The value is a String ArrayList, shown comma-separated.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new StringArrayTextViewUpdater(view, stringArrayBundleKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  TextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addTextViewUpdater(int textViewId, String stringBundleKey) {

        // The value is a String, shown as is.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new TextViewUpdater(view, stringBundleKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  RawTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addRawTextViewUpdater(int textViewId, String stringBundleKey) {

        // The value is an int raw resource id; the content of that resource is shown.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new RawTextViewUpdater(view, stringBundleKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  ResourceTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addResourceTextViewUpdater(int textViewId, String resIdBundleKey) {

        // The value is an int string resource id.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new ResourceTextViewUpdater(view, resIdBundleKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  HtmlTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected TextView addHtmlTextViewUpdater(int textViewId, String stringBundleKey, String htmlBundleKey) {

        // Plain text under stringBundleKey wins; HTML under htmlBundleKey is the fallback.
        TextView view = mRootView.findViewById(textViewId);

        if (view != null)
            addViewUpdater(new HtmlTextViewUpdater(view, stringBundleKey, htmlBundleKey));

        return view;
    }


    //--------------------------------------------------------------------------------------------
    //  Enhancer Listener
    //--------------------------------------------------------------------------------------------
    public interface EnhancerListener
    {
        /**
         * Receives parser outcomes for a holder. It is set through setEnhancerListener and cleared
         * by release.
         */
        void onEnhancerCancelled(ViewHolder viewHolder);

        void onEnhancerFailed(ViewHolder viewHolder, int errorCode);

        /**
         * Called after the holder has already refreshed its views with the parsed bundle.
         */
        void onEnhancerSuccess(ViewHolder viewHolder);
    }


    //--------------------------------------------------------------------------------------------
    //  ViewUpdaters
    //--------------------------------------------------------------------------------------------
    public static abstract class ViewUpdater<V extends View>
    {
        /**
         * Null after release. update must not be called after release, since most implementations
         * use this field directly.
         */
        protected V mView;


        public ViewUpdater(V view) {
            mView = view;
        }


        public void release() {
            mView = null;
        }


        protected Context getContext() {
            return (mView == null) ? null : mView.getContext();
        }


        /**
         * Receives the holder's full bundle, not a nested sub-bundle; null means there is no data
         * to show.
         */
        public abstract void update(Bundle bundle);
    }

    //--------------------------------------------------------------------------------------------
    //  FavoriteButtonViewUpdater
    //--------------------------------------------------------------------------------------------
    public static abstract class FavoriteButtonViewUpdater extends ViewUpdater<TdCompoundImageButton>
    {
        /**
         * Subclasses choose the favorite store. mItem is the bundle currently shown and is read by
         * both the click handler and the broadcast handler.
         */
        private FavoriteDatabase mDatabase;
        private Bundle mItem;
        private BroadcastReceiver mFavoriteReceiver;

        public FavoriteButtonViewUpdater(TdCompoundImageButton view) {
            super(view);
            // createFavoriteDatabase runs inside this constructor, before subclass fields are
            // initialized. The receiver registration below needs a non-null result.
            mDatabase = createFavoriteDatabase();

            mView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean checked, boolean fromUser) {

                    // Only changes the button reports as coming from the user write to the store.
                    if (fromUser && mDatabase != null) {
                        if (checked)
                            mDatabase.addFavorite(mItem);
                        else
                            mDatabase.removeFavorite(mItem);
                    }
                }
            });

            // Favorite updated => update UI
            mFavoriteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any updater showing the same item, this one included, learns of an add or
                    // remove through this local broadcast. Items are matched with TdBundle.equals,
                    // and a missing favorited extra reads as false.
                    Bundle bundle = intent.getBundleExtra("com.brivalor.extra.Bundle");

                    if (TdBundle.equals(mItem, bundle)) {
                        if (mView != null) {
                            boolean favorited = intent.getBooleanExtra("com.brivalor.extra.boolean.favorited", false);
                            mView.setChecked(favorited);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(mDatabase.getActionItemAdded());
            filter.addAction(mDatabase.getActionItemRemoved());

            // Registration uses the view's context, so it must happen while mView is still set.
            // release unregisters through the same manager.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mFavoriteReceiver, filter);
        }


        public void release() {

            // Unregisters before super.release, which nulls mView and would make getContext return
            // null.
            if (mFavoriteReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mFavoriteReceiver);
                mFavoriteReceiver = null;
            }

            if (mDatabase != null) {
                mDatabase.release();
                mDatabase = null;
            }

            super.release();
        }


        @Override
        public void update(Bundle bundle) {
            // The button is enabled only for items with a non-empty "Id" string; a null bundle
            // disables it.
            boolean enabled = bundle != null && !TextUtils.isEmpty(bundle.getString("Id"));

            if (mView.isEnabled() != enabled)
                mView.setEnabled(enabled);

            // New item
            if (!MediaBundle.equals(mItem, bundle)) {
                // The store is queried only when the item changes according to MediaBundle.equals,
                // so repeated updates with the same item, such as after a parse, do not query it
                // again. The checked state is changed only when it differs.
                mItem = bundle;

                // Update the favorite state
                boolean favorited = mDatabase.isFavorite(bundle);
                if (mView.isChecked() != favorited)
                    mView.setChecked(favorited);
            }
        }


        /**
         * Invoked once, from the constructor.
         */
        protected abstract FavoriteDatabase createFavoriteDatabase();
    }


    //--------------------------------------------------------------------------------------------
    //  ButtonViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class ButtonViewUpdater extends ViewUpdater<View>
    {
        /**
         * Carries no data binding. It exists so the button counts as a view, is found by
         * findViewById, and has its click listener removed on release.
         */
        ButtonViewUpdater(View view) {
            super(view);
        }


        public void release() {
            mView.setOnClickListener(null);
            super.release();
        }


        @Override
        public void update(Bundle bundle) {
        }
    }

    //--------------------------------------------------------------------------------------------
    //  ImageViewBitmapUpdater
    //--------------------------------------------------------------------------------------------
    protected static class ImageViewBitmapUpdater extends ViewUpdater<ImageView>
    {
        protected final String mBitmapBundleKey;


        public ImageViewBitmapUpdater(ImageView view, String bitmapBundleKey) {
            super(view);
            mBitmapBundleKey = bitmapBundleKey;
        }


        @Override
        public void update(Bundle bundle) {
            // Compares bitmap references, not pixels, so the same Bitmap object is not set again.
            // A missing key or a null bundle clears the image. The current drawable must be a
            // BitmapDrawable or null.
            Bitmap bitmap = (bundle != null) ? (Bitmap) bundle.getParcelable(mBitmapBundleKey) : null;
            BitmapDrawable drawable = (BitmapDrawable) mView.getDrawable();
            Bitmap currentBitmap = (drawable != null) ? drawable.getBitmap() : null;

            // Update only when different
            if (currentBitmap != bitmap)
                mView.setImageBitmap(bitmap);
        }
    }

    //--------------------------------------------------------------------------------------------
    //  ImageViewResUpdater
    //--------------------------------------------------------------------------------------------
    protected static class ImageViewResUpdater extends ViewUpdater<ImageView>
    {
        protected final String mResIdKey;


        public ImageViewResUpdater(ImageView view, String resKey) {
            super(view);
            mResIdKey = resKey;
        }


        @Override
        public void update(Bundle bundle) {
            // A missing key or a null bundle yields resource id 0. setImageResource is called on
            // every update.
            int resId = (bundle == null) ? 0 : bundle.getInt(mResIdKey);
            mView.setImageResource(resId);
        }
    }


    //--------------------------------------------------------------------------------------------
    //  DurationTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class DurationTextViewUpdater extends TextViewUpdater
    {
        /**
         * A reused buffer for formatElapsedTime, so no new builder is allocated on each update.
         */
        private final StringBuilder mStringBuffer = new StringBuilder();


        DurationTextViewUpdater(TextView view, String intKey) {
            super(view, intKey);
        }


        public void update(Bundle bundle) {

            // Integer.MIN_VALUE marks a missing value; the view is then cleared.
            int millis = Integer.MIN_VALUE;
            if (bundle != null)
                millis = bundle.getInt(mBundleKey, Integer.MIN_VALUE);

            String duration = null;
            // Integer division drops the remainder. Example: 125999 ms becomes 125 seconds (2
            // minutes 5 seconds), and anything under 1000 ms is formatted as zero seconds.
            if (millis != Integer.MIN_VALUE)
                duration = DateUtils.formatElapsedTime(mStringBuffer, millis / 1000);

            mView.setText(duration);
        }
    }


    //--------------------------------------------------------------------------------------------
    //  DayOfWeekTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class DayOfWeekTextViewUpdater extends TextViewUpdater
    {
        /**
         * mDate is reused across updates. FORMAT is static, so each constructor replaces the
         * formatter that every instance shares, built with the app locale current at that moment.
         */
        final Date mDate;
        static SimpleDateFormat FORMAT;


        DayOfWeekTextViewUpdater(TextView view, String timestampBundleKey) {
            super(view, timestampBundleKey);
            FORMAT = new SimpleDateFormat("EEEE", ApplicationUtil.getAppLocale(getContext()));
            mDate = new Date();
        }


        public void update(Bundle bundle) {

            // Long.MIN_VALUE marks a missing timestamp and clears the view. Otherwise the full
            // weekday name is shown, such as Monday in an English locale.
            long millis = Long.MIN_VALUE;
            if (bundle != null)
                millis = bundle.getLong(mBundleKey, Long.MIN_VALUE);

            String dayOfWeek = null;
            if (millis != Long.MIN_VALUE) {
                mDate.setTime(millis);
                dayOfWeek = FORMAT.format(mDate);
            }

            mView.setText(dayOfWeek);
        }
    }



    //--------------------------------------------------------------------------------------------
    //  FloatTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class FloatTextViewUpdater extends TextViewUpdater
    {
        FloatTextViewUpdater(TextView view, String floatKey) {
            super(view, floatKey);
        }


        public void update(Bundle bundle) {

            // Float.MIN_VALUE is the missing-value default. Any other value is shown with
            // String.valueOf, so 3.5f shows as 3.5.
            float value = Float.MIN_VALUE;
            if (bundle != null)
                value = bundle.getFloat(mBundleKey, Float.MIN_VALUE);

            String valueStr = null;
            if (value != Float.MIN_VALUE)
                valueStr = String.valueOf(value);

            mView.setText(valueStr);
        }
    }


    //--------------------------------------------------------------------------------------------
    //  IntPercentTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class IntPercentTextViewUpdater extends TextViewUpdater
    {
        IntPercentTextViewUpdater(TextView view, String intKey) {
            super(view, intKey);
        }


        public void update(Bundle bundle) {

            // Example: 42 under the key shows 42%; a missing key clears the view.
            int intValue = Integer.MIN_VALUE;
            if (bundle != null)
                intValue = bundle.getInt(mBundleKey, Integer.MIN_VALUE);

            String text = null;
            if (intValue != Integer.MIN_VALUE) {
                text = String.valueOf(intValue);
                if (!TextUtils.isEmpty(text))
                    text = text + "%";
            }

            mView.setText(text);
        }
    }


    //--------------------------------------------------------------------------------------------
    //  HourOfDayTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class HourOfDayTextViewUpdater extends DateTextViewUpdater
    {
        /**
         * Both formatters are static and built with the default locale when the class loads. The
         * choice between them is made on each call from the system 24-hour setting. Example: 14:05
         * shows as 14:05 in 24-hour mode and as 2 PM in 12-hour mode with an English locale.
         */
        static final SimpleDateFormat FORMAT_24H = new SimpleDateFormat("H:mm", Locale.getDefault());
        static final SimpleDateFormat FORMAT_12H = new SimpleDateFormat("h a", Locale.getDefault());


        HourOfDayTextViewUpdater(TextView view, String timestampBundleKey) {
            super(view, timestampBundleKey);
        }


        protected String getFormattedTime() {
            if (android.text.format.DateFormat.is24HourFormat(getContext()))
                return FORMAT_24H.format(mDate);
            else
                return FORMAT_12H.format(mDate);
        }
    }

    /**
     * Falls back to parsing a raw date string when the long timestamp is absent, then lets
     * DateTextViewUpdater format the result as a FULL date in the app locale.
     */
    protected static class RawDateTextViewUpdater extends DateTextViewUpdater
    {
        private final String mRawTimeKey;
        private final String mTimeFormatKey;
        /**
         * Rebuilt only when the pattern read from the bundle changes. It stays null until a
         * non-null pattern is seen.
         */
        private DateFormat mParseDateFormat;
        private String mTimeFormatTemplate;
        /**
         * A per-instance formatter despite its constant-style name, built with the app locale from
         * the view's context.
         */
        private final DateFormat OUTPUT_DATE_FORMAT;


        RawDateTextViewUpdater(TextView view, String timestampBundleKey, String rawdateBundleKey, String timeFormatKey) {
            super(view, timestampBundleKey);
            mRawTimeKey = rawdateBundleKey;
            mTimeFormatKey = timeFormatKey;
            OUTPUT_DATE_FORMAT = SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL, ApplicationUtil.getAppLocale(getContext()));
        }


        @Override
        protected String getFormattedTime() {
            return OUTPUT_DATE_FORMAT.format(mDate);
        }


        @Override
        public void update(Bundle bundle) {

            if (bundle != null) {

                // getLong without a default returns 0 for a missing key, so 0 is treated as
                // "timestamp not yet known".
                long timestamp = bundle.getLong(mBundleKey);
                if (timestamp == 0) {
                    String dateStr = bundle.getString(mRawTimeKey);
                    if (dateStr != null) {

                        // Init. DateFormat
                        String format = bundle.getString(mTimeFormatKey);
                        // TextUtils.equals treats two nulls as equal. A null pattern while none
                        // has been set therefore leaves mParseDateFormat null, and the raw string
                        // is not parsed.
                        if (!TextUtils.equals(mTimeFormatTemplate, format)) {
                            mTimeFormatTemplate = format;
                            // Parsing uses Locale.ENGLISH, so month and day names in the raw text
                            // are read as English whatever the device locale.
                            mParseDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
                        }


                        if (mParseDateFormat != null) {
                            try {
                                Date date = mParseDateFormat.parse(dateStr);
                                timestamp = date.getTime();
                                // Writes the parsed time back into the caller's bundle. Later
                                // updates with the same bundle skip parsing, and the super call
                                // below reads the stored value.
                                bundle.putLong(mBundleKey, timestamp);
                            } catch (ParseException ex) {
                                // On a parse failure nothing is stored. super.update then reads
                                // the key with Long.MIN_VALUE as the default and clears the view
                                // if the key was never set.
                                Assert.fail("RawDateTextViewUpdater", ex);
                            }
                        }
                    }
                }
            }

            super.update(bundle);
        }
    }


    protected static class HourOfDayMinutesTextViewUpdater extends DateTextViewUpdater
    {
        /**
         * Same as HourOfDayTextViewUpdater, but minutes are kept in 12-hour mode. Example: 14:05
         * shows as 2:05 PM with an English locale.
         */
        static final SimpleDateFormat FORMAT_24H = new SimpleDateFormat("H:mm", Locale.getDefault());
        static final SimpleDateFormat FORMAT_12H = new SimpleDateFormat("h:mm a", Locale.getDefault());


        HourOfDayMinutesTextViewUpdater(TextView view, String timestampBundleKey) {
            super(view, timestampBundleKey);
        }


        protected String getFormattedTime() {
            if (android.text.format.DateFormat.is24HourFormat(getContext()))
                return FORMAT_24H.format(mDate);
            else
                return FORMAT_12H.format(mDate);
        }
    }


    //--------------------------------------------------------------------------------------------
    //  DateTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static abstract class DateTextViewUpdater extends TextViewUpdater
    {
        /**
         * update fills this shared Date from the long under mBundleKey, and subclasses turn it
         * into text through getFormattedTime. Because the Date is reused, getFormattedTime should
         * read it only during that call.
         */
        final Date mDate;


        DateTextViewUpdater(TextView view, String timestampBundleKey) {
            super(view, timestampBundleKey);
            mDate = new Date();
        }


        public void update(Bundle bundle) {

            long millis = Long.MIN_VALUE;
            if (bundle != null)
                millis = bundle.getLong(mBundleKey, Long.MIN_VALUE);

            String time = null;
            if (millis != Long.MIN_VALUE) {
                mDate.setTime(millis);
                time = getFormattedTime();
            }

            mView.setText(time);
        }


        /**
         * Called only after mDate has been set for the current bundle.
         */
        protected abstract String getFormattedTime();
    }


    //--------------------------------------------------------------------------------------------
    //  IntegerTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class IntegerTextViewUpdater extends TextViewUpdater
    {
        IntegerTextViewUpdater(TextView view, String intKey) {
            super(view, intKey);
        }


        public void update(Bundle bundle) {

            // Integer.MIN_VALUE is the missing marker, so a stored Integer.MIN_VALUE also shows as
            // empty.
            int intValue = Integer.MIN_VALUE;
            if (bundle != null)
                intValue = bundle.getInt(mBundleKey, Integer.MIN_VALUE);

            String text = null;
            if (intValue != Integer.MIN_VALUE)
                text = String.valueOf(intValue);

            mView.setText(text);
        }
    }


    //--------------------------------------------------------------------------------------------
    //  LanguageTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class LanguageTextViewUpdater extends TextViewUpdater
    {
        LanguageTextViewUpdater(TextView view, String languageKey) {
            super(view, languageKey);
        }


        @Override
        public void update(Bundle bundle) {
            // The string under the key, possibly null, is converted to a localized language name
            // by LocaleUtil. A null bundle clears the view.
            String text = (bundle != null) ? LocaleUtil.getLocalizedLanguage(bundle.getString(mBundleKey)) : null;
            mView.setText(text);
        }
    }


    //--------------------------------------------------------------------------------------------
    //  CountryTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class CountryTextViewUpdater extends TextViewUpdater
    {
        CountryTextViewUpdater(TextView view, String countryKey) {
            super(view, countryKey);
        }


        @Override
        public void update(Bundle bundle) {
            // The string under the key, possibly null, is converted to a localized country name by
            // LocaleUtil. A null bundle clears the view.
            String text = (bundle != null) ? LocaleUtil.getLocalizedCountry(bundle.getString(mBundleKey)) : null;
            mView.setText(text);
        }
    }


    //--------------------------------------------------------------------------------------------
    //  CityTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class CityTextViewUpdater extends TextViewUpdater
    {
        /**
         * The lookup started for the current bundle, kept so the next update can cancel it.
         */
        private GetCityTask mTask;

        CityTextViewUpdater(TextView view, String latLongKey) {
            super(view, latLongKey);
        }


        @Override
        public void update(Bundle bundle) {
            // The city of the previous item must not be displayed
            if (mTask != null) {
                // cancel(false) does not interrupt a geocoder call that is already running. A
                // cancelled AsyncTask skips onPostExecute, though, so a late result for the
                // previous item is never written.
                mTask.cancel(false);
                mTask = null;
            }

            if (bundle != null) {
                // Expects at least two entries: latitude at index 0 and longitude at index 1.
                double[] latLong = bundle.getDoubleArray(mBundleKey);

                // No location => clear the text
                if (latLong == null) {
                    mView.setText(null);
                }
                // Fetch the city asynchronously
                else {
                    mTask = new GetCityTask(getContext());
                    mTask.execute(latLong[0], latLong[1]);
                }
            } else {
                mView.setText(null);
            }
        }


        /**
         * An inner, non-static class, so onPostExecute can reach the enclosing updater's mView.
         */
        private class GetCityTask extends AsyncTask<Double, Void, String>
        {
            final Context mContext;


            public GetCityTask(Context context) {
                mContext = context;
            }


            @Override
            protected String doInBackground(Double... params) {
                Debug.renameThread("GetCityTask");

                Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

                try {
                    // Asks for up to five addresses and returns the first non-empty locality. A
                    // null list, or no address with a locality, yields null, which clears the
                    // text.
                    List<Address> addressList = geocoder.getFromLocation(params[0], params[1], 5);

                    if (addressList != null) {
                        for (Address address : addressList) {

                            String city = address.getLocality();
                            if (!TextUtils.isEmpty(city))
                                return city;
                        }
                    }
                } catch (IOException ioEx) {
                    // I/O failures, such as when the network is unavailable, are logged and yield
                    // null. Any other exception goes to Assert.fail and also yields null.
                    Log.w("Geocoder", "Geocoder exception: " + ioEx);
                } catch (Exception ex) {
                    Assert.fail(ex);
                }

                return null;
            }


            @Override
            protected void onPostExecute(String city) {
                // Runs on the main thread. mView is null after release, so a lookup that finishes
                // after release is dropped.
                if (mView != null)
                    mView.setText(city);
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    //  ScrollViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class ScrollViewUpdater extends ViewUpdater<ScrollView>
    {
        /**
         * The last bundle seen, compared with TdBundle.equals, so only a new item resets the
         * scroll.
         */
        private Bundle mBundle;


        ScrollViewUpdater(ScrollView scrollView) {
            super(scrollView);
        }


        @Override
        public void update(Bundle bundle) {

            if (!TdBundle.equals(mBundle, bundle)) {
                mBundle = bundle;
                // Repeated updates of the same item, such as after a parse, keep the user's scroll
                // position.
                mView.scrollTo(0, 0);
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    //  StringArrayTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class StringArrayTextViewUpdater extends TextViewUpdater
    {
        StringArrayTextViewUpdater(TextView view, String stringArrayKey) {
            super(view, stringArrayKey);
        }


        @Override
        public void update(Bundle bundle) {

            // Joins the non-empty entries with ", ". Example: [Rock, "", null, Jazz] shows Rock,
            // Jazz. A null or empty list clears the view, while a list holding only empty entries
            // gives an empty string.
            ArrayList<String> array = (bundle == null) ? null : bundle.getStringArrayList(mBundleKey);

            String text = null;

            // Prepare the String
            if (array != null && !array.isEmpty()) {
                StringBuilder strBuilder = new StringBuilder();
                boolean initDone = false;
                for (String str : array) {

                    if (!TextUtils.isEmpty(str)) {
                        if (initDone)
                            strBuilder.append(", ");

                        strBuilder.append(str);
                        initDone = true;
                    }
                }
                text = strBuilder.toString();
            }

            mView.setText(text);
        }
    }


    //--------------------------------------------------------------------------------------------
    //  TextViewUpdater
    //--------------------------------------------------------------------------------------------
    public static class TextViewUpdater extends ViewUpdater<TextView>
    {
        /**
         * A shared key field; subclasses read it as an int, long, float, string list or double
         * array.
         */
        protected final String mBundleKey;


        public TextViewUpdater(TextView view, String stringBundleKey) {
            super(view);
            mBundleKey = stringBundleKey;
        }


        @Override
        public void update(Bundle bundle) {
            // A null bundle or a missing key clears the text.
            String text = (bundle != null) ? bundle.getString(mBundleKey) : null;
            mView.setText(text);
        }
    }


    //--------------------------------------------------------------------------------------------
    //  HtmlTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class HtmlTextViewUpdater extends TextViewUpdater
    {
        private final String mHtmlKey;


        HtmlTextViewUpdater(TextView view, String textKey, String htmlKey) {
            super(view, textKey);
            mHtmlKey = htmlKey;

        }


        public void update(Bundle bundle) {
            String text = null;

            if (bundle != null) {
                text = bundle.getString(mBundleKey);

                // Plain text is preferred. HTML is converted only when no text is stored, and the
                // result is cached in the caller's bundle under the text key so later updates skip
                // Html.fromHtml. Example: <b>Hi</b> there becomes Hi there.
                if (text == null) {
                    String html = bundle.getString(mHtmlKey);
                    if (html != null) {
                        text = Html.fromHtml(html).toString();
                        bundle.putString(mBundleKey, text);
                    }
                }
            }

            mView.setText(text);
        }
    }


    //--------------------------------------------------------------------------------------------
    //  RawTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class RawTextViewUpdater extends ViewUpdater<TextView>
    {
        protected final String mBundleKey;
        /**
         * The last raw resource id shown; starts at 0.
         */
        protected int mRawResId;


        public RawTextViewUpdater(TextView view, String stringBundleKey) {
            super(view);
            mBundleKey = stringBundleKey;
        }


        @Override
        public void update(Bundle bundle) {

            int resId = (bundle == null) ? 0 : bundle.getInt(mBundleKey);
            // The resource is read only when the id changes. Because the field starts at 0, a
            // first update with no id, such as the constructor's null update, changes nothing and
            // leaves the view's existing text.
            if (mRawResId != resId) {
                mRawResId = resId;
                String rawStr = ResourcesUtil.readRawResourceContent(mView.getContext(), mRawResId);
                mView.setText(rawStr);
            }
        }
    }


    //--------------------------------------------------------------------------------------------
    //  ResourceTextViewUpdater
    //--------------------------------------------------------------------------------------------
    protected static class ResourceTextViewUpdater extends TextViewUpdater
    {
        ResourceTextViewUpdater(TextView view, String resBundleKey) {
            super(view, resBundleKey);
        }


        public void update(Bundle bundle) {

            String text = null;

            if (bundle != null) {

                // A missing key reads as 0 and clears the view. An id that does not resolve is
                // logged and also clears the view.
                int resId = bundle.getInt(mBundleKey);
                if (resId != 0) {

                    try {
                        text = mView.getResources().getString(resId);
                    } catch (Resources.NotFoundException ex) {
                        Log.w("ViewHolder", ex, "ResourceTextViewUpdater issue");
                    }
                }
            }

            mView.setText(text);
        }
    }

}
