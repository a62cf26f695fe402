/*
 * Shows each String[] item as a two-line row, with the first element in the upper text view and
 * the second in the lower one, using the platform's simple_list_item_2 layout. Each recycled row
 * keeps its two text views in a holder stored as the view tag, so they are looked up only once,
 * when the row is first inflated.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class SimpleListItem2Adapter extends ArrayAdapter<String[]> {

    final LayoutInflater mInflater;


    public SimpleListItem2Adapter(Context context, List<String[]> items) {
        super(context, android.R.layout.simple_list_item_2, items);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView;
        ViewHolder viewHolder;

        // A new row is inflated only when the list passes no recycled view; otherwise the holder
        // in its tag supplies the text views.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            rowView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            viewHolder.mTextView1 = rowView.findViewById(android.R.id.text1);
            viewHolder.mTextView2 = rowView.findViewById(android.R.id.text2);

            rowView.setTag(viewHolder);

        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Each item needs at least two elements; only indexes 0 and 1 are read.
        String[] item = getItem(position);
        viewHolder.mTextView1.setText(item[0]);
        viewHolder.mTextView2.setText(item[1]);

        return rowView;
    }

    private class ViewHolder {
        TextView mTextView1;
        TextView mTextView2;
    }
}
