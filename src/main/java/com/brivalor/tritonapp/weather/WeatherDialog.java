/*
 * Builds a WeatherViewHolder for the dialog's root view, then one for each hourly and daily row it
 * inflates, and keeps all of them in mViewHolders so onDestroyView can release them. The arguments
 * supply the current weather bundle and the two row layouts.
 */
package com.brivalor.tritonapp.weather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;

import java.util.ArrayList;

/**
 * Shows the current weather, then one row per hourly and daily item. The subclass inflates the
 * dialog layout; the item layouts come from the arguments.
 */
public class WeatherDialog extends DialogFragment {
    public static final String ARG_BUNDLE_CURRENT_WEATHER = "CurrentWeather";
    public static final String ARG_INT_DAILY_ITEM_LAYOUT = "DailyItemLayout";
    public static final String ARG_INT_HOURLY_ITEM_LAYOUT = "HourlyItemLayout";

    private final ArrayList<WeatherViewHolder> mViewHolders = new ArrayList<>();


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // May be null: the root holder is still created and updated with null, but no rows are
        // added.
        Bundle weather = args.getBundle(ARG_BUNDLE_CURRENT_WEATHER);

        // Current weather first: the rows added below must not be found by its holder
        addViewHolder(view, weather);

        if (weather != null) {
            // A missing layout argument reads as 0, which addItemViews treats as no rows.
            addItemViews(view, R.id.tritonApp_weather_viewGroup_hourly, args.getInt(ARG_INT_HOURLY_ITEM_LAYOUT),
                    weather.getParcelableArrayList(WeatherBundle.ARRAYLIST_HOURLY));
            addItemViews(view, R.id.tritonApp_weather_viewGroup_daily, args.getInt(ARG_INT_DAILY_ITEM_LAYOUT),
                    weather.getParcelableArrayList(WeatherBundle.ARRAYLIST_DAILY));
        }
    }


    @Override
    public void onDestroyView() {
        // Cleared after release so a recreated view starts with no old holders.
        for (WeatherViewHolder viewHolder : mViewHolders) {
            viewHolder.release();
        }
        mViewHolders.clear();

        super.onDestroyView();
    }


    private void addItemViews(View rootView, int containerId, int itemLayout, ArrayList<Bundle> items) {
        ViewGroup container = rootView.findViewById(containerId);

        // A missing container, a layout of 0 or a null list skips the rows; an empty list adds
        // none.
        if (container != null && itemLayout != 0 && items != null) {
            LayoutInflater inflater = LayoutInflater.from(rootView.getContext());

            for (Bundle item : items) {
                // Inflating without attaching, then adding, applies the container's layout params
                // and returns the row itself for its holder.
                View itemView = inflater.inflate(itemLayout, container, false);
                container.addView(itemView);
                addViewHolder(itemView, item);
            }
        }
    }


    private void addViewHolder(View view, Bundle weather) {
        WeatherViewHolder viewHolder = new WeatherViewHolder(view);
        viewHolder.update(weather);
        mViewHolders.add(viewHolder);
    }
}
