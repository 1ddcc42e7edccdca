/*
 * Binds a list of APInfo items to a spinner-style view, where each closed row and each drop-down
 * row shows the item's name in the tvName text view of item_apinfo. Both getView and
 * getDropDownView reuse the recycled row when one is given and inflate a new one otherwise.
 */
package com.zenvavia.gcubenfc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class APInfosAdapter extends ArrayAdapter<APInfo> {

    private static final String LOG_TAG = "SAM4S_NFC";

    public APInfosAdapter(Context context, ArrayList<APInfo> apinfos) {
        super(context, 0, apinfos);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are inserted or removed ahead
        // of a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Passing false for attachToRoot lets the parent's layout params apply while leaving
            // the adapter view to add the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_apinfo, parent, false);
        }

        APInfo apinfo = getItem(position);

        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        tvName.setText(apinfo.getName());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_apinfo, parent, false);
        }

        APInfo apinfo = getItem(position);

        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        tvName.setText(apinfo.getName());

        return convertView;
    }
}
