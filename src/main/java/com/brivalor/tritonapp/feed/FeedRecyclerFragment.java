/*
 * Feed list fragment that keeps item titles across views. Titles from successful enhancer runs
 * collect in memory, keyed by item "Id". They are written to a SharedPreferences file named after
 * the fragment tag when the view is destroyed, and copied back into matching items when the
 * activity is created. createAdapter registers the fragment as the adapter's enhancer listener,
 * which is what fills the cache.
 */
package com.brivalor.tritonapp.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.HashMap;
import java.util.Map;

public abstract class FeedRecyclerFragment extends RecyclerFragment implements ViewHolder.EnhancerListener {
    /**
     * Maps item id to title; the shown code never clears it, so every title collected since
     * creation is rewritten on each save.
     */
    private final HashMap<String,String> mTitleCache = new HashMap<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super, and for any item whose id has a stored title, the stored title
        // replaces the parsed one.
        restoreCacheTitles();
    }


    @Override
    public void onDestroyView() {
        saveCacheTitles();
        super.onDestroyView();
    }


    private void restoreCacheTitles(){
        if(mItems != null){
            SharedPreferences preferences = getSharedPreferences(getActivity());
            for (Bundle item : mItems) {
                String id = item.getString("Id");
                String title = preferences.getString(id, null);
                if(title != null){
                    item.putString("Title", title);
                }
            }
        }
    }


    private void saveCacheTitles(){
        SharedPreferences.Editor editor = getSharedPreferences(getActivity()).edit();
        for(Map.Entry<String,String> entry: mTitleCache.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply writes to disk asynchronously, so saving does not block view teardown.
        editor.apply();
    }


    private SharedPreferences getSharedPreferences(Context context) {
        // One preferences file per fragment tag, so fragments with different tags keep separate
        // title caches.
        return context.getSharedPreferences(getTag(), Context.MODE_PRIVATE);
    }


    @Override
    protected RecyclerAdapter<?> createAdapter() {
        FeedAdapter adapter = new FeedAdapter(getItemLayout(), getItems());
        // Registering the fragment is what routes onEnhancerSuccess calls into the title cache.
        adapter.setEnhancerListener(this);
        adapter.setSelectionMode(RecyclerAdapter.SELECTION_MODE_SINGLE);
        return adapter;
    }


    @Override
    public void onEnhancerSuccess(ViewHolder vh) {
        Bundle b = vh.getBundle();
        if((b != null) && (mTitleCache != null)) {
            String id = b.getString("Id");
            String title = b.getString("Title");
            mTitleCache.put(id, title);
        }
    }

    @Override
    public void onEnhancerFailed(ViewHolder vh, int result) {
    }

    @Override
    public void onEnhancerCancelled(ViewHolder vh) {
    }
}
