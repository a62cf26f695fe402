/*
 * Drives a pager that starts on a media list and, once an item is picked, fills detail pages about
 * that item and its artist. onCreate builds five page templates in a fixed order: list, media,
 * biography, images and albums. updateNestedWidgets writes the selected media's data into each
 * template, keeps those whose shouldBeDisplayed test passes, and hands them to the pager.
 * Selecting a list item stores the media, rebuilds the pages, jumps to the second page and starts
 * an ArtistEnhancer parse, whose success rebuilds the pages again. On each page change after a
 * selection, a header with previous/next buttons and the page label slides in, and a shared
 * Handler hides it after three seconds.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.app.WidgetPagerWidget;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.media.npe.ArtistEnhancer;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.viewholder.WidgetViewHolder;

import java.util.ArrayList;

public abstract class MediaInfoPagerWidget extends WidgetPagerWidget implements BundleListWidget.OnListItemSelectedListener {
    /**
     * The header hides 3000 ms after the last page change that showed it.
     */
    private static final long VIEWPAGER_HEADER_VISIBILITY_TIMEOUT_MS = 3000;
    /**
     * Null until the first list selection; while null, page changes leave the header untouched.
     */
    protected Bundle mSelectedMedia;
    /**
     * Templates for all candidate pages, edited in place by updateWidget. goToPage(1) in
     * onListItemSelected reaches the media page only while the list and media pages both pass
     * shouldBeDisplayed.
     */
    private ArrayList<Bundle> mNestedWidgetBundles;
    private Handler mHandler;
    private View mViewPagerHeader;
    private WidgetViewHolder mViewPagerHeaderWidgetViewHolder;
    private ImageView mViewPagerHeaderPreviousButton;
    private ImageView mViewPagerHeaderNextButton;
    /**
     * Created once and reused, so removeCallbacks can cancel the pending hide before a new one is
     * posted.
     */
    private Runnable mViewPagerHeaderHideRunnable;
    /**
     * Created in onActivityCreated, then released and nulled in onDestroyView.
     */
    private ArtistEnhancer mArtistEnhancer;

    /**
     * Subclasses supply the list fragment used as the first page.
     */
    protected abstract Class<? extends BundleListWidget> getMediaListWidgetClass();

    /**
     * Override to use a MediaFragment subclass for the second page; updateWidget and
     * updateExistingWidget both match pages against this class.
     */
    protected Class<? extends MediaFragment> getMediaWidgetClass() {
        return MediaFragment.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler built without a Looper binds to the calling thread's looper, here the main
        // thread, so the hide runnable runs on the UI thread.
        mHandler = new Handler();
        // The templates must exist before onActivityCreated calls updateNestedWidgets.
        initNestedWidgets();
    }

    private void initNestedWidgets() {
        final FragmentActivity activity = getActivity();
        mNestedWidgetBundles = new ArrayList<>();

        Bundle bundle = new Bundle();
        // Pages are matched later by this "Class" string; "Label" holds a string resource id.
        bundle.putString("Class", getMediaListWidgetClass().getName());
        bundle.putInt("Label", R.string.tritonApp_media_label);
        mNestedWidgetBundles.add(bundle);

        bundle = new Bundle();
        bundle.putString("Class", getMediaWidgetClass().getName());
        bundle.putInt("Label", R.string.tritonApp_media_label);
        mNestedWidgetBundles.add(bundle);

        bundle = new Bundle();
        bundle.putString("Class", BiographyFragment.class.getName());
        bundle.putInt("Label", R.string.tritonApp_biography_label);
        mNestedWidgetBundles.add(bundle);

        bundle = new Bundle();
        bundle.putString("Class", ImageRecyclerFragment.class.getName());
        bundle.putInt("Label", R.string.tritonApp_imageRecycler_label);
        mNestedWidgetBundles.add(bundle);

        bundle = new Bundle();
        bundle.putString("Class", AlbumRecyclerFragment.class.getName());
        bundle.putInt("Label", R.string.tritonApp_discography_label);
        mNestedWidgetBundles.add(bundle);

        // Normalize the widget bundles
        for (Bundle aNestedWidgetBundle : mNestedWidgetBundles)
            FragmentUtil.normalize(activity, aNestedWidgetBundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The header is optional in the layout; without it, the view holder and both buttons stay
        // null and all header work is skipped.
        mViewPagerHeader = view.findViewById(R.id.stdApp_widgetPager_header);
        if (mViewPagerHeader != null) {
            mViewPagerHeaderWidgetViewHolder = new WidgetViewHolder(view);

            mViewPagerHeaderPreviousButton = mViewPagerHeader.findViewById(R.id.stdApp_widgetPager_button_previous);
            if (mViewPagerHeaderPreviousButton != null) {
                mViewPagerHeaderPreviousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToPreviousPage();
                    }
                });
            }

            mViewPagerHeaderNextButton = mViewPagerHeader.findViewById(R.id.stdApp_widgetPager_button_next);
            if (mViewPagerHeaderNextButton != null) {
                mViewPagerHeaderNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToNextPage();
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mArtistEnhancer = new ArtistEnhancer(getActivity());
        // A successful parse refills every page with the enriched artist data; failed or cancelled
        // parses leave the pages as they were.
        mArtistEnhancer.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                updateNestedWidgets();
            }

            @Override
            public void onParseFailed(Parser parser, int errorCode) {

            }

            @Override
            public void onParseCancelled(Parser parser) {

            }
        });

        // On first creation the pages are built with no selection yet, so the detail templates
        // carry null data and their own display tests decide what appears.
        if (savedInstanceState == null) {
            updateNestedWidgets();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending hide so it does not animate the header after the view is gone.
        mHandler.removeCallbacks(mViewPagerHeaderHideRunnable);
        if (mArtistEnhancer != null) {
            mArtistEnhancer.release();
            mArtistEnhancer = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onListItemSelected(BundleListWidget fragment, Bundle selectedMedia, int position) {
        // Stops any parse still running for the previous artist before enhanceArtist points the
        // enhancer at the new one.
        mArtistEnhancer.cancel();
        mSelectedMedia = selectedMedia;
        // Order matters: the pages get the new media first, then the media page is shown, then
        // enrichment starts and later triggers another rebuild.
        updateNestedWidgets();
        goToPage(1);
        enhanceArtist();
    }

    protected void updateViewPagerHeader() {
        // Example: with five pages, index 0 hides the previous button and index 4 hides the next
        // button. INVISIBLE keeps the space, so the layout does not shift.
        int selectedPageIdx = getSelectedPageIdx();
        if (mViewPagerHeaderPreviousButton != null)
            mViewPagerHeaderPreviousButton.setVisibility(selectedPageIdx > 0 ? View.VISIBLE : View.INVISIBLE);
        if (mViewPagerHeaderNextButton != null)
            mViewPagerHeaderNextButton.setVisibility(selectedPageIdx < (getPageCount() - 1) ? View.VISIBLE : View.INVISIBLE);

        if (mViewPagerHeaderWidgetViewHolder != null) {
            Bundle pageWidgetBundle = getSelectedPageWidgetBundle();
            mViewPagerHeaderWidgetViewHolder.update(pageWidgetBundle);

            if (pageWidgetBundle != null) {
                String fragmentClassName = pageWidgetBundle.getString("Class");
                // On the media page the generic label becomes the title and artist on two lines,
                // as in "Title\nArtist".
                if (getMediaWidgetClass().getName().equals(fragmentClassName) && mSelectedMedia != null) {
                    if (mViewPagerHeader != null) {
                        TextView label = mViewPagerHeader.findViewById(R.id.tritonApp_widgetViewHolder_textView_label);
                        if (label != null)
                            label.setText(mSelectedMedia.getString("Title") + "\n" + MediaBundle.getArtistName(mSelectedMedia));
                    }
                }
            }
        }

        if (mViewPagerHeader != null) {
            if (mViewPagerHeaderHideRunnable == null) {
                mViewPagerHeaderHideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mViewPagerHeader != null && mViewPagerHeader.getVisibility() != View.GONE) {
                            mViewPagerHeader.startAnimation(AnimationUtils.loadAnimation(mViewPagerHeader.getContext(), R.anim.slide_out_bottom));
                            mViewPagerHeader.setVisibility(View.GONE);
                        }
                    }
                };
            }
            // Each call restarts the countdown, so flipping pages quickly keeps the header up
            // until 3 s after the last flip.
            mHandler.removeCallbacks(mViewPagerHeaderHideRunnable);

            // The slide-in animation only plays when the header is not already visible, so
            // repeated calls don't replay it.
            if (mViewPagerHeader.getVisibility() != View.VISIBLE) {
                mViewPagerHeader.startAnimation(AnimationUtils.loadAnimation(mViewPagerHeader.getContext(), R.anim.slide_in_top));
                mViewPagerHeader.setVisibility(View.VISIBLE);
            }

            mHandler.postDelayed(mViewPagerHeaderHideRunnable, VIEWPAGER_HEADER_VISIBILITY_TIMEOUT_MS);
        }
    }

    @Override
    protected void onNestedWidgetListChanged() {
        // Only after a selection; before that, list changes leave the header as it is.
        if (mSelectedMedia != null)
            updateViewPagerHeader();
    }

    @Override
    protected void onNestedWidgetSelected(int position) {
        if (mSelectedMedia != null)
            updateViewPagerHeader();
    }

    private void enhanceArtist() {
        // Nothing is parsed when the media has no artist, the enhancer has no URL, or the artist
        // is already enhanced; the pages then keep their current data.
        Bundle artistBundle = MediaBundle.getArtist(mSelectedMedia);
        if (artistBundle != null) {
            mArtistEnhancer.setArtist(artistBundle);
            if (mArtistEnhancer.getUrl() != null && !mArtistEnhancer.isAlreadyEnhanced()) {
                mArtistEnhancer.parseAsync();
            }
        }
    }

    /**
     * Writes each page's data into its template: the media bundle for the media page, the artist
     * bundle for the biography, and the artist's "Albums" or "Images" list under "items". A null
     * artist gives null values, and the list page's template is left alone.
     */
    private void updateWidget(Bundle widgetBundle) {
        if (widgetBundle == null)
            return;

        final Bundle artist = MediaBundle.getArtist(mSelectedMedia);
        String className = widgetBundle.getString("Class");

        if ((getMediaWidgetClass() != null) && className.equals(getMediaWidgetClass().getName())) {
            widgetBundle.putBundle("Bundle", mSelectedMedia);
        } else if (className.equals(BiographyFragment.class.getName())) {
            widgetBundle.putBundle("Bundle", artist);
        } else if (className.equals(AlbumRecyclerFragment.class.getName())) {
            widgetBundle.putParcelableArrayList("items", artist == null ? null : artist.getParcelableArrayList("Albums"));
        } else if (className.equals(ImageRecyclerFragment.class.getName())) {
            widgetBundle.putParcelableArrayList("items", artist == null ? null : artist.getParcelableArrayList("Images"));
        }
    }

    /**
     * Pushes the data just written into a page's fragment when one already exists. When
     * findNestedWidget finds none, nothing is pushed and only the template holds the data.
     */
    private void updateExistingWidget(Bundle widgetBundle) {
        if (widgetBundle == null)
            return;

        final Widget widget = findNestedWidget(widgetBundle);
        if (widget == null)
            return;

        // This is an exact class match, not instanceof, so a different MediaFragment subclass
        // falls through to the checks below.
        if (widget.getClass() == getMediaWidgetClass()) {
            ((MediaFragment) widget).setMediaBundle(mSelectedMedia);
        } else if (widget instanceof BiographyFragment) {
            // This reads back what updateWidget just stored, so updateWidget must run before this
            // method.
            final Bundle artist = widgetBundle.getBundle("Bundle");
            ((BiographyFragment) widget).setArtistBundle(artist);
        } else if (widget instanceof ImageRecyclerFragment) {
            final ArrayList<Bundle> imageList = widgetBundle.getParcelableArrayList("items");
            ((ImageRecyclerFragment) widget).setItems(imageList);
        } else if (widget instanceof AlbumRecyclerFragment) {
            final ArrayList<Bundle> albumList = widgetBundle.getParcelableArrayList("items");
            ((AlbumRecyclerFragment) widget).setItems(albumList);
        }
    }

    protected void updateNestedWidgets() {
        final ArrayList<Bundle> mediaInfoWidgetBundles = new ArrayList<>();
        // The station and app config feed each page's display test below.
        final Bundle station = ((com.brivalor.tritonapp.app.MainActivity) getActivity()).getStation();
        final Bundle appConfig = ((com.brivalor.tritonapp.app.MainActivity) getActivity()).getAppConfig();

        for (Bundle widgetBundle : mNestedWidgetBundles) {
            // Updating first means each page's display test sees the newly written data.
            updateWidget(widgetBundle);

            // A throwaway instance is created only to ask whether the page should show; pages that
            // fail are left out of the list given to the pager.
            boolean shouldBeDisplayed = FragmentUtil.shouldBeDisplayed(FragmentUtil.instantiateFromBundle(getActivity(), widgetBundle), appConfig, station, widgetBundle);
            if (shouldBeDisplayed) {
                mediaInfoWidgetBundles.add(widgetBundle);
                updateExistingWidget(widgetBundle);
            }
        }

        setNestedWidgetBundleList(mediaInfoWidgetBundles);
    }
}
