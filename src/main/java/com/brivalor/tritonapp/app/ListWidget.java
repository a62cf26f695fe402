/*
 * Fragment widget that inflates the subclass layout, looks up a list view and an optional loading
 * view by id, and sends item clicks to onListItemClick. The adapter and the loading flag are kept
 * in fields, so they can be set before or after the view exists: onCreateView applies them to the
 * new views, and onDestroyView drops only the view references. The choice-mode and selection
 * helpers do nothing, or return a default, while there is no view.
 */
package com.brivalor.tritonapp.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.brivalor.tritonapp.R;

/**
 * Widget showing a list: the layout holds an AbsListView (tritonApp_listWidget_absListView) and
 * an optional loading view.
 */
public abstract class ListWidget extends Fragment implements Widget {
    /**
     * Kept across view destruction so that onCreateView can attach it to the next list view.
     */
    private ListAdapter mListAdapter;
    private AbsListView mAbsListView;
    private View mLoadingView;
    /**
     * Starts true, so a new view shows its loading view until setListLoading(false) is called.
     */
    private boolean mListLoading = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayout(), container, false);

        // Either id may be missing from the layout, so each use of these fields checks for null.
        mAbsListView = view.findViewById(R.id.tritonApp_listWidget_absListView);
        mLoadingView = view.findViewById(R.id.tritonApp_listWidget_view_loading);

        if (mAbsListView != null) {
            mAbsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    onListItemClick(mAbsListView, itemView, position, id);
                }
            });
            // An adapter set before the view was created is attached here.
            if (mListAdapter != null)
                mAbsListView.setAdapter(mListAdapter);
        }

        // Applies the stored flag to the newly inflated loading view.
        setListLoading(mListLoading);
        return view;
    }


    @Override
    public void onDestroyView() {
        // Only the view references are cleared; the adapter and the loading flag stay for the next
        // view.
        mAbsListView = null;
        mLoadingView = null;
        super.onDestroyView();
    }


    public abstract int getLayout();


    protected abstract int getItemLayout();


    public void onListItemClick(AbsListView listView, View view, int position, long id) {
        // Override me
    }


    /**
     * Show or hide the loading view.
     */
    public void setListLoading(boolean show) {
        // Stored even when there is no view, so onCreateView can apply it later.
        mListLoading = show;

        if (mLoadingView != null)
            mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    public void setListAdapter(ListAdapter adapter) {
        mListAdapter = adapter;
        if (mAbsListView != null)
            mAbsListView.setAdapter(adapter);
    }


    public ListAdapter getListAdapter() {
        return mListAdapter;
    }


    public AbsListView getAbsListView() {
        return mAbsListView;
    }


    public int getListChoiceMode() {
        // Reports CHOICE_MODE_NONE while there is no view.
        return (mAbsListView == null) ? AbsListView.CHOICE_MODE_NONE : mAbsListView.getChoiceMode();
    }


    public void setListChoiceMode(int choiceMode) {
        if (mAbsListView != null)
            mAbsListView.setChoiceMode(choiceMode);
    }


    /**
     * @param idx Index of the selected item, -1 for no selection
     */
    public void setListSelectedIdx(int idx) {
        if (mAbsListView == null)
            return;

        // A non-negative index checks that item. A negative index unchecks the single checked
        // item: for example, -1 after item 3 was checked calls setItemChecked(3, false).
        if (idx >= 0) {
            mAbsListView.setItemChecked(idx, true);
        }
        else {
            final int checkedIdx = mAbsListView.getCheckedItemPosition();
            if (checkedIdx != AbsListView.INVALID_POSITION)
                mAbsListView.setItemChecked(checkedIdx, false);
        }
    }
}
