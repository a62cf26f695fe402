/*
 * Fragment that pages through a list of image Bundles in a ViewPager, one ImageViewHolder per
 * page. onCreate reads the list and the start index, onViewCreated finds the pager, and
 * onActivityCreated builds the adapter and moves to the start page, so the pager exists by the
 * time the adapter is attached. onSaveInstanceState stores the current page, so a recreated viewer
 * reopens on it. onDestroyView drops the view references while the list is kept.
 */
package com.brivalor.tritonapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.graphics.ImageViewHolder;

import java.util.ArrayList;

public class ImageViewerWidget extends Fragment implements Widget
{
    public static final String ARG_INT_SELECTED_IDX = "SelectedItemIdx";
    public static final String ARG_ARRAYLIST_IMAGEBUNDLE = "Images";

    protected static final int INVALID_SELECTED_IDX = -1;

    private ArrayList<Bundle> mBundleList;
    /**
     * -1 means no page was requested, and the pager stays on its first page.
     */
    private int mInitSelectedIdx = INVALID_SELECTED_IDX;
    private ViewPager mViewPager;
    private ImagePagerAdapter mBundleAdapter;


    //-------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so after recreation the page last viewed is
        // restored instead of the originally tapped one.
        Bundle bundle = savedInstanceState;
        if(bundle == null)
            bundle = getArguments();

        if(bundle != null) {
            mBundleList = bundle.getParcelableArrayList(ARG_ARRAYLIST_IMAGEBUNDLE);
            mInitSelectedIdx = bundle.getInt(ARG_INT_SELECTED_IDX, INVALID_SELECTED_IDX);
        }
    }


    //-------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tritonapp_imageviewer, container, false);
    }


    //-------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mViewPager = view.findViewById(R.id.tritonApp_imageViewer_pager);
    }


    //-------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(mViewPager != null) {
            // Null protection
            if(mBundleList == null)
                mBundleList = new ArrayList<Bundle>();

            mBundleAdapter = new ImagePagerAdapter(mBundleList);
            mViewPager.setAdapter(mBundleAdapter);

            // The start index is applied only when there are pages and a real index was given, for
            // example index 3 from a tap on the fourth image.
            if(mBundleList != null && !mBundleList.isEmpty() && mInitSelectedIdx != INVALID_SELECTED_IDX)
                mViewPager.setCurrentItem(mInitSelectedIdx);
        }
    }


    //-------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Without a pager, -1 is saved, so the restored viewer ignores it and opens on the first
        // page.
        outState.putInt(ARG_INT_SELECTED_IDX, (mViewPager == null) ? INVALID_SELECTED_IDX : mViewPager.getCurrentItem());
        outState.putSerializable(ARG_ARRAYLIST_IMAGEBUNDLE, mBundleList);
    }


    //-------------------------------------------------------------------------
    @Override
    public void onDestroyView()
    {
        if(mViewPager != null) {
            // Clears the listener and the pager reference so this fragment does not keep the
            // destroyed view hierarchy alive until a new view is created.
            mViewPager.setOnPageChangeListener(null);
            mViewPager = null;
        }

        mBundleAdapter = null;
        super.onDestroyView();
    }


    //-------------------------------------------------------------------------
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle args)
    {
        if(args != null) {
            ArrayList<Bundle> bundleList = args.getParcelableArrayList(ARG_ARRAYLIST_IMAGEBUNDLE);
            // A list with at least one image is enough here, unlike ImageRecyclerFragment, which
            // needs two images or a data URL.
            return (bundleList != null && !bundleList.isEmpty());
        }

        return false;
    }


    //=========================================================================
    static class ImagePagerAdapter extends PagerAdapter
    {
        private final ArrayList<Bundle> mImageBundleList;


        //-------------------------------------------------------------------------
        public ImagePagerAdapter(ArrayList<Bundle> imageBundleList)
        {
            mImageBundleList = imageBundleList;
        }


        //-------------------------------------------------------------------------
        @Override
        public int getCount()
        {
            // A null list counts as zero pages, so the pager shows nothing instead of failing.
            return (mImageBundleList == null) ? 0 : mImageBundleList.size();
        }


        //-------------------------------------------------------------------------
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            LayoutInflater inflater = (LayoutInflater) container.getContext()
                                                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each page is inflated fresh with no parent and then added to the container below.
            View view = inflater.inflate(R.layout.tritonapp_imageviewer_item, null);

            ImageViewHolder imageViewHolder = new ImageViewHolder(view, R.id.tritonApp_imageViewer_image, true);
            imageViewHolder.update(mImageBundleList.get(position));
            // The holder is stored as the view's tag so destroyItem can find it and release it.
            view.setTag(imageViewHolder);

            container.addView(view, 0);

            // The page view itself serves as the page's key object, which isViewFromObject matches
            // by identity.
            return view;
        }


        //-------------------------------------------------------------------------
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            View view = (View) object;
            ImageViewHolder holder = (ImageViewHolder) view.getTag();
            // The holder is released before the view leaves the container, so each page created by
            // instantiateItem is released exactly once.
            holder.release();

            container.removeView(view);
        }


        //-------------------------------------------------------------------------
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }
}
