/*
 * Fragment widget that shows a list of widget bundles as ViewPager pages. Each page is a child
 * fragment created from its bundle and tagged with its "Id". A nested WidgetManager holds the list
 * and the selection; it is created in onCreate and released in onDestroy. Swipes are passed to the
 * manager, and the manager's selection callback moves the pager when needed. List changes refresh
 * the adapter, which batches its fragment adds and removes into one transaction per pager update.
 */
package com.brivalor.tritonapp.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brivalor.tritonapp.R;

import java.util.ArrayList;

/**
 * Widget showing nested widgets as the pages of a ViewPager (tritonApp_widgetPager_viewPager).
 * The pages are child fragments, tagged with the "Id" of their widget bundle.
 */
public abstract class WidgetPagerWidget extends Fragment implements Widget,
        WidgetManager.OnWidgetListChangedListener, WidgetManager.OnWidgetSelectedListener {

    /**
     * Holds the page bundle list and the selection. It is created in onCreate, so the page getters
     * below need onCreate to have run.
     */
    private WidgetManager mNestedWidgetManager;
    private ViewPager mViewPager;
    /**
     * True only while the adapter refreshes, so pager moves caused by a list update are not
     * treated as selections.
     */
    private boolean mUpdatingPageList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receives the saved state that onSaveInstanceState writes through this same manager.
        mNestedWidgetManager = new WidgetManager(getActivity(), savedInstanceState);
        mNestedWidgetManager.addOnWidgetListChangedListener(this);
        mNestedWidgetManager.addOnWidgetSelectedListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayout(), container, false);

        mViewPager = view.findViewById(R.id.tritonApp_widgetPager_viewPager);
        // The layout must contain the pager id, because this view is used without a null check.
        mViewPager.setAdapter(new NestedWidgetPagerAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes go to the manager, which reports back through onWidgetSelected; this is
                // skipped while the adapter refreshes.
                if (!mUpdatingPageList)
                    mNestedWidgetManager.selectWidgetByIdx(position);
            }
        });

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mNestedWidgetManager.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroyView() {
        // Removes the page listener so that the old pager no longer calls into the manager.
        mViewPager.clearOnPageChangeListeners();
        mViewPager = null;
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        mNestedWidgetManager.release();
        super.onDestroy();
    }


    public abstract int getLayout();


    public ViewPager getViewPager() {
        return mViewPager;
    }


    public WidgetManager getNestedWidgetManager() {
        return mNestedWidgetManager;
    }


    /**
     * Set the pages. The page fragments that stay are kept; no page selection is notified.
     */
    public void setNestedWidgetBundleList(ArrayList<Bundle> widgetBundleList) {
        // The list is copied, so later changes to the caller's list do not reach the manager; the
        // bundles themselves are shared.
        mNestedWidgetManager.setWidgetList(new ArrayList<>(widgetBundleList));
    }


    /**
     * @return The page fragment of the widget bundle, or null when it is not created.
     */
    public Widget findNestedWidget(Bundle widgetBundle) {
        // Returns null when the fragment is detached, since getChildFragmentManager needs a host.
        if (!isAdded() || widgetBundle == null)
            return null;
        // Pages are found by the "Id" tag that the adapter used when adding them. A page the
        // adapter has removed is not found.
        final Fragment fragment = getChildFragmentManager().findFragmentByTag(widgetBundle.getString("Id"));
        return (fragment instanceof Widget) ? (Widget) fragment : null;
    }


    public void goToPage(int pageIdx) {
        mNestedWidgetManager.selectWidgetByIdx(pageIdx);
    }


    public void goToPreviousPage() {
        // From page 0 this requests index -1, and goToNextPage on the last page requests the page
        // count; these values are passed to the manager unchanged.
        goToPage(getSelectedPageIdx() - 1);
    }


    public void goToNextPage() {
        goToPage(getSelectedPageIdx() + 1);
    }


    public void goToLastPage() {
        // With no pages, this requests index -1.
        goToPage(getPageCount() - 1);
    }


    public int getSelectedPageIdx() {
        return (mViewPager == null) ? -1 : mViewPager.getCurrentItem();
    }


    public int getPageCount() {
        return mNestedWidgetManager.getWidgetList().size();
    }


    public Bundle getSelectedPageWidgetBundle() {
        final int pageIdx = getSelectedPageIdx();
        // Null when there is no view or when the pager index is outside the manager's list.
        return (pageIdx < 0 || pageIdx >= getPageCount()) ? null : mNestedWidgetManager.getWidgetList().get(pageIdx);
    }


    protected void onNestedWidgetListChanged() {
        // Override me
    }


    protected void onNestedWidgetSelected(int position) {
        // Override me
    }


    @Override
    public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetList) {
        // Pages are refreshed only while a view exists; the subclass hook runs either way.
        if (mViewPager != null) {
            mUpdatingPageList = true;
            // The refresh asks getItemPosition about each page and may change the current item,
            // which fires onPageSelected; the flag stops that from selecting again.
            mViewPager.getAdapter().notifyDataSetChanged();
            mUpdatingPageList = false;
        }
        onNestedWidgetListChanged();
    }


    @Override
    public void onWidgetSelected(WidgetManager widgetManager, Bundle widget, int position) {
        // Example: selecting 2 while page 0 is shown sets item 2. Then onPageSelected(2) selects 2
        // again, and the second call finds equal positions and reaches the hook.
        if (mViewPager != null && mViewPager.getCurrentItem() != position) {
            mViewPager.setCurrentItem(position); // Selects it back through onPageSelected()
            return;
        }
        onNestedWidgetSelected(position);
    }



    /**
     * Pages of the nested widget list: a page fragment is created when displayed and removed when not.
     */
    private class NestedWidgetPagerAdapter extends PagerAdapter {
        /**
         * Collects the adds and removes of one pager update; finishUpdate commits it and clears
         * it.
         */
        private FragmentTransaction mTransaction;

        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reuses a fragment that already has the bundle's Id tag, so pages kept across list
            // updates are not recreated.
            final Bundle widgetBundle = mNestedWidgetManager.getWidgetList().get(position);
            final String tag = widgetBundle.getString("Id");

            Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                fragment = FragmentUtil.instantiateFromBundle(getActivity(), widgetBundle);
                // The new fragment gets the bundle as its arguments and is placed in the pager
                // container under the Id tag.
                getTransaction().add(container.getId(), fragment, tag);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            getTransaction().remove((Fragment) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mTransaction != null) {
                // Committed synchronously so the page fragments have their views when the pager
                // matches its children to pages. AllowingStateLoss lets this run after the state
                // is saved.
                mTransaction.commitNowAllowingStateLoss();
                mTransaction = null;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Fragment) object).getView() == view;
        }

        @Override
        public int getItemPosition(Object object) {
            // A page whose Id is still listed moves to its new index: for example, tag "B" in [A,
            // C, B] gives 2. A missing Id gives POSITION_NONE, so the pager destroys that page.
            final String tag = ((Fragment) object).getTag();
            final ArrayList<Bundle> widgetList = mNestedWidgetManager.getWidgetList();
            for (int i = 0; i < widgetList.size(); i++) {
                if (tag != null && tag.equals(widgetList.get(i).getString("Id")))
                    return i;
            }
            return POSITION_NONE;
        }

        private FragmentTransaction getTransaction() {
            // Opened lazily, so a pager update with no adds or removes commits nothing.
            if (mTransaction == null)
                mTransaction = getChildFragmentManager().beginTransaction();
            return mTransaction;
        }
    }
}
