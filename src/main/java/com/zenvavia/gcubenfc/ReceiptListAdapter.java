/*
 * Turns a SmartReceipt list into rows of trimmed receipt text with print and delete buttons. Each
 * button press is passed, with its row position, to the registered OnReceiptClickListener. setData
 * keeps a reference to the caller's list, so changes the owner makes show up after the ListView
 * refreshes.
 */
package com.zenvavia.gcubenfc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

public class ReceiptListAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private List<SmartReceipt> mData;
	private OnReceiptClickListener mListener;
	
	public ReceiptListAdapter(Context c) {
		mInflater = LayoutInflater.from(c);
	}

	public void setData(List<SmartReceipt> data) {
		mData = data;
	}
	
	public interface OnReceiptClickListener {
		public void onPrintButtonClick(int position);
		public void onDeleteButtonClick(int position);
	}
	
	public void setListener(OnReceiptClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		// Reports no rows until setData has been called.
		return mData==null ? 0 : mData.size();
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
		
		// Rows are reused through the ViewHolder stored as the view's tag. Only a new row is
		// inflated and has its child views looked up.
		if ( convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_receipt, null);
			
			holder = new ViewHolder();
			holder.ReceiptTv = (TextView)convertView.findViewById(R.id.tv_main);
			holder.PrintBtn  = (ImageButton)convertView.findViewById(R.id.btn_print);
			holder.DeleteBtn = (ImageButton)convertView.findViewById(R.id.btn_delete);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		SmartReceipt receiptData = mData.get(position);
		
		holder.ReceiptTv.setText(receiptData.GetData().trim());
		
		// Listeners are replaced on every bind, so a recycled row reports its current position
		// rather than the one it was first built for. Presses are dropped while no listener is
		// set.
		holder.PrintBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ( mListener != null ) {
					mListener.onPrintButtonClick(position);
				}
			}
		});

		holder.DeleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( mListener != null ) {
					mListener.onDeleteButtonClick(position);
				}
			}
		});
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView ReceiptTv;
		ImageButton PrintBtn;
		ImageButton DeleteBtn;
	}

}
