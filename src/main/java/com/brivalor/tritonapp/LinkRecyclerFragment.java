/*
 * Lists the station's links, taken from its "Links" array, through a LinkAdapter. A tapped link's
 * URL is opened in whichever application handles a VIEW intent for it.
 */
package com.brivalor.tritonapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.tritonapp.adapter.LinkAdapter;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;

import java.util.ArrayList;

public abstract class LinkRecyclerFragment extends RecyclerFragment
{
    @Override
    protected RecyclerAdapter<?> createAdapter()
    {
        return new LinkAdapter(getItemLayout(), getItems());
    }


    //-------------------------------------------------------------------------
    @Override
    public void requestItemsUpdate()
    {
        // Requires the hosting activity to be a MainActivity with a current station; whatever the
        // "Links" entry holds, including null, is passed straight to setItems.
        MainActivity activity = (MainActivity) getActivity();
        Bundle station = activity.getStation();
        setItems(station.getParcelableArrayList("Links"));
    }


    //-------------------------------------------------------------------------
    @Override
    public void onItemClick(ViewHolder viewHolder)
    {
        Bundle linkBundle = viewHolder.getBundle();
        launchLink(linkBundle);
    }


    //-------------------------------------------------------------------------
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle)
    {
        if(widgetBundle != null) {
            ArrayList<Bundle> items = station.getParcelableArrayList("Links");
            // The links come from the station, not from the widget bundle, which only has to be
            // non-null; the fragment is shown when the station has at least one link.
            return (items != null) && (!items.isEmpty());
        }
        return false;
    }


    //-------------------------------------------------------------------------
    protected void launchLink(Bundle linkBundle)
    {
        if(linkBundle != null) {
            try {
                String url = linkBundle.getString(LinkBundle.STR_URL);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The URL's scheme decides which application receives the intent, for example a
                // browser for "http" or a mail app for "mailto".
                intent.setData(Uri.parse(url));

                startActivity(intent);
            }
            catch(ActivityNotFoundException ex) {
                // No installed application handles the URL's scheme, which typically happens when
                // the stored URL has no scheme; the failure goes to Assert.fail and nothing is
                // launched.
                Assert.fail("Don't know which application to launch. Did you put the URL suffix? (\"http\", \"mailto\"...)");
            }
        }
    }
}
