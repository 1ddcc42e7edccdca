/*
 * Shows AppInfo entries as list rows with icon, name and package name. The list is supplied
 * through setData, which only stores the reference and starts no redraw. Each new row gets a
 * ViewHolder in its tag so that recycled rows skip the child lookups.
 */
package com.zenvavia.gcubenfc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class AppListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<AppInfo> mData;

    AppListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<AppInfo> data) {
        this.mData = data;
    }

    @Override
    public int getCount() {
        // With no list set yet, the adapter reports zero rows instead of failing.
        return (mData == null) ? 0 : mData.size();
    }

    @Override
    public Object getItem(int pos) {
        return mData.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_app, null);
            holder = new ViewHolder();

            holder.mAppIcon = (ImageView) view.findViewById(R.id.app_icon);
            holder.mAppName = (StyledTextView) view.findViewById(R.id.app_name);
            holder.mAppPackage = (StyledTextView) view.findViewById(R.id.app_package);
            // The holder rides in the row's tag; the else branch below reads it back whenever the
            // list hands over a recycled row.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        AppInfo appItem = mData.get(pos);
        if (appItem.mIcon != null) {
            // A row is only given a new icon when the entry has one.
            holder.mAppIcon.setImageDrawable((appItem.mIcon));
        }
        holder.mAppName.setText(appItem.mAppName);
        holder.mAppPackage.setText(appItem.mAppPackge);

        return view;
    }

    /**
     * Caches the three child views of one row so each bind only sets their contents.
     */
    static class ViewHolder {
        ImageView mAppIcon;
        StyledTextView mAppName;
        StyledTextView mAppPackage;
    }
}
