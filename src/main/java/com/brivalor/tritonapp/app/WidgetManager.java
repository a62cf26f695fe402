/*
 * Holds the widget list and the index of the selected widget, and notifies registered listeners
 * when either changes. Setting a list clears the selection. Selecting by class name, id or index
 * calls the selection listeners, even when that widget is already selected. The list and the index
 * can be saved to an instance-state bundle and restored through the constructor. release only
 * drops the listeners.
 */
package com.brivalor.tritonapp.app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The list of widgets and the selected one. Showing the selected widget is left to the listeners.
 */
public class WidgetManager {
    private static final String STATE_WIDGET_LIST = "WidgetManager.WidgetList";
    private static final String STATE_SELECTED_IDX = "WidgetManager.SelectedIdx";

    private final ArrayList<OnWidgetListChangedListener> mListChangedListeners = new ArrayList<>();
    private final ArrayList<OnWidgetSelectedListener> mSelectedListeners = new ArrayList<>();
    private ArrayList<Bundle> mWidgetList = new ArrayList<>();
    /**
     * An index of -1 means no widget is selected.
     */
    private int mSelectedIdx = -1;


    public WidgetManager(Context context, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ArrayList<Bundle> widgetList = savedInstanceState.getParcelableArrayList(STATE_WIDGET_LIST);
            if (widgetList != null) {
                mWidgetList = widgetList;
                // The index is read only when a list was restored, so a bundle without a list
                // leaves both fields at their defaults.
                mSelectedIdx = savedInstanceState.getInt(STATE_SELECTED_IDX, -1);
            }
        }
    }


    public void onSaveInstanceState(Bundle outState) {
        // The list is written as parcelables, so every widget bundle must hold only parcelable
        // values.
        outState.putParcelableArrayList(STATE_WIDGET_LIST, mWidgetList);
        outState.putInt(STATE_SELECTED_IDX, mSelectedIdx);
    }


    /**
     * Only the listeners are dropped; the list and the selection stay as they are.
     */
    public void release() {
        mListChangedListeners.clear();
        mSelectedListeners.clear();
    }


    public void addOnWidgetListChangedListener(OnWidgetListChangedListener listener) {
        // A listener that is already registered is not added again, so it is called once per
        // event.
        if (!mListChangedListeners.contains(listener))
            mListChangedListeners.add(listener);
    }


    public void removeOnWidgetListChangedListener(OnWidgetListChangedListener listener) {
        mListChangedListeners.remove(listener);
    }


    public void addOnWidgetSelectedListener(OnWidgetSelectedListener listener) {
        if (!mSelectedListeners.contains(listener))
            mSelectedListeners.add(listener);
    }


    public void removeOnWidgetSelectedListener(OnWidgetSelectedListener listener) {
        mSelectedListeners.remove(listener);
    }


    /**
     * Set the widget list and notify it. No selection is made.
     */
    public void setWidgetList(ArrayList<Bundle> widgetList) {
        // A null list becomes an empty one; a non-null list is kept without copying, so later
        // changes by the caller show through.
        mWidgetList = (widgetList == null) ? new ArrayList<Bundle>() : widgetList;
        // The selection is cleared because an old index could point at a different widget in the
        // new list.
        mSelectedIdx = -1;

        // Listeners are called over a copy, so they can add or remove listeners during the
        // callback without a ConcurrentModificationException.
        for (OnWidgetListChangedListener listener : new ArrayList<>(mListChangedListeners))
            listener.onWidgetListChanged(this, mWidgetList);
    }


    public ArrayList<Bundle> getWidgetList() {
        return mWidgetList;
    }


    public Bundle getSelectedWidget() {
        // The bounds check covers -1 and also an index left beyond a list that shrank.
        return (mSelectedIdx < 0 || mSelectedIdx >= mWidgetList.size()) ? null : mWidgetList.get(mSelectedIdx);
    }


    public void selectWidgetByClassName(String className) {
        selectWidgetByKey("Class", className);
    }


    public void selectWidgetById(String id) {
        selectWidgetByKey("Id", id);
    }


    /**
     * Select a widget and notify it, even when it is already selected.
     */
    public void selectWidgetByIdx(int idx) {
        // An index out of range is ignored: the selection stays the same and no listener is
        // called.
        if (idx < 0 || idx >= mWidgetList.size())
            return;

        mSelectedIdx = idx;
        final Bundle widget = mWidgetList.get(idx);
        for (OnWidgetSelectedListener listener : new ArrayList<>(mSelectedListeners))
            listener.onWidgetSelected(this, widget, idx);
    }


    private void selectWidgetByKey(String key, String value) {
        for (int i = 0; i < mWidgetList.size(); i++) {
            // The first match wins, and a null or empty value matches nothing. For example, with
            // [{Class:A, Id:x}, {Class:B, Id:A}], selectWidgetById("A") selects index 1.
            if (!TextUtils.isEmpty(value) && value.equals(mWidgetList.get(i).getString(key))) {
                selectWidgetByIdx(i);
                // When nothing matches, the previous selection is kept and no listener is called.
                return;
            }
        }
    }


    public interface OnWidgetListChangedListener {
        /**
         * Called after every setWidgetList, with the list the manager now holds, which is never
         * null.
         */
        void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetList);
    }


    public interface OnWidgetSelectedListener {
        /**
         * position is the index of the widget in the current list, also when it was selected by
         * class name or id.
         */
        void onWidgetSelected(WidgetManager widgetManager, Bundle widget, int position);
    }
}
