/*
 * Binds a list of NdefHistoryMessage entries to list rows, each showing the entry's type and info
 * text plus write and delete buttons. The owner supplies the list with setData and a click
 * listener with setListener. Button taps are passed back as the row position, which the owner
 * resolves against its own list. setData only swaps the reference, so the owner has to notify the
 * adapter of changes itself.
 */
package com.zenvavia.gcubenfc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class NDEFListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<NdefHistoryMessage> mData;
    private OnNdefMessageClickListener mListener;

    public interface OnNdefMessageClickListener {
        void onWriteButtonClick(int position);

        void onDeleteButtonClick(int position);
    }

    /**
     * Caches the four row views in the row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        StyledTextView NdefTypeTv;
        StyledTextView NdefContTv;
        StyledTextView WriteBtn;
        StyledTextView DeleteBtn;
    }

    NDEFListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<NdefHistoryMessage> data) {
        mData = data;
    }

    public void setListener(OnNdefMessageClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list can be shown before setData is called.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_ndef, null);
            holder = new ViewHolder();
            holder.NdefTypeTv = (StyledTextView) convertView.findViewById(R.id.tv_ndeftype);
            holder.NdefContTv = (StyledTextView) convertView.findViewById(R.id.tv_ndefcontent);
            holder.WriteBtn = (StyledTextView) convertView.findViewById(R.id.btn_write);
            holder.DeleteBtn = (StyledTextView) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rows are read straight from mData by position; getItem is not used for this.
        NdefHistoryMessage NdefMsg = mData.get(position);

        holder.NdefTypeTv.setText(NdefMsg.GetNdefTypeMsg());
        holder.NdefContTv.setText(NdefMsg.GetNdefInfoMsg());

        // Listeners are replaced on every bind because a recycled row would otherwise keep a
        // listener carrying the position of the row it showed before.
        holder.WriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onWriteButtonClick(position);
                }
            }
        });

        holder.DeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDeleteButtonClick(position);
                }
            }
        });

        return convertView;
    }
}
